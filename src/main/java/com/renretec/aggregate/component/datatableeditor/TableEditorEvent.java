/*
 * Carries the details of one table editor event from the source editor to its listeners. Each
 * constructor fills only the fields for one kind of event: a selection, a selection with a shift,
 * or one cell's row, field and value. The remaining fields keep their defaults of 0 or null, and
 * setters can fill them later.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.client.macro.PlatformEvent;

public class TableEditorEvent extends PlatformEvent<TableEditorControllable> {

  private int row;
  private int[] selection;
  private String field;
  private int shift;
  private Object value;

  public TableEditorEvent(TableEditorControllable source) {
    super(source);
  }

  public TableEditorEvent(TableEditorControllable source, int[] selection) {
    super(source);
    // The array is stored as passed, with no copy, so the caller and the event share its contents.
    this.selection = selection;
  }

  public TableEditorEvent(TableEditorControllable source, int[] selection, int shift) {
    super(source);
    this.selection = selection;
    this.shift = shift;
  }

  public TableEditorEvent(TableEditorControllable source, int row, String field, Object value) {
    super(source);
    this.row = row;
    this.field = field;
    this.value = value;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public void setSelection(int[] selection) {
    this.selection = selection;
  }

  public void setField(String field) {
    this.field = field;
  }

  public void setShift(int shift) {
    this.shift = shift;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public int getRow() {
    return row;
  }

  /**
   * Returns null when the event was built by a constructor that takes no selection.
   */
  public int[] getSelection() {
    return selection;
  }

  public String getField() {
    return field;
  }

  public int getShift() {
    return shift;
  }

  public Object getValue() {
    return value;
  }
}
