/*
 * Maps property tables to rows of ag_properties whose identifier is a PropertyKey of context and
 * property name. Reads go through criteria queries and deletes through HQL. Moves and renames open
 * their own session transaction and replace each row by deleting it and saving a copy under the
 * new key. Data blocks referenced by a table are kept in step: saving compares against the stored
 * table, and removing deletes the blocks before the row.
 */
package com.renretec.linkserver.plugin.persistence.sql.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DataDao;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.aggregate.common.data.PersistentDataTable;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.dao.DaoHelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Keeps property tables in the ag_properties table, one row per context and property, holding the table's format and
 * records as encoded text. Binary data blocks of the tables go to the data DAO of the server's data access.
 */
public class HibernatePropertyDao extends HibernateGenericDao implements PropertyDao
{
  /**
   * Used both as the Hibernate entity name in queries and, through isManaged, as the table name.
   */
  public static final String DATABASE_TABLE_NAME = "ag_properties";
  
  public HibernatePropertyDao(HibernateDaoFactory factory)
  {
    super(factory);
  }
  
  private DataDao getDataDao()
  {
    return getFactory().getMasterDaoFactory().getDataDao();
  }
  
  /**
   * Matches both parts of the composite key, so at most one row is selected.
   */
  private DetachedCriteria byKey(String context, String property)
  {
    return DetachedCriteria.forEntityName(DATABASE_TABLE_NAME).add(Restrictions.eq("key.context", context)).add(Restrictions.eq("key.entity", property));
  }
  
