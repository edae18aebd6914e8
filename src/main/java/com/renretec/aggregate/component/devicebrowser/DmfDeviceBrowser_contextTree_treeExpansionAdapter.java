/*
 * Routes tree expansion events to DeviceBrowser.contextTree_treeExpanded, which lazily loads a
 * context node's children. Collapse events are ignored, so a collapsed node keeps its loaded
 * children and expanding it again starts no reload.
 */
package com.renretec.aggregate.component.devicebrowser;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class DmfDeviceBrowser_contextTree_treeExpansionAdapter implements TreeExpansionListener {
    private final DeviceBrowser adaptee;
    DmfDeviceBrowser_contextTree_treeExpansionAdapter(DeviceBrowser adaptee) {
        this.adaptee = adaptee;
    }
    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
    }
    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        adaptee.contextTree_treeExpanded(event);
    }
}
