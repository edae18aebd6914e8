/*
 * Declares the operations on the set of event storages: adding and removing storages, looking one
 * up for a context and event, converting the set to and from tables, and creating or dropping the
 * tables behind them. Each storage is an EventStorage, identified by its table name.
 */
package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;

import java.util.List;

/**
 * Keeps the event storages: the main one and the dedicated tables of single events or contexts.
 */
public interface EventStorageManager
{
  /**
   * Adds a storage for the event of the context (of all contexts when null) or updates an existing
   * one; null when an existing one needed no change.
   */
  EventStorage addStorage(Context context, EventDefinition def);
  
  void addStorage(EventStorage storage);
  
  void removeStorage(EventStorage storage);
  
  /**
   * Takes the context path as a string, as getStorage does, rather than a Context.
   */
  void removeStorages(String context) throws DaoException, ContextException;
  
  /**
   * The storage of the event of the context: a dedicated one if there is one, otherwise the
   * default one.
   */
  EventStorage getStorage(String context, String event);
  
  EventStorage getDefaultStorage();
  
  List<EventStorage> getStorages();
  
  DataTable getStoragesAsTable() throws DataTableException;
  
  void updateStorages(DataTable oldStoragesTable, DataTable newStoragesTable, boolean create) throws DaoException;
  
  void initializeEventStorages(List<EventStorage> eventStorages, boolean create) throws DaoException;
  
  List<EventStorage> fetchEventStorages() throws DaoException;
  
  DataTable fetchEventStoragesTable() throws DaoException, ContextException;
  
  void saveEventStorages() throws DaoException, DataTableException, ContextException;
  
  void prepareDedicatedStorage(Context context, EventDefinition def, boolean create) throws DaoException, ContextException;
  
  void createStorage(EventStorage storage, boolean create) throws DaoException;
  
  void dropStorage(EventStorage storage) throws DaoException;
}
