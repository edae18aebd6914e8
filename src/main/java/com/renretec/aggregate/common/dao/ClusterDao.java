package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerConfig;

import java.sql.SQLException;
import java.util.List;

/**
 * Shares the state of the nodes of a server cluster and manages its databases.
 */
public interface ClusterDao
{
  boolean initializeCluster(String username, String password, boolean testConnection) throws SQLException;
  
  void startHeartbeat() throws DaoException;
  
  void resetHeartbeat() throws DaoException;
  
  void updateNoteStatus(ClusterNodeStatus status) throws DaoException;
  
  List<ClusterNodeStatus> getNodeStatuses() throws DaoException;
  
  DataTable getStatus() throws ContextException;
  
  void testDatabaseClusterConnection(String username, String password) throws SQLException;
  
  /**
   * Tests the connection to the cluster databases with the credentials of the configuration.
   */
  default void testClusterConnection(ServerConfig config) throws SQLException
  {
    testDatabaseClusterConnection(config.getDatabaseUsername(), config.getDatabasePassword());
  }
  
  DataTable getClusterDatabases(String username, String password) throws ContextException;
  
  void setClusterDatabases(DataTable value, String username, String password, CallerController caller, boolean activate) throws ContextException;
}
