/*
 * Editor renderer for tabbed panels whose rendered Swing component is the editable component
 * itself, so no separate production component is built.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.TabbedPanelEditableComponent;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WTabbedPanelContext;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TabbedPanelEditorRenderer extends AbstractEditorRenderer<WTabbedPanel, WTabbedPanelContext, TabbedPanelEditableComponent, JComponent>
{
    public TabbedPanelEditorRenderer(GUIBuilder guiBuilder, WTabbedPanelContext context)
    {
        super(guiBuilder, context);
    }

    @Override
    public JPanel createRender()
    {
        // Returning the editable component as a JPanel compiles only because
        // TabbedPanelEditableComponent is a JPanel subtype.
        return getEditableComponent();
    }
}
