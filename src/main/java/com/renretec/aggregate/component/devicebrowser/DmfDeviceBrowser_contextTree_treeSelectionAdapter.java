/*
 * Forwards selection changes in the context tree to the DeviceBrowser given at construction,
 * passing the same event to its contextTree_valueChanged method.
 */
package com.renretec.aggregate.component.devicebrowser;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class DmfDeviceBrowser_contextTree_treeSelectionAdapter implements TreeSelectionListener {
  private final DeviceBrowser adaptee;

  DmfDeviceBrowser_contextTree_treeSelectionAdapter(DeviceBrowser adaptee) {
    this.adaptee = adaptee;
  }

  @Override
  public void valueChanged(TreeSelectionEvent e) {
    adaptee.contextTree_valueChanged(e);
  }
  
}
