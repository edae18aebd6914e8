/*
 * Shows an activation key in a fixed-size dialog as large bold text, with one button that puts the
 * key on the system clipboard and another that hides and disposes the dialog. The dialog registers
 * itself as the clipboard owner when copying. The main method builds a sample dialog, centres it
 * and shows it, for previewing the layout.
 */
package com.renretec.linkserver.gui;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ActivationKeyDialog extends JDialog implements ClipboardOwner
{

    /**
     * The key is final so the copy listener can capture it, and the clipboard receives the raw key
     * rather than the label's HTML text.
     */
    public ActivationKeyDialog(final String key)
    {
        super();

        setLayout(new BorderLayout());

        setSize(400, 150);

        setTitle(Lsres.get().getString("guiActivationKey"));

        // Several icon sizes from 16 to 128 pixels are supplied so the platform can pick the
        // closest fit for each place it draws the window icon.
        setIconImages(Util.getIconImages("server", Arrays.asList(new Integer[]{16, 24, 32, 48, 64, 128})));

        // The "<html>" prefix makes JLabel render the text as HTML, so only the key itself appears
        // bold.
        JLabel keyLabel = new JLabel("<html>" + Lsres.get().getString("guiActivationKey") + ": <b>" + key);
        keyLabel.setHorizontalAlignment(JLabel.CENTER);

        keyLabel.setFont(keyLabel.getFont().deriveFont(18f));

        add(keyLabel, BorderLayout.CENTER);

        JPanel controlPanel = new JPanel();
        controlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridLayout gl = new GridLayout();
        gl.setHgap(5);
        controlPanel.setLayout(gl);

        JButton copyButton = new JButton(Lsres.get().getString("guiCopyToClipboard"));

        copyButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Because the dialog is passed as owner, lostOwnership is called on it once
                // another program replaces the clipboard contents.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(key), ActivationKeyDialog.this);
            }
        });

        controlPanel.add(copyButton);

        JButton closeButton = new JButton(Cres.get().getString("close"));

        closeButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);

                // Hiding alone would keep the window's native resources alive; dispose releases
                // them, since a closed dialog is never reused.
                dispose();
            }
        });

        controlPanel.add(closeButton);

        add(controlPanel, BorderLayout.SOUTH);

    }

    /**
     * Losing clipboard ownership needs no action, because the dialog keeps no state about what it
     * copied.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
        // Do nothing
    }

    public static void main(String[] args)
    {
        ActivationKeyDialog d = new ActivationKeyDialog("key123");

        GuiUtils.center(d);

        d.setVisible(true);
    }

}
