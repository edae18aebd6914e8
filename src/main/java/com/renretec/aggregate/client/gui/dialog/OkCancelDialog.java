/*
 * Shows a caller-supplied component in the centre with a row of OK, All and Cancel buttons along
 * the bottom, and reports which button ended the dialog as an int option. Each constructor stores
 * the show flags and then calls jbInit, which reads those flags to decide which buttons to build,
 * wire and make the default. Each button handler records its option and then disposes the dialog,
 * and run() hands that option back. A close that does not come from a button leaves the option at
 * CANCEL_OPTION or resets it to that value.
 */
package com.renretec.aggregate.client.gui.dialog;

import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class OkCancelDialog extends AbstractDialog
{
    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = -1;
    public static final int ALL_OPTION = 1;

    /**
     * Starts as CANCEL_OPTION, so a dialog that is shown and closed without pressing any button
     * reports a cancel.
     */
    private int selectedOption = CANCEL_OPTION;

    private final JPanel controlButtonPanel = new JPanel();

    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JButton allButton = new JButton();

    /**
     * The no-argument GridLayout puts every button in a single row of equal-width cells; jbInit
     * sets the 5-pixel gap between them.
     */
    private final GridLayout gridLayout1 = new GridLayout();
    private final JPanel bottomPanel = new JPanel();

    private boolean showCancelButton = true;
    private boolean showOkButton = true;
    /**
     * Only the six-argument constructor can turn this on; every other constructor leaves the All
     * button hidden.
     */
    private boolean showAllButton = false;

    /**
     * Relies on the field defaults, so OK and Cancel are shown and All is hidden.
     */
    public OkCancelDialog() throws HeadlessException
    {
        jbInit();
    }

    public OkCancelDialog(Window owner, boolean modal, boolean showOkButton, boolean showCancelButton) throws HeadlessException
    {
        super(owner, modal);
        this.showCancelButton = showCancelButton;
        this.showOkButton = showOkButton;
        jbInit();
    }

    /**
     * Always modal, because this constructor takes no modal flag.
     */
    public OkCancelDialog(Window owner, String title, boolean showOkButton, boolean showCancelButton) throws HeadlessException
    {
        super(owner, title, true);
        this.showCancelButton = showCancelButton;
        this.showOkButton = showOkButton;
        jbInit();
    }

    public OkCancelDialog(Window owner, String title, boolean modal, boolean showOkButton, boolean showCancelButton)
            throws HeadlessException
    {
        super(owner, title, modal);
        this.showCancelButton = showCancelButton;
        this.showOkButton = showOkButton;
        jbInit();
    }

    public OkCancelDialog(Window owner, String title, boolean modal, boolean showOkButton, boolean showCancelButton, boolean showAllButton)
            throws HeadlessException
    {
        super(owner, title, modal);
        this.showCancelButton = showCancelButton;
        this.showOkButton = showOkButton;
        this.showAllButton = showAllButton;
        jbInit();
    }

    public static int run(Window owner, String title, JComponent component, boolean showOkButton, boolean showCancelButton)
    {
        OkCancelDialog dialog = new OkCancelDialog(owner, title, true, showOkButton, showCancelButton);
        dialog.setMainComponent(component);

        return dialog.run();
    }

    /**
     * Must run after the show flags are assigned, which is why every constructor sets them before
     * calling it. Buttons are added in the order OK, All, Cancel. A hidden button is still
     * constructed but is never labelled, wired or added.
     */
    private void jbInit()
    {
        getContentPane().setLayout(new BorderLayout());

        if (showOkButton)
        {
            okButton.setText(Cres.get().getString("ok"));
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onOk();
                }
            });
            controlButtonPanel.add(okButton);

            // set default button
            getRootPane().setDefaultButton(okButton);
        }

        if (showAllButton)
        {
            allButton.setText(Cres.get().getString("all"));
            allButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onAll();
                }
            });
            controlButtonPanel.add(allButton);
        }

        if (showCancelButton)
        {
            cancelButton.setText(Cres.get().getString("cancel"));
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onCancel();
                }
            });
            controlButtonPanel.add(cancelButton);

            // Cancel becomes the Enter-key default only when there is no OK button; when both are
            // shown, OK keeps the default set above.
            if (!showOkButton)
            {
                // set default button
                getRootPane().setDefaultButton(cancelButton);
            }
        }

        controlButtonPanel.setLayout(gridLayout1);
        gridLayout1.setHgap(5);
        // Both panels are non-opaque, so the content pane background shows behind the buttons.
        bottomPanel.setOpaque(false);
        controlButtonPanel.setOpaque(false);
        bottomPanel.add(controlButtonPanel);

        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    @Override
    public int run()
    {
        // Returns whatever selectedOption holds once the inherited run() returns: 0 after OK, 1
        // after All, and -1 after Cancel or a window close.
        super.run();
        return selectedOption;
    }

    @Override
    protected void close()
    {
        // Resets to CANCEL_OPTION before delegating, so a programmatic close never reports a
        // choice made earlier.
        selectedOption = CANCEL_OPTION;
        super.close();
    }

    @Override
    protected void onClosing()
    {
        selectedOption = CANCEL_OPTION;
        super.onClosing();
    }

    /**
     * Can be called directly to get the same result as pressing OK. The option is set before
     * dispose, so run() sees it.
     */
    public void onOk()
    {
        setSelectedOption(OK_OPTION);
        dispose();
    }

    public void onCancel()
    {
        setSelectedOption(CANCEL_OPTION);
        dispose();
    }

    public void onAll()
    {
        setSelectedOption(ALL_OPTION);
        dispose();
    }

    public int getSelectedOption()
    {
        return selectedOption;
    }

    protected void setSelectedOption(int selectedOption)
    {
        this.selectedOption = selectedOption;
    }

    /**
     * Adds the component to the CENTER region of the BorderLayout set in jbInit, while the button
     * row occupies SOUTH.
     */
    public void setMainComponent(JComponent component)
    {
        getContentPane().add(component, BorderLayout.CENTER);
    }

    /**
     * The button is appended after the built-in buttons, and the grid gives it the same width as
     * the others.
     */
    public void addButton(JButton button)
    {
        controlButtonPanel.add(button);
    }

    /**
     * The help button only shows help for helpId; it neither sets an option nor disposes the
     * dialog.
     */
    public void addHelpButton(final String helpId)
    {
        JButton helpButton = new JButton(Cres.get().getString("help"));
        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ClientUtils.showHelp(helpId);
            }
        });
        addButton(helpButton);
    }

    protected JButton getOkButton()
    {
        return okButton;
    }

    protected JButton getCancelButton()
    {
        return cancelButton;
    }

    protected JButton getAllButton()
    {
        return allButton;
    }

}
