/*
 * Ties one record to its editor cells by visible position. The visible field mapping turns a cell
 * index into a field index of the record, and getCell(String) uses it to find a cell by field
 * name.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.datatable.DataRecord;

import java.util.Collections;
import java.util.List;

/**
 * One row of a table editor: its record, its position and one CellEditor per visible field, in the
 * order of the visible field mapping.
 */
public class DTERow {
  
  private final WebDataTableEditor editor;
  private final DataRecord record;
  /**
   * Entry i is the record field index shown in visible column i; a null mapping is replaced by an
   * empty list, so name lookups then find nothing.
   */
  private final List<Integer> visibleFieldMapping;
  private final CellEditor[] cells;
  private final int rowIndex;
  
  public DTERow(WebDataTableEditor editor, DataRecord record, List<Integer> visibleFieldMapping, CellEditor[] cells, int rowIndex) {
    this.editor = editor;
    this.record = record;
    this.visibleFieldMapping = visibleFieldMapping == null ? Collections.<Integer> emptyList() : visibleFieldMapping;
    this.cells = cells;
    this.rowIndex = rowIndex;
  }
  
  public WebDataTableEditor getEditor() {
    return editor;
  }
  
  public DataRecord getRecord() {
    return record;
  }
  
  public int getRowIndex() {
    return rowIndex;
  }
  
  public CellEditor[] getCells() {
    return cells;
  }
  
  /**
   * The cell of the named field, or null when the field is hidden or unknown.
   */
  public CellEditor getCell(String fieldName) {
    // Stops at the shorter of cells and mapping. Example: with mapping [2, 0], a search for the
    // name of field 0 checks field 2 first, then field 0, and returns cells[1].
    for (int i = 0; i < cells.length && i < visibleFieldMapping.size(); i++) {
      if (record.getFormat(visibleFieldMapping.get(i)).getName().equals(fieldName)) {
        return cells[i];
      }
    }
    return null;
  }
  
  /**
   * The cell at a position among the visible fields.
   */
  public CellEditor getCell(int visibleIndex) {
    // Any index outside the cell array, negative included, gives null instead of an exception.
    return visibleIndex >= 0 && visibleIndex < cells.length ? cells[visibleIndex] : null;
  }
}
