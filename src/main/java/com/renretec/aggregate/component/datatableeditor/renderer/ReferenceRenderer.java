/*
 * Draws a cell as an underlined blue HTML link built from a Reference, and runs action references
 * when the cell is activated. The Reference is parsed from the field's editor options when they
 * are set, otherwise from the cell value, and drawing and activation make the same choice.
 * Activation maps the table cell to a data table record and field, then processReference
 * dispatches on the schema. Action references get a device controller from the editor model,
 * chosen by the reference's server, and run through the supplied executor or
 * ClientReferredActionExecutor.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.action.ClientReferredActionExecutor;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.AggreGateDeviceControllerProvider;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public class ReferenceRenderer extends GenericRenderer implements ActiveRenderer
{
  private final ReferredActionExecutor executor;
  
  public ReferenceRenderer(final DataTableEditor editor)
  {
    this(editor, null);
  }
  
  /**
   * Action references are run by the given executor, when there is one.
   */
  public ReferenceRenderer(final DataTableEditor editor, final ReferredActionExecutor executor)
  {
    super(editor);
    this.executor = executor;
    
    // Enables HTML on the label so the <html><u> text set later is read as markup rather than
    // shown literally.
    putClientProperty("html.disable", Boolean.FALSE);
    setOpaque(true);
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // The super call sets the base state first; text, foreground, icon and tooltip are overwritten
    // after it.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    
    FieldFormat ff = getEditor().getOriginalTableModel().getFieldFormat(row, column);
    
    boolean hasEditorOptions = ff != null && ff.getEditorOptions() != null;
    
    // Without editor options the value must be non-null, since toString is called on it.
    Reference ref = new Reference(hasEditorOptions ? ff.getEditorOptions() : value.toString());
    
    // Property or image text is HTML-escaped because it is placed inside HTML markup; the cell
    // value in the options case is escaped as well, and a null value is shown as empty text.
    String text = hasEditorOptions ? (value != null ? StringUtils.escapeHtml(value.toString()) : "") : (ref.getProperty() != null ? StringUtils.escapeHtml(ref.getProperty()) : StringUtils.escapeHtml(ref.getImage()));
    
    setForeground(isSelected ? Color.WHITE : Color.BLUE);
    setText("<html><u>" + text + "</u></html>");
    
    // The icon is looked up by the reference's field name; when none is found the empty 16x16 icon
    // is used instead, so every cell gets an icon.
    Icon icon = ResourceManager.getImageIcon(ref.getField());
    
    if (icon == null)
    {
      icon = ResourceManager.getImageIcon("empty_16x16");
    }
    
    setIcon(icon);
    
    setToolTipText(ref.getImage());
    
    return this;
  }
  
  @Override
  public boolean shouldUseWhiteBackground()
  {
    return false;
  }
  
  @Override
  public boolean activate(int row, int column, Object value)
  {
    FieldFormat ff = getEditor().getOriginalTableModel().getFieldFormat(row, column);
    
    boolean hasEditorOptions = ff != null && ff.getEditorOptions() != null;
    
    Reference ref = new Reference(hasEditorOptions ? ff.getEditorOptions() : value.toString());
    
    // Either index is -1 when the cell maps to no record or field; then fieldName or recordData is
    // passed on as null.
    int record = getEditor().convertTableToDataTableRecord(row, column);
    int field = getEditor().convertTableToDataTableField(row, column);
    String fieldName = field != -1 ? getEditor().getDataTable().getFormat().getFieldName(field) : null;
    DataTable recordData = record != -1 ? getEditor().getDataTable().getRecord(record).wrap() : null;
    
    return processReference(ref, fieldName, record, recordData);
  }
  
  /**
   * Handles an activated reference of a cell; subclasses may react first. Only references with the
   * "action" schema do anything here; all others return false.
   */
  protected boolean processReference(Reference ref, String field, int record, DataTable recordData)
  {
    if ("action".equals(ref.getSchema()))
    {
      return processActionReference(ref);
    }
    
    return false;
  }
  
  private boolean processActionReference(Reference ref)
  {
    AggreGateDeviceController controller = getDeviceController(getEditor(), ref);
    
    // Without a controller the action cannot run, so activation reports false.
    if (controller == null)
    {
      return false;
    }
    
    if (executor != null)
    {
      return executor.executeReferredAction(ref, controller, null);
    }
    
    return ClientReferredActionExecutor.executeAction(ref, controller, null);
  }
  
  /**
   * With a server named in the reference, the model's provider supplies that server's controller,
   * or null when there is no provider; otherwise the model's own controller is used.
   */
  public static AggreGateDeviceController getDeviceController(final DataTableEditor editor, Reference ref)
  {
    if (ref.getServer() != null)
    {
      AggreGateDeviceControllerProvider dcp = editor.getModel().getDeviceControllerProvider();
      
      if (dcp == null)
      {
        return null;
      }
      
      return dcp.getDeviceController(ref.getServer());
    } else
    {
      return editor.getModel().getDeviceController();
    }
  }
}
