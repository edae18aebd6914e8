/*
 * Lets a properties editor model report saving progress and errors to its user interface, and ask
 * that interface for an edited copy of a table.
 */
package com.renretec.aggregate.common.property;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * The user interface that shows a properties editor model: it hears of saving progress and
 * errors, and may let the user edit a table.
 */
public interface PropertiesManager
{
  void reportProgress();
  
  void reportError(String message, Exception ex);
  
  /**
   * @return the edited table, or null if the user cancelled (or no editing is possible)
   */
  DataTable editData(String header, DataTable data);
}
