package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * The storage of the server: the data access objects of events, context properties, binary data,
 * the cluster and raw queries, with statistics of the storage behind them.
 */
public interface DaoFactory
{
  void start() throws DaoException;
  
  void shutdown() throws DaoException;
  
  EventDao getEventDao();
  
  PropertyDao getPropertyDao();
  
  DataDao getDataDao();
  
  ClusterDao getClusterDao();
  
  GenericDao getGenericDao();
  
  DataTable getStatistics();
  
  DataTable getTableStatistics();
  
  DataTable getConnectionStatistics();
}
