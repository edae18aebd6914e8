/*
 * Builds one DTERow per data record, each holding a CellEditor for every visible field of the
 * table editor, in visible-field order. Construction does all the work: it refreshes the editor
 * model's visible field mapping, creates each row's cells with any per-field status label, comment
 * and group attached, and collects the longest string length seen per field. Once every record is
 * processed, that maximum is pushed to the matching cell in every row, so a column shares one
 * input size.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.web.SessionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RowList extends ArrayList<DTERow> {
  
  private final SessionContext sessionContext;
  private final WebDataTableEditor dataTableEditor;
  private final HashMap<String, String> statusLabels = new HashMap<>();
  private final HashMap<String, String> statusComments = new HashMap<>();
  /**
   * Field name to the longest non-empty String value length found for that field across all
   * records.
   */
  private final HashMap<String, Integer> inputSizes = new HashMap<>();
  
  public RowList(final SessionContext sessionContext, final WebDataTableEditor dataTableEditor, final List<DataRecord> records) {
    this.sessionContext = sessionContext;
    this.dataTableEditor = dataTableEditor;
    init(records);
  }
  
  public void addStatusLabel(String name, String label) {
    statusLabels.put(name, label);
  }
  
  public void addStatusComment(String name, String comment) {
    statusComments.put(name, comment);
  }
  
  /**
   * Returns null unless the list holds exactly one row.
   */
  public CellEditor[] getSingleCellEditors() {
    if (size() != 1) {
      return null;
    }
    return iterator().next().getCells();
  }
  
  private CellEditor[] createCells(final DataRecord data, int rowIndex) {
    // Cell i matches the i-th entry of this mapping, which init refreshes before any row is built.
    List<Integer> visibleFieldMapping = dataTableEditor.getEditorModel().getVisibleFieldMapping();
    final int fieldCount = visibleFieldMapping.size();
    final CellEditor[] cells = new CellEditor[fieldCount];
    for (int i = 0; i < fieldCount; i++) {
      FieldFormat ff = data.getFormat(visibleFieldMapping.get(i));
      cells[i] = createCellEditor(data, ff, rowIndex);
    }
    return cells;
  }
  
  private CellEditor createCellEditor(final DataRecord record, final FieldFormat fieldFormat, final int recordIndex) {
    final String fieldName = fieldFormat.getName();
    final CellEditor cellEditor = new CellEditor(sessionContext, dataTableEditor, record, fieldName, recordIndex);
    cellEditor.setStatusLabel(statusLabels.get(fieldName));
    cellEditor.setStatusComment(statusComments.get(fieldName));
    cellEditor.setGroup(fieldFormat.getGroup());
    return cellEditor;
  }
  
  private void setInputSizes() {
    for (DTERow dteRow : this) {
      for (String name : inputSizes.keySet()) {
        CellEditor cell = dteRow.getCell(name);
        if (cell != null) {
          cell.setInputSize(inputSizes.get(name));
        }
      }
    }
  }
  
  private void initInputSizes(DataRecord record) {
    for (FieldFormat ff : record.getFormat()) {
      // Hidden fields, non-String values and empty strings add nothing, so a field with only such
      // values gets no entry and its cells keep their default size.
      if (ff.isHidden()) {
        continue;
      }
      Object value = record.getValue(ff.getName());
      if (value instanceof String) {
        int stringLength = ((String) value).length();
        if (stringLength == 0) {
          continue;
        }
        Integer currentMaxSize = inputSizes.get(ff.getName());
        // For values "ab" then "abcde" in two records the stored size goes 2, then 5.
        currentMaxSize = currentMaxSize == null ? stringLength : Math.max(currentMaxSize, stringLength);
        inputSizes.put(ff.getName(), currentMaxSize);
      }
    }
  }
  
  private void init(final List<DataRecord> records) {
    // Must run before createCells and the DTERow constructor read the mapping.
    dataTableEditor.getEditorModel().updateVisibleFieldMapping();
    int rowIndex = 0;
    for (DataRecord record : records) {
      final CellEditor[] cells = createCells(record, rowIndex);
      initInputSizes(record);
      final DTERow dteRow = new DTERow(dataTableEditor, record, dataTableEditor.getEditorModel().getVisibleFieldMapping(), cells, rowIndex);
      add(dteRow);
      rowIndex++;
    }
    // Runs only after all records are scanned so each row receives the column-wide maximum rather
    // than a running value.
    setInputSizes();
  }
}