  /**
   * Takes names and values in alternating pairs. For example, ("context", "a", "property", "p")
   * gives {context=a, property=p} in that order. An odd count throws
   * ArrayIndexOutOfBoundsException.
   */
  private static Map<String, Object> parameters(Object... namesAndValues)
  {
    Map<String, Object> res = new LinkedHashMap<String, Object>();
    for (int i = 0; i < namesAndValues.length; i += 2)
    {
      res.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return res;
  }
  
  /**
   * Null when nothing is stored under the key.
   */
  public DataTable getDataTable(EntityReference key) throws DaoException, ContextException
  {
    List r = executeCriteriaSelectQuery(byKey(key.getContext(), key.getEntity()), null);
    
    if (r.isEmpty())
    {
      Log.DATABASE.debug("Data table with key '" + key + "' not found in '" + DATABASE_TABLE_NAME + "'");
      return null;
    }
    
    // Only the first row is used; byKey matches on the whole key.
    return ((PersistentDataTable) r.get(0)).toDataTable();
  }
  
  /**
   * Saves the table's new data blocks and deletes those the stored table referred to and the new one does not, then
   * stores the table referring to its blocks by id.
   */
  public void saveDataTable(EntityReference key, DataTable table) throws DaoException, ContextException
  {
    // The stored table is read before the row is overwritten. After saveOrUpdate, the old block
    // references could no longer be compared.
    DaoHelper.saveAndDeleteBlocks(getDataDao(), getDataTable(key), table);
    
    saveOrUpdate(DATABASE_TABLE_NAME, Collections.singletonList(new PersistentDataTable(new PropertyKey(key), table)));
  }
  
  public void removeDataTable(EntityReference key, DataTable value) throws DaoException, ContextException
  {
    try
    {
      // A caller that already holds the table can pass it to save a query. With null, the stored
      // one is read.
      DataTable stored = value != null ? value : getDataTable(key);
      
      if (stored != null)
      {
        DaoHelper.removeDataBlocks(getDataDao(), stored);
      }
    }
    catch (Exception ex)
    {
      // A failure while removing blocks is only logged, and the row is still deleted below.
      Log.DATABASE.error("Error removing data blocks of '" + key + "'", ex);
    }
    
    executeHqlUpdateQuery("delete from " + DATABASE_TABLE_NAME + " where key.context = :context and key.entity = :property", parameters("context", key.getContext(), "property", key.getEntity()));
  }
  
  /**
   * Removes the tables of the context (not those of the contexts below it) and their data blocks.
   */
  public void deleteDataTables(String context) throws DaoException, ContextException
  {
    // Matching context by equality leaves out the rows of contexts below it.
    List<PersistentDataTable> tables = executeCriteriaSelectQuery(DetachedCriteria.forEntityName(DATABASE_TABLE_NAME).add(Restrictions.eq("key.context", context)), null);
    
    for (PersistentDataTable t : tables)
    {
      try
      {
        DataTable table = t.toDataTable();
        
        if (table != null)
        {
          DaoHelper.removeDataBlocks(getDataDao(), table);
        }
      }
      catch (Exception ex)
      {
        // As in removeDataTable, a block failure is logged and the rows are still deleted.
        Log.DATABASE.info("Error removing data blocks associated with data table", ex);
      }
    }
    
    executeHqlUpdateQuery("delete from " + DATABASE_TABLE_NAME + " where key.context = :context", parameters("context", context));
  }
  
  /**
   * Moves the tables of the context and of the contexts below it: "a.b" moved to "c" gives "c" and "c.x" for "a.b.x".
   */
  public void moveDataTables(String oldContext, String newContext) throws DaoException
  {
    // The trailing dot keeps sibling contexts out. With oldContext "a.b", the context "a.bc" does
    // not start with "a.b." and is not moved.
    String prefix = oldContext + ".";
    
    // '_' in the pattern matches any character, so the rows are filtered again below
    DetachedCriteria crit = DetachedCriteria.forEntityName(DATABASE_TABLE_NAME).add(Restrictions.or(Restrictions.eq("key.context", oldContext), Restrictions.like("key.context", prefix + "%")));
    
    List<PersistentDataTable> tables = executeCriteriaSelectQuery(crit, null);
    
    // The rows are selected before this transaction is opened. Every change below is part of it.
    Session session = getFactory().currentSession();
    Transaction tx = getTransaction(session);
    
    try
    {
      // In cluster read-only failover, the method returns with nothing changed. The finally block
      // still closes the session.
      if (Server.getConfig() != null && Server.getConfig().isClusterReadOnlyFailover())
      {
        return;
      }
      
      for (PersistentDataTable t : tables)
      {
        String context = t.getKey().getContext();
        
        if (!context.equals(oldContext) && !context.startsWith(prefix))
        {
          continue;
        }
        
        PersistentDataTable moved = new PersistentDataTable();
        // Only the old prefix is replaced. For "a.b.x" moved from "a.b" to "c", substring(3) is
        // ".x", giving "c.x". The property name is kept.
        moved.setKey(new PropertyKey(newContext + context.substring(oldContext.length()), t.getKey().getEntity()));
        moved.setFormat(t.getFormat());
        moved.setData(t.getData());
        
        // Flushing sends the delete to the database before the copy under the new key is saved.
        session.delete(DATABASE_TABLE_NAME, t);
        session.flush();
        session.saveOrUpdate(DATABASE_TABLE_NAME, moved);
      }
      
      // All rows move in one commit. Any failure rolls back every row of the move.
      commitTransaction(tx);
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
   * Does nothing when no table is stored under the old name. Otherwise the single row is replaced
   * by a copy keyed by the new name in the same context.
   */
  public void renameDataTables(String context, String oldName, String newName) throws DaoException
  {
    List<PersistentDataTable> tables = executeCriteriaSelectQuery(byKey(context, oldName), null);
    
    if (tables.isEmpty())
    {
      return;
    }
    
    Session session = getFactory().currentSession();
    Transaction tx = getTransaction(session);
    
    try
    {
      if (Server.getConfig() != null && Server.getConfig().isClusterReadOnlyFailover())
      {
        return;
      }
      
      PersistentDataTable t = tables.get(0);
      
      PersistentDataTable renamed = new PersistentDataTable();
      renamed.setKey(new PropertyKey(context, newName));
      renamed.setFormat(t.getFormat());
      renamed.setData(t.getData());
      
      session.delete(DATABASE_TABLE_NAME, t);
      session.flush();
      session.saveOrUpdate(DATABASE_TABLE_NAME, renamed);
      
      commitTransaction(tx);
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
  
  @Override
  public boolean isManaged(String table)
  {
    // The comparison ignores case, so "AG_PROPERTIES" is also reported as managed.
    return DATABASE_TABLE_NAME.equalsIgnoreCase(table);
  }
}
