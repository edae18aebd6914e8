/*
 * Editable work-pane wrapper for a split panel component context: it lays children out with
 * GridBagLayout, shows a titled border with the context's name in editor mode, and does nothing in
 * reviewRepresentation.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class SplitPanelEditableComponent extends EditableComponent
{
  private WComponentContext element;
  
  public SplitPanelEditableComponent(GBWorkPane gbWorkPane, WComponentContext element)
  {
    super(gbWorkPane, element);
    this.element = element;
    
    setLayout(new GridBagLayout());
  }
  
  @Override
  public Border getEditorModeBorder()
  {
    return BorderFactory.createTitledBorder(element.getName());
  }

  @Override
  public void reviewRepresentation()
  {
  }
  
}
