/*
 * Gives an ordinary widget editor support whose editable component is a
 * DesignerModeComponentRenderer. That renderer is built from the widget's context, the GUI
 * builder's work pane and the renderer's render component, and it is created through the
 * superclass's createEditableComponent hook.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.JComponent;

public class DefaultEditorComponentRendererSupport<C extends WAbstractComponent, T extends WAbstractContext<?, C>, O extends JComponent>
    extends EditorRendererSupport<C, T, O, DesignerModeComponentRenderer> {

    public DefaultEditorComponentRendererSupport(AbstractSwingRenderer<C, T, O, SwingRendererSupport> renderer) {
      super(renderer);
    }

    @Override
    protected DesignerModeComponentRenderer createEditableComponent() {
      return new DesignerModeComponentRenderer(getRenderer().getComponentContext(), getGuiBuilder().getWorkPane(),
              getRenderer().getRender());
    }

}
