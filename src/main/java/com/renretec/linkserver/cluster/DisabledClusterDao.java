/*
 * Stands in for a cluster store when clustering is not available. Heartbeat and status updates do
 * nothing, the node list is empty, initialization reports success, and status and database queries
 * return null. Only setClusterDatabases can fail, and it does so when asked to store a non-empty
 * configuration.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.dao.ClusterDao;
import com.renretec.aggregate.common.dao.DaoException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class DisabledClusterDao implements ClusterDao {

    @Override
    public void startHeartbeat() throws DaoException {
    }

    @Override
    public void updateNoteStatus(ClusterNodeStatus status) throws DaoException {
    }

    @Override
    public List<ClusterNodeStatus> getNodeStatuses() throws DaoException {
        return Collections.emptyList();
    }

    @Override
    public void resetHeartbeat() throws DaoException {
    }

    @Override
    public boolean initializeCluster(String username, String password, boolean testConnection) throws SQLException {
        // Returns true whatever the credentials and testConnection flag, so callers go on as if
        // the cluster were set up.
        return true;
    }

    @Override
    public DataTable getStatus() throws ContextException {
        return null;
    }

    @Override
    public void testDatabaseClusterConnection(String username, String password) throws SQLException {
    }

    @Override
    public DataTable getClusterDatabases(String username, String password) throws ContextException {
        return null;
    }

    @Override
    public void setClusterDatabases(DataTable value, String username, String password, CallerController caller, boolean activate) throws ContextException {
        // An empty table is accepted silently, so clearing the configuration works; a single
        // record is enough to raise the localized "not supported" error.
        if (value.getRecordCount() > 0) {
            throw new ContextException(Lsres.get().getString("confErrDaoNotSupportsClustering"));
        }
    }
}
