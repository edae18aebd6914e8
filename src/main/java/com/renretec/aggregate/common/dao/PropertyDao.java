/*
 * Declares the storage of persistent variable values as tables. One value can be read, saved or
 * removed by reference, and whole sets can be removed, moved or renamed by context path.
 */
package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Stores the values of persistent variables, keyed by context path and variable name.
 */
public interface PropertyDao
{
  /**
   * The stored value, or null if none was stored.
   */
  DataTable getDataTable(EntityReference key) throws DaoException, ContextException;
  
  void saveDataTable(EntityReference key, DataTable table) throws DaoException, ContextException;
  
  /**
   * Removes one stored value; the value last known, if any, helps to remove the data it refers to.
   */
  void removeDataTable(EntityReference key, DataTable value) throws DaoException, ContextException;
  
  /**
   * Removes every value stored for the context.
   */
  void deleteDataTables(String context) throws DaoException, ContextException;
  
  /**
   * Moves the values of a context, and of the contexts below it, to a new path.
   */
  void moveDataTables(String oldContext, String newContext) throws DaoException;
  
  /**
   * Takes a context path and two variable names; unlike moveDataTables, it gives no new path.
   */
  void renameDataTables(String context, String oldName, String newName) throws DaoException;
}
