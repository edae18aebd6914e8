/*
 * Forwards action events from the execute-function button to the DeviceBrowser given at
 * construction, passing the same event to executeFunctionButton_actionPerformed.
 */
package com.renretec.aggregate.component.devicebrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DmfDeviceBrowser_executeFunctionButton_actionAdapter implements ActionListener {
  private final DeviceBrowser adaptee;
  
  DmfDeviceBrowser_executeFunctionButton_actionAdapter(DeviceBrowser adaptee) {
    this.adaptee = adaptee;
  }
  
  public void actionPerformed(ActionEvent e) {
    adaptee.executeFunctionButton_actionPerformed(e);
  }
}
