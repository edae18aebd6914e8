/*
 * Base renderer for GUI builder editors that ties a widget model and its context to a Swing
 * component. It forwards transfer handler lookup and editable component lookup to its
 * EditorRendererSupport.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.CustomTransferHandler;
import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;

import java.awt.datatransfer.DataFlavor;

import javax.swing.JComponent;

public abstract class AbstractEditorRenderer <C extends WAbstractComponent,
    T extends WAbstractContext<?, C>, U extends EditableComponent, O extends JComponent>
    extends DefaultSwingComponentRenderer<C, T, O, EditorRendererSupport<C, T, O, U>> {

  public AbstractEditorRenderer(GUIBuilder guiBuilder, T componentContext) {
    // The superclass takes the context first and the builder second.
    super(componentContext, guiBuilder);
  }

  public CustomTransferHandler getCustomTransferHandler(DataFlavor flavor) {
    return getRendererSupport().getCustomTransferHandler(flavor);
  }

  /**
   * ContainerEditorRenderer returns this object as its rendered Swing component.
   */
  public U getEditableComponent() {
    return getRendererSupport().getEditableComponent();
  }
}
