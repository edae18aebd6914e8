/*
 * Cluster DAO that hands heartbeat and node-status work to a ClusterGroup built from the server
 * config. The database-cluster operations do nothing real: initialization reports success, status
 * and database lists come back null, and setting databases accepts only an empty table.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.dao.ClusterDao;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.linkserver.Lsres;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class JgroupsClusterDao implements ClusterDao {
    
    private final ClusterGroup clusterGroup;
    
    public JgroupsClusterDao(ServerConfig config) {
        this.clusterGroup = new ClusterGroup(config);
    }

    @Override
    public void startHeartbeat() throws DaoException {
        this.clusterGroup.start();
    }

    /**
     * Stamps the current time as the last heartbeat before passing the status to the group, so the
     * caller's status object is changed too.
     */
    @Override
    public void updateNoteStatus(final ClusterNodeStatus status) throws DaoException {
        status.setLastHeartBeatTime(new Date());
        this.clusterGroup.updateNodeStatus(status);
    }

    @Override
    public List<ClusterNodeStatus> getNodeStatuses() throws DaoException {
        return this.clusterGroup.getNodeStatuses();
    }

    @Override
    public void resetHeartbeat() throws DaoException {
        this.clusterGroup.resetHeartbeat();
    }

    /**
     * Returns true without using the credentials and without testing any connection.
     */
    @Override
    public boolean initializeCluster(String username, String password, boolean testConnection) throws SQLException {
        return true;
    }

    @Override
    public DataTable getStatus() throws ContextException {
        return null;
    }

    public void testDatabaseClusterConnection(String username, String password) throws SQLException {
        
    }

    @Override
    public DataTable getClusterDatabases(String username, String password) throws ContextException {
        return null;
    }

    @Override
    public void setClusterDatabases(DataTable value, String username, String password, CallerController caller, boolean activate) throws ContextException {
        // An empty table is accepted and ignored. A table with one or more records raises a
        // localized error.
        if (value.getRecordCount() > 0) {
            throw new ContextException(Lsres.get().getString("confErrDaoNotSupportsClustering"));
        }
    }

    
}
