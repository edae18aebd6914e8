/*
 * Forwards presses of the Set Variable button to DeviceBrowser.setVariableButton_actionPerformed,
 * which ends editing and writes the variable in the background.
 */
package com.renretec.aggregate.component.devicebrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeviceBrowser_setVariableButton_actionAdapter implements
        ActionListener {
    private final DeviceBrowser adaptee;

    DeviceBrowser_setVariableButton_actionAdapter(DeviceBrowser adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        adaptee.setVariableButton_actionPerformed(e);
    }
}
