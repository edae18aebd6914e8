/*
 * Abstract base for storage back ends that answer table-style requests such as open, get, insert,
 * update, delete and filter, each with a DataTable result. Subclasses also supply view sessions,
 * table permission checks and a DAO factory. The static helpers find and close view sessions kept
 * per caller in ServerCallerData under a numeric id, so a session opened in one request can be
 * found again by id in later ones.
 */
package com.renretec.linkserver.view;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.view.StorageException;
import com.renretec.aggregate.common.view.StorageSession;
import com.renretec.linkserver.context.ServerCallerData;

import java.sql.SQLException;

/**
 * Base class for all storage implementations
 */
public abstract class AbstractStorageImplementation
{
  
  /**
   * Each operation takes the caller's controller and a DataTable of arguments, returns a DataTable
   * and fails with StorageException; only filter also receives a Context.
   */
  public abstract DataTable open(final CallerController callerController, final DataTable arg) throws StorageException;
  
  public abstract DataTable close(final CallerController callerController, final DataTable arg) throws StorageException;
  
  public abstract DataTable get(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable update(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable delete(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable insert(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable tables(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable columns(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable filter(final Context context, final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable sorting(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable operations(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable linkInstances(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable unlinkInstances(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable linkedInstancesFilter(final CallerController callerController, final DataTable arg) throws StorageException;

  public abstract DataTable getFormat(final CallerController callerController, final DataTable arg) throws StorageException;
  
  /**
   * Obtain an existing session from the caller data
   * @param failIfNotFound should we complain if there is no such session?
   */
  public static StorageSession retrieveViewSession(final CallerController callerController, final long id, boolean failIfNotFound) throws StorageException
  {
    // The caller data must be a ServerCallerData, or this cast throws ClassCastException.
    final ServerCallerData cd = (ServerCallerData)callerController.getCallerData();
    StorageSession viewSession = cd.getViewSession(id);
    
    // With failIfNotFound false, an unknown id yields null, which the caller has to handle.
    if (viewSession == null && failIfNotFound)
    {
      throw new StorageException("View not available: " + id);
    }
    
    return viewSession;
  }

  /**
   * Close an existing session and remove it from the caller data
   */
  public static void removeViewSession(final CallerController callerController, final long id) throws StorageException
  {
    final ServerCallerData cd = (ServerCallerData)callerController.getCallerData();
    final StorageSession viewSession = cd.getViewSession(id);
    
    // Removing an id that has no session is a silent no-op.
    if (viewSession == null)
    {
      return;
    }
    
    // The session is closed before its entry is removed, so if close throws, the entry stays in
    // the caller data.
    viewSession.close();
    cd.removeViewSession(id);
  }

  /**
   * Builds a new session object; SQL failures surface here as SQLException rather than
   * StorageException.
   */
  protected abstract StorageSession createViewSession() throws SQLException;
  
  protected abstract boolean isTableAllowed(String tn);
  
  protected abstract DaoFactory getDaoFactory();
}
