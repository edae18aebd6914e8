/*
 * Base PropertyDao that stores data tables through a DataDao, leaving getDataTable to subclasses
 * and handing block writes and deletes to DaoHelper.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DataDao;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.aggregate.common.datatable.DataTable;

public abstract class AbstractPropertyDao implements PropertyDao {

  protected DataDao dataDao;
  
  public AbstractPropertyDao(DataDao dataDao){
    this.dataDao = dataDao;
  }

  @Override
  public void saveDataTable(EntityReference key, DataTable table) throws DaoException, ContextException {
    // Loads the currently stored table for the key first and passes it together with the new table
    // to saveAndDeleteBlocks.
    DaoHelper.saveAndDeleteBlocks(dataDao, getDataTable(key), table);
  }

  @Override
  public void removeDataTable(EntityReference key, DataTable value) throws DaoException, ContextException {
    // A supplied table is used as given, otherwise the stored one is loaded; nothing happens when
    // neither exists.
    DataTable table = (value != null) ? value : getDataTable(key);
    if (table != null)
      DaoHelper.removeDataBlocks(dataDao, table);
  }

  public DataDao getDataDao() {
    return dataDao;
  }

}
