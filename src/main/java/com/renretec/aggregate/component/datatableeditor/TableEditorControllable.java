/*
 * Declares the editor actions that can be driven from outside: selecting rows, adding a row,
 * removing or shifting the selection, editing a cell by field name and reading the data table.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.client.macro.ControllableComponent;
import com.renretec.aggregate.common.datatable.DataTable;

public interface TableEditorControllable extends ControllableComponent<TableEditorListener> {

  void selectRows(int... rows);

  void addRow();

  void removeSelection();

  void moveSelection(int shift);

  void editCell(int row, String field);

  DataTable getDataTable();
}
