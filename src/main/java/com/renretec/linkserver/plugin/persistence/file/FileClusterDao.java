/*
 * Answers the cluster DAO contract with no cluster behind it. No method keeps state or reads its
 * arguments: the void methods return at once and the others give a fixed result. Callers therefore
 * see no nodes, a cluster that never initializes, and null status tables.
 */
package com.renretec.linkserver.plugin.persistence.file;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.aggregate.common.dao.ClusterDao;
import com.renretec.aggregate.common.dao.DaoException;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class FileClusterDao implements ClusterDao {

    @Override
    public void updateNoteStatus(ClusterNodeStatus nodeStatus) throws DaoException {

    }

    @Override
    public List<ClusterNodeStatus> getNodeStatuses() throws DaoException {
        // A new list is made on each call, so a caller that adds to it changes nothing shared.
        return new LinkedList<>();
    }

    @Override
    public void resetHeartbeat() throws DaoException {

    }

    @Override
    public void startHeartbeat() throws DaoException {

    }

    @Override
    public void testDatabaseClusterConnection(String username, String password) throws SQLException {

    }

    @Override
    public boolean initializeCluster(String username, String password, boolean createTables) throws SQLException {
        // Returns false for any credentials and either createTables value, and no tables are made.
        return false;
    }

    @Override
    public DataTable getStatus() throws ContextException {
        // Callers must handle null here and in getClusterDatabases, since no table is built.
        return null;
    }

    @Override
    public DataTable getClusterDatabases(String username, String password) throws ContextException {
        return null;
    }

    @Override
    public void setClusterDatabases(DataTable databaseConfiguration, String clusterDatabaseUrl, String clusterDatabaseUser, CallerController caller, boolean createTables) throws ContextException {

    }
}
