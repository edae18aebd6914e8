/*
 * Layer of a layered panel whose depth is stored in the inherited index. The index accessors are
 * overridden to route through the depth accessors, so both names read and write the same value.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WLayeredPanelLayerContext;

public class WLayeredPanelLayer extends WDependentContainer {
    public WLayeredPanelLayer(String name) {
        super(name, "layer", WLayeredPanelLayerContext.class, Cres.get().getString("wLayer"), null, "ls_widgets_layered_panel");
    }

    public int getDepth() {
        // This must call super.getIndex: the override below calls getDepth, so calling getIndex
        // here would recurse without end.
        return super.getIndex();
    }

    public void setDepth(int depth) {
        int oldDepth = getIndex();
        super.setIndex(depth);
        firePropertyChange("depth", oldDepth, depth);
    }

    @Override
    public void setIndex(int index) {
        // Every index change, including one made through the base type, goes through setDepth and
        // so also raises a "depth" change.
        setDepth(index);
    }

    @Override
    public int getIndex() {
        return getDepth();
    }
}
