/*
 * Renderer for container widgets in the GUI builder whose Swing component is the container's
 * editable component itself.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import javax.swing.JPanel;

public class ContainerEditorRenderer extends
    AbstractEditorRenderer<WContainer, WContainerContext<WComponentContext, WContainer>,
        AbstractContainerEditableComponent, JPanel> {

  public ContainerEditorRenderer(GUIBuilder guiBuilder,
                                 WContainerContext<WComponentContext, WContainer> container) {
    super(guiBuilder, container);
  }

  @Override
  public JPanel createRender() {
    // No separate Swing panel is built; the AbstractContainerEditableComponent obtained from the
    // renderer support serves as the render.
    return getEditableComponent();
  }
}
