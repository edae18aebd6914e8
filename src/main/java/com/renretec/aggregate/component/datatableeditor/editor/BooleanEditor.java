/*
 * A check-box cell editor whose alignment and border match BooleanRenderer, so the cell does not
 * shift when editing starts.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.component.datatableeditor.renderer.GenericRenderer;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * Edits a boolean cell with a check box that commits on each click.
 */
public class BooleanEditor extends DefaultCellEditor
{
  public BooleanEditor()
  {
    super(new JCheckBox());
    
    JCheckBox checkBox = (JCheckBox) getComponent();
    checkBox.setHorizontalAlignment(SwingConstants.LEFT);
    checkBox.setBorder(GenericRenderer.BORDER);
    checkBox.setBorderPainted(true);
  }
  
  @Override
  public Object getCellEditorValue()
  {
    // Reads the box state directly and always returns a non-null Boolean, so a null cell becomes
    // FALSE once it has been edited.
    return Boolean.valueOf(((JCheckBox) getComponent()).isSelected());
  }
}
