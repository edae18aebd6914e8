/*
 * Passes every mouse press on the context tree to DeviceBrowser.contextTree_mousePressed, which
 * ignores everything except double-clicks on a row.
 */
package com.renretec.aggregate.component.devicebrowser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DmfDeviceBrowser_contextTree_mouseAdapter extends MouseAdapter {

    private final DeviceBrowser adaptee;

    DmfDeviceBrowser_contextTree_mouseAdapter(DeviceBrowser adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        adaptee.contextTree_mousePressed(e);
    }
}
