/*
 * Swing table model that shows a data table in one of two layouts. In horizontal mode each row is
 * a record and each column a visible field, optionally preceded by a record number column; in
 * vertical mode each row is a visible field and the columns hold its name, optionally its group,
 * and its value. Each cell access converts model coordinates to a data table record and field
 * through the shared DataTableEditorModel, with -1 meaning no data cell. Writes map selection
 * labels back to keys, convert the value to the field type, store it under the table lock and mark
 * the record modified.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.aggregate.common.util.Util;

import java.text.MessageFormat;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EditorTableModel extends AbstractTableModel {
  
  /**
   * Column 0 means the record number in horizontal mode and the field name in vertical mode; each
   * constant is only checked under its own mode.
   */
  static final int ROW_NUMBER_COLUMN = 0;
  static final int FIELD_GROUP_COLUMN = 1;
  static final int FIELD_NAME_COLUMN = 0;
  
  private final DataTableEditor editor;
  private final DataTableEditorModel model;
  
  EditorTableModel(DataTableEditor dataTableEditor) {
    this.editor = dataTableEditor;
    this.model = editor.getModel();
  }
  
  @Override
  public int getColumnCount() {
    if (model.isVerticalMode()) {
      // Vertical full mode gives name, group and value (3) or name and value (2), otherwise just
      // the value column (1); horizontal mode with 4 visible fields and record numbers gives 5.
      return model.isFullMode() ? (model.isShowFieldGroups() ? 3 : 2) : 1;
    }
    
    return model.getVisibleFieldMapping().size() + (model.isShowRecordNumbers() ? 1 : 0);
  }
  
  @Override
  public int getRowCount() {
    if (model.isVerticalMode()) {
      return model.getVisibleFieldMapping().size();
    }
    
    return model.getDataTable().getRecordCount();
  }
  
  boolean isFieldNameCell(int column) {
    if (model.isVerticalMode() && model.isFullMode() && column == FIELD_NAME_COLUMN) {
      return true;
    }
    return false;
  }
  
  boolean isFieldGroupCell(int column) {
    if (model.isVerticalMode() && model.isFullMode() && model.isShowFieldGroups() && column == FIELD_GROUP_COLUMN) {
      return true;
    }
    return false;
  }
  
  boolean isRecordNumberCell(int column) {
    if (model.isFullMode() && !model.isVerticalMode() && model.isShowRecordNumbers() && column == ROW_NUMBER_COLUMN) {
      return true;
    }
    return false;
  }
  
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    if (isRecordNumberCell(columnIndex)) {
      // Record numbers are 1-based: row 0 shows 1.
      return rowIndex + 1;
    }
    int dtRecord = model.convertModelToDataTableRecord(rowIndex, columnIndex);
    int dtField = model.convertModelToDataTableField(rowIndex, columnIndex);
    
    if (isFieldNameCell(columnIndex)) {
      return getDataTableFieldName(dtField);
    }
    
    if (isFieldGroupCell(columnIndex)) {
      return getDataTableFieldGroup(dtField);
    }
    
    Object value = model.getDataTable().getRecord(dtRecord).getValue(dtField);
    Map selVals = model.getDataTable().getRecord(dtRecord).getFormat().getField(dtField).getSelectionValues();
    
    // A field with selection values shows the label of a known key; a value with no label falls
    // back to its string form, or null. With {1: Low}, 1 shows Low and 5 shows the string 5.
    if (selVals != null) {
      Object newVal = selVals.get(value);
      if (newVal == null) {
        return (value != null) ? value.toString() : null;
      }
      
      value = EditorUtils.getChoicedValueRepresentation(selVals, value);
    }
    
    return value;
  }
  
  public boolean setValueAt(Object aValue, int rowIndex, int columnIndex, boolean showErrors) {
    try {
      int dtRecord = model.convertModelToDataTableRecord(rowIndex, columnIndex);
      int dtField = model.convertModelToDataTableField(rowIndex, columnIndex);
      
      Object value = aValue;
      
      if (dtField != -1 && dtRecord != -1) {
        Map selVals = model.getDataTable().getRecord(dtRecord).getFormat().getField(dtField).getSelectionValues();
        // Editors may hand back the displayed label, so it is mapped back to the key whose
        // representation equals it; if several keys share a label, the last one in iteration order
        // wins.
        if (selVals != null && value != null) {
          for (Object choice : selVals.keySet()) {
            if (Util.equals(value, EditorUtils.getChoicedValueRepresentation(selVals, choice))) {
              value = choice;
            }
          }
        }
      }
      
      if ((dtField == -1) || (dtRecord == -1)) {
        return false;
      }
      
      final DataRecord dr = model.getDataTable().getRecord(dtRecord);
      
      Object oldValue = dr.getValue(dtField);
      
      // Writing an equal value returns false, so no change flag is set and no event fires.
      if (Util.equals(oldValue, value)) {
        return false;
      }
      
      // A Data value also counts as unchanged when its getId() is the same object (compared with
      // ==) as the old value's and it carries no changed attachment.
      if (value != null && value instanceof Data && (!(((Data) value).getAttachments().containsKey("changed"))) && oldValue != null && oldValue instanceof Data && ((Data) value).getId() != null && ((Data) value).getId() == ((Data) oldValue).getId()) {
        return false;
      }
      
      try {
        FieldFormat ff = dr.getFormat(dtField);
        // Conversion happens outside the lock; only the store holds the table lock, which is
        // released even if setValue throws.
        Object finalValue = DataTableConversion.convertValueToField(ff, value);
        
        model.getTableLock().lock();
        try {
          dr.setValue(dtField, finalValue);
        } finally {
          model.getTableLock().unlock();
        }
        
        editor.setDataChanged(true);
        
        // Only records that have an id are tracked as modified; an added record stays added (0),
        // others become changed (1).
        if (dr.getId() != null) {
          model.getModifiedRecords().putIfAbsent(dr, 1);
        }
        
        this.fireTableCellUpdated(rowIndex, columnIndex);
        
        return true;
      } catch (Exception ex) {
        // A wrapped validation failure gets a plain message dialog when errors are shown; any
        // other failure, or a validation failure with errors hidden, is rethrown to the outer
        // handler.
        if (ex.getCause() instanceof ValidationException) {
          if (showErrors) {
            JOptionPane.showMessageDialog(editor.getOwner(), ex.getMessage());
            return false;
          }
        }
        throw ex;
      }
      
    } catch (Throwable ex) {
      // The outer handler absorbs every Throwable, so this method never throws: it shows an error
      // dialog when showErrors is set and otherwise logs at info level, returning false either
      // way.
      if (showErrors) {
        ClientUtils.showError(editor.getOwner(), Level.WARN, null, MessageFormat.format(Pres.get().getString("dteErrSettingValue"), aValue), ex);
        return false;
      }
      Logger.getLogger("ag.data_table_editor").info(MessageFormat.format(Pres.get().getString("dteErrSettingValue"), aValue), ex);
      return false;
      
    }
  }
  
  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // The JTable entry point always shows errors to the user.
    setValueAt(aValue, rowIndex, columnIndex, true);
  }
  
  private String getDataTableFieldName(int field) {
    TableFormat format = model.getDataTable().getFormat();
    return (format.getField(field).getDescription() != null) ? format.getField(field).getDescription() : format.getFieldName(field);
  }
  
  private String getDataTableFieldGroup(int field) {
    return model.getDataTable().getFormat().getField(field).getGroup();
  }
  
  @Override
  public String getColumnName(int column) {
    // In vertical mode column 0 is named field, column 1 is named group when groups are shown, and
    // any other column is named value.
    if (model.isVerticalMode()) {
      if (column == 0) {
        return Cres.get().getString("field");
      }
      if (model.isShowFieldGroups() && column == 1) {
        return Cres.get().getString("group");
      }
      return Cres.get().getString("value");
    }
    
    if (column == 0 && model.isShowRecordNumbers()) return "#";
    return getDataTableFieldName(model.convertModelToDataTableField(0, column));
  }
  
  public Class getCellClass(int row, int column) {
    if (model.isVerticalMode()) {
      if (isFieldNameCell(column)) {
        return String.class;
      }
      if (isFieldGroupCell(column)) {
        return String.class;
      }
      return model.getDataTable().getFormat().getField(model.getVisibleFieldMapping().get(row)).getFieldWrappedClass();
    }
    
    if (column == 0 && model.isShowRecordNumbers()) {
      return Integer.class;
    }
    // Horizontal columns are shifted past the record number column: with numbering on, column 3
    // reads visible field index 2. The row is ignored here.
    return model.getDataTable().getFormat().getField(model.getVisibleFieldMapping().get(column - (model.isShowRecordNumbers() ? 1 : 0))).getFieldWrappedClass();
  }
  
  public FieldFormat getFieldFormat(int row, int column) {
    // Unlike the other methods, this takes table view coordinates and converts them through the
    // editor; non-data cells give null.
    int dtRecord = editor.convertTableToDataTableRecord(row, column);
    int dtField = editor.convertTableToDataTableField(row, column);
    
    if (dtRecord != -1 && dtField != -1) {
      return editor.getDataTable().getRecord(dtRecord).getFormat().getField(dtField);
    }
    return null;
  }
  
  @Override
  public boolean isCellEditable(int row, int column) {
    return isCellEditable(row, column, true);
  }
  
  /**
   * Name, group and record number cells and readonly fields are never editable; otherwise the
   * model's read-only flag and, when considerCurrentState is set, the editor's current read-only
   * state decide.
   */
  boolean isCellEditable(int row, int column, boolean considerCurrentState) {
    if (isFieldNameCell(column)) {
      return false;
    }
    if (isFieldGroupCell(column)) {
      return false;
    }
    if (isRecordNumberCell(column)) return false;
    
    int field = model.convertModelToDataTableField(row, column);
    int record = model.convertModelToDataTableRecord(row, column);
    
    // readonly fields
    
    if (field != -1 && record != -1) {
      if (model.getDataTable().getRecord(record).getFormat().getField(field).isReadonly()) {
        return false;
      }
    }
    
    boolean editable = true;
    
    if (model.isReadOnly()) {
      editable = false;
    }
    
    if (considerCurrentState && editor.isCurrentlyReadOnly()) {
      editable = false;
    }
    
    return editable;
  }
  
  public boolean isColumnEditable(int columnIndex) {
    // True if at least one row's cell is editable, so a table with no rows gives false.
    for (int i = 0; i < getRowCount(); i++) {
      if (isCellEditable(i, columnIndex))
        return true;
    }
    return false;
  }

  @Override
  public Class getColumnClass(int col) {
    if (model.isVerticalMode()) {
      // Vertical columns mix field types across rows and report the inherited Object class;
      // horizontal columns take the class getCellClass derives from the column alone.
      return super.getColumnClass(col);
    }
    return getCellClass(0, col);
  }
  

}
