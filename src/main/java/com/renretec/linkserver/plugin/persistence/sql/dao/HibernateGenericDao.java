/*
 * Implements the generic data access operations on Hibernate: HQL and criteria selects, HQL
 * updates, loads by id, deletes and batched saves, plus pass-throughs to native SQL. Each
 * Hibernate operation follows one pattern: take the factory's current session, begin a
 * transaction, do the work and commit. On any exception it rolls back and throws DaoException with
 * a localized message from Lsres, and a finally block closes the session through the factory.
 * Writes are skipped during read-only failover, except saves that pass ignoreClusterRole. Slow or
 * large selects and slow updates are reported to the performance log.
 */
package com.renretec.linkserver.plugin.persistence.sql.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.GenericDao;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.engine.jdbc.spi.JdbcConnectionAccess;

public class HibernateGenericDao implements GenericDao
{
  /**
   * Elapsed-time limits in milliseconds: above 10000 a query is reported to the performance log at
   * DEBUG, above 60000 at INFO.
   */
  private static final int VERY_LOW_PERFORMANCE_THRESHOLD = 60000;
  private static final int LOW_PERFORMANCE_THRESHOLD = 10000;

  /**
   * Row-count limits used only by HQL selects: more than 10000 rows triggers a performance entry,
   * more than 50000 raises it to INFO.
   */
  private static final int VERY_HIGH_NUMBER_THRESHOLD = 50000;
  private static final int HIGH_NUMBER_THRESHOLD = 10000;
  
  /**
   * Supplies the session and the JDBC connection access for every operation in this class.
   */
  private final HibernateDaoFactory factory;

  public HibernateGenericDao(HibernateDaoFactory factory)
  {
    this.factory = factory;
  }
  
  protected Transaction getTransaction(Session session)
  {
    return session.beginTransaction();
  }

  public void commitTransaction(Transaction transaction)
  {
    transaction.commit();
  }

  /**
   * Rolls back only a transaction that exists and is still active. A rollback failure is logged as
   * fatal and swallowed, so the DaoException built by the caller from the original exception is
   * what propagates.
   */
  protected void rollbackTransaction(Transaction transaction)
  {
    if (transaction != null && transaction.isActive())
    {
      try
      {
        transaction.rollback();
      }
      catch (HibernateException ex)
      {
        Log.DATABASE.fatal("Error rolling back transaction", ex);
      }
    }
  }

  protected void closeSession()
  {
    factory.closeSession();
  }

  /**
   * firstRow and numberOfRows use -1 for no offset and no limit, and named parameters are bound by
   * map key before listing; e.g. firstRow 20 with numberOfRows 10 returns the 21st to 30th
   * results.
   */
  public List executeHqlSelectQuery(String query, int firstRow, int numberOfRows, Map<String, Object> parameters) throws DaoException
  {
    long startTime = System.currentTimeMillis();
    
    List list;
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    try
    {
      Log.DATABASE.debug("Executing HQL select query: '" + query + "'");

      Query q = session.createQuery(query);

      if (parameters != null)
      {
        for (Map.Entry<String, Object> entry : parameters.entrySet())
        {
          q.setParameter(entry.getKey(), entry.getValue());
        }
      }

      if (firstRow != -1)
      {
        q.setFirstResult(firstRow);
      }

      if (numberOfRows != -1)
      {
        q.setMaxResults(numberOfRows);
      }
      
      list = q.list();
      
      commitTransaction(tx);

      long endTime = System.currentTimeMillis();
      
      Log.DATABASE.debug("Query executed in " + (endTime - startTime) + " ms and returned " + list.size() + " objects");
      // 15000 ms with 200 rows is logged at DEBUG; 3000 ms with 60000 rows, or 70000 ms with any
      // count, is logged at INFO; under both limits nothing is logged here.
      if (endTime - startTime > LOW_PERFORMANCE_THRESHOLD || list.size() > HIGH_NUMBER_THRESHOLD)
      {
        Level level = endTime - startTime > VERY_LOW_PERFORMANCE_THRESHOLD || list.size() > VERY_HIGH_NUMBER_THRESHOLD ? Level.INFO : Level.DEBUG;
        Log.PERFORMANCE.log(level, "Query '" + query + "' took " + (endTime - startTime) + " milliseconds and returned " + list.size() + " objects");
      }
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(Lsres.get().getString("daoSelectQueryErr") + ex.getMessage(), ex);
    }
    finally
    {
      closeSession();
    }

    return list;
  }
  
  public List executeHqlSelectQuery(String query) throws DaoException
  {
    return executeHqlSelectQuery(query, -1, -1, null);
  }
  
  public List executeHqlSelectQuery(String query, Map<String, Object> parameters) throws DaoException
  {
    return executeHqlSelectQuery(query, -1, -1, parameters);
  }

