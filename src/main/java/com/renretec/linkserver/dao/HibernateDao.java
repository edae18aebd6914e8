/*
 * Wraps each Hibernate read or write in its own short transaction. Every operation takes the
 * factory's current session and begins a transaction, then runs the work and commits. On any
 * exception it rolls back and rethrows a DaoException whose message starts with text looked up by
 * key through Lsres. The session is closed in a finally block after every operation. Select and
 * update queries time themselves and report slow runs to the ag.performance logger. Writes return
 * early without touching the database when the server configuration reports cluster read-only
 * failover.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;

public class HibernateDao
{
  /**
   * Elapsed milliseconds above which a slow query is logged at INFO instead of DEBUG; e.g. a 70000
   * ms query is logged at INFO.
   */
  private static final int VERY_LOW_PERFORMANCE_THRESHOLD = 60000;
  /**
   * Elapsed milliseconds above which a query is reported to ag.performance at all; a 30000 ms
   * query passes this limit but not the 60000 ms one, so it is logged at DEBUG.
   */
  private static final int LOW_PERFORMANCE_THRESHOLD = 10000;

  private final DaoFactory factory;

  public HibernateDao(DaoFactory factory)
  {
    this.factory = factory;
  }

  /**
   * Begins the transaction on factory.currentSession(); the session argument is not read.
   */
  protected Transaction getTransaction(Session session)
  {
    return factory.currentSession().beginTransaction();
  }

  public void commitTransaction(Transaction transaction)
  {
    transaction.commit();
  }

  /**
   * Rolls back only a non-null, still-active transaction, so it can be called from any catch block
   * even after a commit has ended the transaction; a failing rollback is logged as fatal and
   * swallowed, so the caller sees the original error.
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
        Logger.getLogger("ag.database").fatal("Error rolling back transaction", ex);
      }
    }
  }

  protected void closeSession()
  {
    factory.closeSession();
  }

  /**
   * Positional parameters are bound in order from index 0; firstRow and numberOfRows use -1 to
   * mean no offset and no limit, e.g. (20, 10) returns at most ten rows starting at zero-based row
   * 20.
   */
  protected List executeHqlSelectQuery(String query,
                                       int firstRow,
                                       int numberOfRows,
                                       Object... parameters)
    throws DaoException
  {
    long startTime = System.currentTimeMillis();

    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);
    List list;
    try
    {
      Logger.getLogger("ag.database").debug("Executing HQL select query: '" + query + "'");

      Query q = session.createQuery(query);
      for (int i = 0; i < parameters.length; i++)
      {
        q.setParameter(i, parameters[i]);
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

      Logger.getLogger("ag.database").debug("Query executed in " + (endTime - startTime) + " ms and returned " + list.size() + " objects");

      if ((endTime - startTime) > LOW_PERFORMANCE_THRESHOLD)
      {
        Level level = (endTime - startTime > VERY_LOW_PERFORMANCE_THRESHOLD) ? Level.INFO : Level.DEBUG;

        Logger.getLogger("ag.performance").log(level, "Query '" + query + "' took " + (endTime - startTime) + " milliseconds and returned " + list.size() + " objects");
      }
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(Lsres.get().getString("daoSelectQueryErr") + ex.getMessage(), ex);
    }
    finally
    {
      // Runs on success and on failure alike, so every call closes the session before returning or
      // throwing.
      closeSession();
    }
    return list;
  }

  /**
   * Form without paging: passes -1 for both offset and limit.
   */
  public List executeHqlSelectQuery(String query, Object... parameters)
    throws DaoException
  {
    return executeHqlSelectQuery(query, -1, -1, parameters);
  }

  /**
   * Runs a detached criteria query against the current session, with the same transaction, timing
   * and error handling as the HQL select; a null maxResults skips the setMaxResults call.
   */
  public List executeCriteriaSelectQuery(DetachedCriteria crit, Integer maxResults)
    throws DaoException
  {
    long startTime = System.currentTimeMillis();

    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);
    List list;
    try
    {
      Logger.getLogger("ag.database").debug("Executing criteria selection query: '" + crit + "'");

      Criteria cr = crit.getExecutableCriteria(session);
      if (maxResults != null)
      {
        cr.setMaxResults(maxResults);
      }

      list = crit.getExecutableCriteria(session).list();

      commitTransaction(tx);

      long endTime = System.currentTimeMillis();

      Logger.getLogger("ag.database").debug("Query executed in " + (System.currentTimeMillis() - startTime) + " ms and returned " + list.size() + " objects");

      if ((endTime - startTime) > LOW_PERFORMANCE_THRESHOLD)
      {
        Level level = (endTime - startTime > VERY_LOW_PERFORMANCE_THRESHOLD) ? Level.INFO : Level.DEBUG;

        Logger.getLogger("ag.performance").log(level, "Query '" + crit + "' took " + (endTime - startTime) + " milliseconds and returned " + list.size() + " objects");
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

  /**
   * Returns the affected row count reported by executeUpdate; in cluster read-only failover it
   * returns 0 before the query is built, and the finally block still closes the session.
   */
  protected int executeHqlUpdateQuery(String query, Object... parameters)
    throws DaoException
  {
    long startTime = System.currentTimeMillis();

    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);
    int rows;
    try
    {
      if (Server.getConfig().isClusterReadOnlyFailover())
      {
        return 0;
      }

      Logger.getLogger("ag.database").debug("Executing HQL update query: '" + query + "'");

      Query q = session.createQuery(query);

      for (int i = 0; i < parameters.length; i++)
      {
        q.setParameter(i, parameters[i]);
      }

      rows = q.executeUpdate();

      commitTransaction(tx);

      long endTime = System.currentTimeMillis();

      Logger.getLogger("ag.database").debug("Query executed in " + (System.currentTimeMillis() - startTime) + " ms and affected " + rows + " rows");

      if ((endTime - startTime) > LOW_PERFORMANCE_THRESHOLD)
      {
        Level level = (endTime - startTime > VERY_LOW_PERFORMANCE_THRESHOLD) ? Level.INFO : Level.DEBUG;

        Logger.getLogger("ag.performance").log(level, "Query '" + query + "' took " + (endTime - startTime) + " milliseconds and affected " + rows + " rows");
      }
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
    return rows;
  }

  /**
   * Loads one entity by entity name and identifier through Session.get, which returns null when no
   * row matches, so a missing row gives null rather than an exception.
   */
  protected Object getObject(String table, Serializable id)
    throws DaoException
  {
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    Object res = null;

    try
    {
      Logger.getLogger("ag.database").debug("Getting object, id: " + id + ", table: " + table);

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
   * Same lookup, keyed by mapped class instead of entity name.
   */
  protected Object getObject(Class clazz, Serializable id)
    throws DaoException
  {
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    Object res = null;

    try
    {
      Logger.getLogger("ag.database").debug("Getting object, id: " + id + ", class: " + clazz.getName());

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

  protected void deleteObject(Object object)
    throws DaoException
  {
    deleteObject(null, object);
  }
  
  /**
   * A null table deletes by the object's own mapping, while a non-null value is passed to
   * Session.delete as the entity name; nothing is deleted in cluster read-only failover.
   */
  protected void deleteObject(String table, Object object)
    throws DaoException
  {
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    try
    {
      if (Server.getConfig().isClusterReadOnlyFailover())
      {
        return;
      }

      Logger.getLogger("ag.database").debug("Deleting object: " + object.toString());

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

  /**
   * Insert only: allowUpdate is false, so Session.save is used rather than saveOrUpdate.
   */
  public void save(Object obj)
    throws DaoException
  {
    saveOrUpdate(null, obj, false, false);
  }

  public void saveOrUpdate(Object obj)
    throws DaoException
  {
    saveOrUpdate(null, obj, true, false);
  }

  public void save(String table, Object obj)
    throws DaoException
  {
    saveOrUpdate(table, obj, false, false);
  }

  public void saveOrUpdate(String table, Object obj)
    throws DaoException
  {
    saveOrUpdate(table, obj, true, false);
  }
  
  /**
   * Shared write path for the four public overloads, all of which pass ignoreClusterRole false.
   * allowUpdate picks Session.saveOrUpdate over Session.save, and a non-null table names the
   * entity explicitly. Passing ignoreClusterRole true lets a subclass write even during cluster
   * read-only failover.
   */
  protected void saveOrUpdate(String table, Object obj, boolean allowUpdate, boolean ignoreClusterRole)
    throws DaoException
  {
    Session session = factory.currentSession();
    Transaction tx = getTransaction(session);

    try
    {
      if (Server.getConfig().isClusterReadOnlyFailover() && !ignoreClusterRole)
      {
        return;
      }

      Logger logger = Logger.getLogger("ag.database");

      // The guard avoids building the message, and so calling obj.toString(), when debug logging
      // is off.
      if (logger.isDebugEnabled())
      {
        logger.debug("Saving object '" + obj + "'");
      }

      if (table != null)
      {
        if (allowUpdate)
        {
          session.saveOrUpdate(table, obj);
        }
        else
        {
          session.save(table, obj);
        }
      }
      else
      {
        if (allowUpdate)
        {
          session.saveOrUpdate(obj);
        }
        else
        {
          session.save(obj);
        }
      }
      commitTransaction(tx);
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(Lsres.get().getString("daoSaveObjectErr") + ex.getMessage(), ex);
    }
    finally
    {
      closeSession();
    }
  }

  /**
   * Gives subclasses the factory passed to the constructor.
   */
  protected DaoFactory getFactory()
  {
    return factory;
  }
}
