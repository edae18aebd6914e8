/*
 * Renders expression cells through GenericRenderer and adds the full text as a tooltip. As an
 * ActiveRenderer, it opens the cell's expression in an ExpressionBuilder inside an OkCancelDialog
 * when the cell is activated. getPresentation returns the table value as plain text.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.expressionbuilder.ExpressionBuilder;
import com.renretec.aggregate.component.expressionbuilder.ReferenceListElement;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.JTable;

/**
 * Shows an expression cell as its text; activating a read-only cell opens the expression in the
 * expression builder for viewing.
 */
public class ExpressionRenderer extends GenericRenderer implements ActiveRenderer
{
  public ExpressionRenderer(DataTableEditor editor)
  {
    super(editor);
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    
    // An empty text gives a null tooltip, which turns the tooltip off instead of showing an empty
    // box.
    setToolTipText(value != null && value.toString().length() > 0 ? value.toString() : null);
    
    return c;
  }
  
  @Override
  public boolean shouldUseWhiteBackground()
  {
    return true;
  }
  
  @Override
  public boolean activate(int row, int column, Object value)
  {
    if (value == null)
    {
      return false;
    }
    
    DataTableEditor editor = getEditor();
    
    // The builder gets the editor model's context manager, context and reference resolvers plus an
    // empty reference list, so the expression is shown against the table's own context.
    ExpressionBuilder eb = new ExpressionBuilder(editor.getOwner(), new Expression(value.toString()), editor.getModel().getContextManager(), editor.getModel()
        .getContext(), null, new LinkedList<ReferenceListElement>(), editor.getModel().getReferenceResolvers(), editor.getUserSettings());
    
    int field = editor.convertTableToDataTableField(row, column);
    // The field index is -1 when the table column has no data table field; the dialog then gets a
    // null description.
    String description = field != -1 ? editor.getDataTable().getFormat().getField(field).toString() : null;
    
    OkCancelDialog.run(editor.getOwner(), description, eb, true, false);
    
    // True tells the caller the activation was handled; a null value returned false above, before
    // any dialog was built.
    return true;
  }
  
  @Override
  public String getPresentation(int row, int column)
  {
    Object value = getEditor().getTable().getValueAt(row, column);
    return value != null ? value.toString() : null;
  }
}