  /**
   * Limits the number of rows without skipping any.
   */
  public List executeHqlSelectQuery(String query, int numberOfRows, Map<String, Object> parameters) throws DaoException
  {
    return executeHqlSelectQuery(query, -1, numberOfRows, parameters);
  }
  
  /**
   * Binds the detached criteria to the current session, lists it inside a transaction and returns
   * the list; only elapsed time, not row count, decides performance logging here.
   */
  public List executeCriteriaSelectQuery(DetachedCriteria crit, Integer maxResults) throws DaoException
  {
    long startTime = System.currentTimeMillis();
    
    List list;
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    try
    {
      Log.DATABASE.debug("Executing criteria selection query: '" + crit + "'");
      
      Criteria cr = crit.getExecutableCriteria(session);

      if (maxResults != null)
      {
        cr.setMaxResults(maxResults);
      }

      list = crit.getExecutableCriteria(session).list();
      
      commitTransaction(tx);

      long endTime = System.currentTimeMillis();
      
      Log.DATABASE.debug("Query executed in " + (System.currentTimeMillis() - startTime) + " ms and returned " + list.size() + " objects");
      if (endTime - startTime > LOW_PERFORMANCE_THRESHOLD)
      {
        Level level = endTime - startTime > VERY_LOW_PERFORMANCE_THRESHOLD ? Level.INFO : Level.DEBUG;
        Log.PERFORMANCE.log(level, "Query '" + crit + "' took " + (endTime - startTime) + " milliseconds and returned " + list.size() + " objects");
      }
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(Lsres.get().getString("daoCriteriaSelectQueryErr") + ex.getMessage(), ex);
    }
    finally
    {
      closeSession();
    }

    return list;
  }
  
  protected int executeHqlUpdateQuery(String query) throws DaoException
  {
    return executeHqlUpdateQuery(query, null);
  }
  
  /**
   * Returns the number of rows the HQL statement affected, or 0 without running anything during
   * read-only failover.
   */
  protected int executeHqlUpdateQuery(String query, Map<String, Object> parameters) throws DaoException
  {
    long startTime = System.currentTimeMillis();
    
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    try
    {
      // This return comes after the transaction has begun; the finally block still closes the
      // session.
      if (Server.getConfig().isClusterReadOnlyFailover())
        return 0;

      Log.DATABASE.debug("Executing HQL update query: '" + query + "'");

      Query q = session.createQuery(query);

      if (parameters != null)
      {
        for (Map.Entry<String, Object> entry : parameters.entrySet())
        {
          q.setParameter(entry.getKey(), entry.getValue());
        }
      }

      int rows = q.executeUpdate();
      commitTransaction(tx);
      
      long endTime = System.currentTimeMillis();
      
      Log.DATABASE.debug("Query executed in " + (System.currentTimeMillis() - startTime) + " ms and affected " + rows + " rows");
      if (endTime - startTime > LOW_PERFORMANCE_THRESHOLD)
      {
        Level level = endTime - startTime > VERY_LOW_PERFORMANCE_THRESHOLD ? Level.INFO : Level.DEBUG;
        Log.PERFORMANCE.log(level, "Query '" + query + "' took " + (endTime - startTime) + " milliseconds and affected " + rows + " rows");
      }

      return rows;
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(Lsres.get().getString("daoUpdateQueryErr") + ex.getMessage(), ex);
    }
    finally
    {
      closeSession();
    }
  }

  /**
   * Loads by entity name and id through session.get, so a missing row yields null rather than an
   * exception.
   */
  protected Object getObject(String table, Serializable id) throws DaoException
  {
    Object res = null;
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    try
    {
      Log.DATABASE.debug("Getting object, id: " + id + ", table: " + table);

      res = session.get(table, id);
      commitTransaction(tx);
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(Lsres.get().getString("daoGetObjectErr") + ex.getMessage(), ex);
    }
    finally
    {
      closeSession();
    }

    return res;
  }
  

  /**
   * Same lookup keyed by mapped class; null when no row has the id.
   */
  protected Object getObject(Class clazz, Serializable id) throws DaoException
  {
    Object res = null;
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    try
    {
      Log.DATABASE.debug("Getting object, id: " + id + ", class: " + clazz.getName());

      res = session.get(clazz, id);
      commitTransaction(tx);
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(Lsres.get().getString("daoGetObjectErr") + ex.getMessage(), ex);
    }
    finally
    {
      closeSession();
    }

    return res;
  }

  protected void deleteObject(Object object) throws DaoException
  {
    deleteObject(null, object);
  }

