package com.renretec.linkserver.web;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.web.databinding.access.MultiplePropertyAccessor;

import java.util.Iterator;

/**
 * This class implements
 * {@link MultiplePropertyAccessor}
 * interface and allows to bind a 
 * {@link DataTable}
 * with some component.
 *
 */
public class DataTableCollectionAccess implements MultiplePropertyAccessor {

  private DataTable dataTable;

  /**
   * Constructs a <code>DataTableCollectionAccess</code> instance to work with
   * the given data table.
   * @param dataTable Data table to work with.
   */
  public DataTableCollectionAccess(DataTable dataTable) {
    if (dataTable == null) {
      throw new NullPointerException("dataTable is null");
    }

    this.dataTable = dataTable;
  }

  /**
   * Adds new record to the data table and then the method returns it.
   * @return Added record.
   */
  @Override
  public Object add() {
    // Rebinds the new record to the table's format.
    DataRecord rec = dataTable.addRecord();
    rec.cloneFormatFromTable();

    return rec;
  }

  /**
   * Removes all records from the data table.
   */
  @Override
  public void clear() {
    // Repeatedly removes the first record until none remain; an empty table is left unchanged.
    for (DataRecord rec = dataTable.rec(); rec != null; rec = dataTable.rec()) {
      dataTable.removeRecord(rec);
    }
  }

  /**
   * Gets an record by the given index.
   * @param index Record index.
   * @return The record. 
   */
  @Override
  public Object get(int index) {
    return dataTable.getRecord(index);
  }

  /**
   * Inserts record to the data table.
   * @param index Record index.
   * @param value Record.
   */
  @Override
  public void insert(int index, Object value) {
    dataTable.addRecord(index, (DataRecord) value);
  }

   /**
   * Checks whether the data table can add records or not, 
   * based on the maximum and minimum record count.
   *  @return <code>true</code> If the data table can add records.
   */
  @Override
  public boolean isAddSupported() {
    // Adding is allowed whenever the format's maximum record count exceeds its minimum, e.g. min 1
    // and max 5; the current count is not checked.
    if (dataTable.getFormat().getMaxRecords() - dataTable.getFormat().getMinRecords() > 0) {
      return true;
    }

    return false;
  }

  /**
   * Checks whether the data table can remove records or not,
   * based on the maximum and minimum record count.
   * @return <code>true</code> if the data table can remove records.
   */
  @Override
  public boolean isRemoveSupported() {
    // Same test as isAddSupported, so removal is offered even when the table already holds only
    // the minimum.
    if (dataTable.getFormat().getMaxRecords() - dataTable.getFormat().getMinRecords() > 0) {
      return true;
    }

    return false;
  }

  /**
   * Checks whether the data table format is reorderable
   * @return <code>true</code> if the data table is reorderable
   */
  @Override
  public boolean isSortable() {
    return dataTable.getFormat().isReorderable();
  }

  /**
   * Returns an <code>Iterator</code> over the data table records.
   * @return An <code>Iterator</code> over the data table records.
   */
  @Override
  public Iterator iterator() {
    return dataTable.iterator();
  }

  /**
   * Removes the record at the specified index.
   * @param index Record index.
   */
  @Override
  public void remove(int index) {
    dataTable.removeRecord(index);
  }

  /**
   * Removes the record from the data table.
   * @param object Record that should be removed.
   */
  @Override
  public void remove(Object object) {
    dataTable.removeRecord((DataRecord) object);
  }

  /**
   * Swaps two records with specified indexes.
   * @param index1 Index of the first record.
   * @param index2 Index of the second record.
   */
  @Override
  public void swap(int index1, int index2) {
    dataTable.swapRecords(index1, index2);
  }
  
}
