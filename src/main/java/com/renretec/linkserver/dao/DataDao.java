/*
 * Loads, saves, deletes and lists Data blocks through the shared Hibernate helpers. Saving uses
 * the calling thread's session inside a transaction: existing blocks are merged, new ones get a
 * random id first, and the session is closed afterward whether or not the commit succeeds.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.linkserver.Lsres;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DataDao extends HibernateDao
{
  /**
   * Shared by all threads; each nextLong() call is synchronized on this object.
   */
  private static final Random ID_GENERATOR = new SecureRandom();
  
  public DataDao(DaoFactory factory)
  {
    super(factory);
  }
  
  public Data getData(long id) throws DaoException
  {
    try
    {
      return (Data)getObject(Data.class, new Long(id));
    }
    catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrGettingData") + ex.getMessage(), ex);
    }
  }
  
  public void saveOrUpdateData(Data data) throws DaoException
  {
    Session session = getFactory().currentSession();
    Transaction tx = getTransaction(session);
    
    try
    {
      Logger.getLogger("ag.database").debug("Saving/updating data block '" + data + "'");
      Data dataToSave = data;
      // A block that already has an id is merged, and the managed copy that merge returns is the
      // one saved.
      if (data.getId() != null)
      {
        dataToSave = (Data)session.merge(data);
      }
      else
      {
        // New ids are random 64-bit values, possibly negative; the id is set on the caller's
        // object, so it stays set even if the save then fails.
        synchronized (ID_GENERATOR)
        {
          data.setId(ID_GENERATOR.nextLong());
        }
      }
      
      session.saveOrUpdate(dataToSave);
      commitTransaction(tx);
    }
    catch (Exception ex)
    {
      rollbackTransaction(tx);
      throw new DaoException(MessageFormat.format(Lsres.get().getString("daoErrSavingData"), new Object[] { data }) + ex.getMessage(), ex);
    }
    finally
    {
      // Runs on every path, so the next call on this thread opens a new session.
      closeSession();
    }
  }
  
  public void deleteData(Data data) throws DaoException
  {
    deleteObject(data);
  }
  
  public List<Data> getAllData() throws DaoException
  {
    return executeHqlSelectQuery("from Data as data");
  }
}
