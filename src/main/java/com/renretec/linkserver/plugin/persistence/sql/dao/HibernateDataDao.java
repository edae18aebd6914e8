/*
 * Stores Data objects in the ag_data table through the factory's per-thread session, with reads,
 * deletes and queries handed to the generic DAO base class. New objects get a random id before
 * saving, while objects that already have an id are merged into the session first.
 */
package com.renretec.linkserver.plugin.persistence.sql.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Data;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DataDao;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.List;
import java.util.Random;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class HibernateDataDao extends HibernateGenericDao implements DataDao
{
    public static final String DATABASE_TABLE_NAME = "ag_data";

    /**
     * One shared SecureRandom for all instances; id assignment synchronizes on it.
     */
    private static final Random ID_GENERATOR = new SecureRandom();
    
    public HibernateDataDao(HibernateDaoFactory factory)
    {
        super(factory);
    }

    public Data getData(long id) throws DaoException
    {
        try
        {
            return (Data) getObject(Data.class, new Long(id));
        }
        catch (final Exception ex)
        {
            throw new DaoException(Lsres.get().getString("daoErrGettingData") + ex.getMessage(), ex);
        }
    }
    
    @Override
    public void saveOrUpdateData(final Data data) throws DaoException
    {
        Session session = getFactory().currentSession();
        // The transaction comes from the base class helpers and is committed or rolled back below.
        Transaction tx = getTransaction(session);

        try
        {
            Log.DATABASE.debug("Saving/updating data block '" + data + "'");
            Data dataToSave = data;

            if (data.getId() != null)
            {
                // Merge returns the session's managed copy, which is the object saved; the
                // caller's object stays detached.
                dataToSave = (Data) session.merge(data);
            }
            else
            {
                synchronized (ID_GENERATOR)
                {
                    // Ids are random longs drawn from the whole range, negative values included,
                    // not a sequence.
                    data.setId(ID_GENERATOR.nextLong());
                }
            }

            session.saveOrUpdate(dataToSave);
            commitTransaction(tx);
        }
        catch (final Exception ex)
        {
            rollbackTransaction(tx);
            throw new DaoException(
                    MessageFormat.format(Lsres.get().getString("daoErrSavingData"), data) + ex.getMessage(), ex);
        }
        finally
        {
            // Runs on success and failure alike, so each save leaves the thread without an open
            // session.
            closeSession();
        }
    }

    @Override
    public void deleteData(final Data data) throws DaoException
    {
        deleteObject(data);
    }

    public List<Data> getAllData() throws DaoException
    {
        return executeHqlSelectQuery("from Data as data");
    }

    @Override
    public boolean isManaged(final String table)
    {
        // Case-insensitive, so AG_DATA also matches.
        return DATABASE_TABLE_NAME.equalsIgnoreCase(table);
    }

}
