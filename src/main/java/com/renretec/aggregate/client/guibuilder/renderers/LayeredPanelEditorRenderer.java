/*
 * Ties a layered panel widget's render to its renderer support. Only a component that createRender
 * built itself is kept here and stopped before the superclass stops; a component taken from the
 * support is left for the support to manage.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;
import com.renretec.aggregate.common.widget.context.WLayeredPanelContext;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Uses the renderer support's editable component as the render, creating a separate one when none exists yet.
 */
public class LayeredPanelEditorRenderer extends
        AbstractEditorRenderer<WLayeredPanel, WLayeredPanelContext, ContainerGridEditableComponent, JComponent> {
    
    /**
     * Assigned only when the support had no editable component; it stays null when the support's
     * own component is returned.
     */
    private ContainerGridEditableComponent fakeRender;
    
    public LayeredPanelEditorRenderer(GUIBuilder guiBuilder, WLayeredPanelContext context) {
        super(guiBuilder, context);
    }
    
    @Override
    public JPanel createRender() {
        if (((EditorRendererSupport) getRendererSupport()).getEditableComponent() != null) {
            return ((EditorRendererSupport) getRendererSupport()).getEditableComponent();
        } else {
            // The cast relies on the support creating a ContainerGridEditableComponent, which
            // LayeredPanelEditorRendererSupport's createEditableComponent does.
            fakeRender = (ContainerGridEditableComponent) ((EditorRendererSupport) getRendererSupport())
                    .createEditableComponent();
            return fakeRender;
        }
    }
    
    @Override
    public void stop() {
        if (fakeRender != null) {
            fakeRender.stop();
        }
        super.stop();
    }
}
