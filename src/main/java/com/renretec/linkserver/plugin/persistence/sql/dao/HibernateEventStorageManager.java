/*
 * Bridges the generic event storage manager to Hibernate. Adding a storage builds its event
 * mapping with HibernateEventDao.createEventMapping and hands it to the DAO factory. Dropping a
 * storage removes its schema through SchemaHelper. Listing and saving the storages are passed
 * straight to the event DAO.
 */
package com.renretec.linkserver.plugin.persistence.sql.dao;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.dao.AbstractEventStorageManager;
import com.renretec.linkserver.plugin.persistence.sql.SchemaHelper;

import java.util.List;

import org.hibernate.mapping.PersistentClass;

/**
 * The event storages of the SQL database: each dedicated storage is a table with a mapping of its own, added (and its
 * table created or updated when asked) with the storage and dropped with it. The list of storages is kept through the
 * event DAO, with the properties of the server's data access.
 */
public class HibernateEventStorageManager extends AbstractEventStorageManager
{
  private final HibernateDaoFactory factory;
  private final HibernateEventDao eventDao;
  
  public HibernateEventStorageManager(HibernateDaoFactory factory, HibernateEventDao eventDao)
  {
    super(factory, null);
    this.factory = factory;
    this.eventDao = eventDao;
  }
  
  @Override
  public void createStorage(EventStorage storage, boolean create) throws DaoException
  {
    // The create flag goes unchanged to addMapping, which decides whether the table is created or
    // updated.
    factory.addMapping(HibernateEventDao.createEventMapping(factory.getConfiguration().createMappings(), storage), create);
  }
  
  @Override
  public void dropStorage(EventStorage storage) throws DaoException
  {
    // The mapping is looked up by the storage's table name. When none is registered, for example
    // for a storage not added since the start, an equivalent mapping is rebuilt from the storage
    // so that removeSchema still knows which table to remove.
    PersistentClass pc = factory.getConfiguration().createMappings().getClass(storage.getTable());
    
    SchemaHelper.removeSchema(factory.createDialect(), factory.getConnectionProvider(), factory.getConfiguration(), pc != null ? pc : HibernateEventDao.createEventMapping(factory.getConfiguration().createMappings(), storage));
  }
  
  @Override
  public DataTable fetchEventStoragesTable() throws DaoException, ContextException
  {
    return eventDao.fetchEventStoragesTable();
  }
  
  @Override
  public void saveEventStorages(List<EventStorage> eventStorages) throws DaoException, DataTableException, ContextException
  {
    eventDao.saveEventStorages(eventStorages);
  }
}
