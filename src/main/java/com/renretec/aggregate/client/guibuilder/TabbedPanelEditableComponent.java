/*
 * Editable component for a tabbed panel in the work pane: it lays out its children with
 * GridBagLayout, does nothing on reviewRepresentation and returns no editor-mode border.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;

import java.awt.GridBagLayout;

import javax.swing.border.Border;

public class TabbedPanelEditableComponent extends EditableComponent {

    public TabbedPanelEditableComponent(GBWorkPane wp, WDependentContainersHolderContext _container) {
        super(wp, _container);
        this.setLayout(new GridBagLayout());
    }

    @Override
    public void reviewRepresentation() {

    }

    @Override
    public Border getEditorModeBorder() {
        return null;
    }

}
