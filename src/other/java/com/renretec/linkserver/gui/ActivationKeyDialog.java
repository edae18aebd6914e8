/*
 * Shows a key in a small dialog: a large centered label, one button that puts the same key on the
 * system clipboard and one that closes the window. The dialog passes itself as the clipboard owner
 * when copying. The main method builds it with a sample key, centers it and shows it.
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
import javax.swing.SwingConstants;

/**
 * Implements ClipboardOwner so the dialog itself can be handed to setContents as the owner of the
 * copied text.
 */
public class ActivationKeyDialog extends JDialog implements ClipboardOwner
{
    public ActivationKeyDialog(String key)
    {
        setLayout(new BorderLayout());
        setSize(400, 150);
        setTitle(Lsres.get().getString("guiActivationKey"));

        setIconImages(Util.getIconImages("server", Arrays.asList(16, 24, 32, 48, 64, 128)));

        // The leading html tag makes Swing render the label as HTML, which lets the key appear in
        // bold after the localized caption.
        JLabel keyLabel = new JLabel("<html>" + Lsres.get().getString("guiActivationKey") + ": <b>" + key);
        keyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        keyLabel.setFont(keyLabel.getFont().deriveFont(18.0f));
        add(keyLabel, BorderLayout.CENTER);

        JPanel controlPanel = new JPanel();
        controlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // A default GridLayout has a single row, so the two buttons split the bottom strip into
        // equal widths with a 5-pixel gap.
        GridLayout gl = new GridLayout();
        gl.setHgap(5);
        controlPanel.setLayout(gl);

        JButton copyButton = new JButton(Lsres.get().getString("guiCopyToClipboard"));
        copyButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Copies the constructor's key string rather than the label text, so the clipboard
                // receives the bare key without markup.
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
                // Disposing after hiding releases the window's native resources; the dialog is not
                // reused afterwards.
                dispose();
            }
        });

        controlPanel.add(closeButton);
        add(controlPanel, BorderLayout.SOUTH);
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {

    }

    public static void main(String[] args)
    {
        ActivationKeyDialog d = new ActivationKeyDialog("key123");
        GuiUtils.center(d);
        d.setVisible(true);
    }
}