  /**
   * A non-null table selects the entity-name form of delete; null, as the one-argument overload
   * passes, lets Hibernate resolve the entity from the object. Nothing is deleted during read-only
   * failover.
   */
  protected void deleteObject(String table, Object object) throws DaoException
  {
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    try
    {
      if (Server.getConfig().isClusterReadOnlyFailover())
        return;

      Log.DATABASE.debug("Deleting object: " + object.toString());

      if (table != null)
      {
        session.delete(table, object);
      }
      else
      {
        session.delete(object);
      }
      
      commitTransaction(tx);
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(Lsres.get().getString("daoGetObjectErr") + ex.getMessage(), ex);
    }
    finally
    {
      closeSession();
    }
  }

  @Override
  public void save(List objects) throws DaoException
  {
    saveOrUpdate(null, objects, false, false);
  }

  public void saveOrUpdate(List objects) throws DaoException
  {
    saveOrUpdate(null, objects, true, false);
  }

  @Override
  public void save(String table, List objects) throws DaoException
  {
    saveOrUpdate(table, objects, false, false);
  }

  public void saveOrUpdate(String table, List objects) throws DaoException
  {
    saveOrUpdate(table, objects, true, false);
  }

  /**
   * allowUpdate chooses saveOrUpdate over save, and ignoreClusterRole lets the save run even in
   * read-only failover; the public overloads pass false for it. All objects share one transaction,
   * so one failure rolls back the whole list.
   */
  protected void saveOrUpdate(String table, List objects, boolean allowUpdate, boolean ignoreClusterRole) throws DaoException
  {
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    try
    {
      if (Server.getConfig().isClusterReadOnlyFailover() && !ignoreClusterRole)
        return;

      int count = 0;
      int batchSize = Server.getConfig().getDatabaseBatchSize();
      // Checked once before the loop instead of once per object.
      boolean debugEnabled = Log.DATABASE.isDebugEnabled();

      for (Object obj : objects)
      {
        if (debugEnabled)
          Log.DATABASE.debug("Saving object '" + obj + "'");

        if (table != null)
        {
          if (allowUpdate)
            session.saveOrUpdate(table, obj);
          else
            session.save(table, obj);
        }
        else
        {
          if (allowUpdate)
            session.saveOrUpdate(obj);
          else
            session.save(obj);
        }

        count++;

        // Flushes and clears the session after every batchSize objects so saved entities do not
        // pile up in the session; a batch size of 0 flushes after every object. Example: batchSize
        // 3 with 7 objects flushes after the 3rd and 6th, leaving the 7th for the commit.
        if (batchSize != 0 && count % batchSize != 0)
          continue;

        session.flush();
        session.clear();
      }

      commitTransaction(tx);
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      // The table name, null for the overloads without one, is substituted into the localized
      // message pattern.
      throw new DaoException(MessageFormat.format(Lsres.get().getString("daoSaveObjectErr"), table) + ex.getMessage(), ex);
    }
    finally
    {
      closeSession();
    }
  }

  protected HibernateDaoFactory getFactory()
  {
    return factory;
  }

  /**
   * Returns false for every table name.
   */
  public boolean isManaged(String table)
  {
    return false;
  }

  /**
   * Native SQL bypasses the Hibernate session and transaction; the helper borrows a connection
   * from the factory's connection access and commits on it.
   */
  public int executeNativeUpdateQuery(String query) throws DaoException
  {
    return HibernateDatabaseHelper.executeNativeUpdateQuery(getFactory().getConnectionProvider(), query);
  }
  
  public DataTable executeNativeSelectQuery(String query) throws DaoException
  {
    return HibernateDatabaseHelper.executeNativeSelectQuery(getFactory().getConnectionProvider(), query);
  }
  
  /**
   * Runs a native SQL query; each row comes as an array of its column values.
   */
  public List<Object[]> executeSelectQuery(String query) throws DaoException
  {
    JdbcConnectionAccess provider = getFactory().getConnectionProvider();
    Connection connection = null;
    Statement stmt = null;
    
    try
    {
      Log.DATABASE.debug("Executing native selection query: " + query);
      
      connection = provider.obtainConnection();
      stmt = connection.createStatement();
      
      ResultSet rs = stmt.executeQuery(query);
      // The column count sizes every row array, and JDBC numbers columns from 1, so column i+1
      // fills slot i. An empty result gives an empty list.
      int columns = rs.getMetaData().getColumnCount();
      List<Object[]> res = new LinkedList<Object[]>();
      
      while (rs.next())
      {
        Object[] row = new Object[columns];
        for (int i = 0; i < columns; i++)
        {
          row[i] = rs.getObject(i + 1);
        }
        res.add(row);
      }
      
      return res;
    }
    catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoSelectQueryErr") + ex.getMessage(), ex);
    }
    finally
    {
      try
      {
        if (stmt != null)
        {
          stmt.close();
        }
        if (connection != null)
        {
          provider.releaseConnection(connection);
        }
      }
      catch (SQLException ex)
      {
        // Close failures are only logged at debug here, so a result already returned is not
        // replaced by an exception.
        Log.DATABASE.debug("Error closing native query", ex);
      }
    }
  }
}
