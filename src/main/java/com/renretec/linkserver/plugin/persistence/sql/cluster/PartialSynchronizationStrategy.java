/*
 * Extends HA-JDBC's differential synchronization so a target database is marked as synchronizing,
 * has its schema updated through SynchronizationHelper, and then receives data from the base
 * class. The per-table override copies only tables that the Hibernate DAO factory manages.
 * Data-copy errors are reported through ClusterHelper instead of thrown, while schema errors still
 * propagate once the stop is recorded.
 */
package com.renretec.linkserver.plugin.persistence.sql.cluster;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.cluster.DatabaseSynchronizationManager;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;

import java.sql.SQLException;
import java.util.Date;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.TableProperties;
import net.sf.hajdbc.sync.DifferentialSynchronizationStrategy;
import net.sf.hajdbc.sync.SynchronizationContext;

public class PartialSynchronizationStrategy extends DifferentialSynchronizationStrategy {

  @Override
  public String getId() {
    return "partial";
  }

  @Override
  public <Z, D extends Database<Z>> void synchronize(SynchronizationContext<Z, D> context) throws SQLException {

    // Recording the start before the role check gives the finally block's stop a matching start,
    // even when a failover node returns early.
    DatabaseSynchronizationManager.start(context.getTargetDatabase().getId(),
            new DatabaseSynchronizationManager.SynchronizationDetails(new Date()));

    try {
      // Failover nodes skip both schema and data synchronization.
      if (Server.getConfig().getClusterRole() == DefaultServerConfig.CLUSTER_ROLE_FAILOVER) {
        return;
      }

      Log.CLUSTER.info("Performing partial synchronization from database '" + context.getSourceDatabase().getId() + "' to '"
          + context.getTargetDatabase().getId() + "'");
      // The Throwable only captures the caller's stack trace for debugging; nothing has failed.
      Log.CLUSTER.debug("Partial database synchronization started from", new Throwable());

      SynchronizationHelper.synchronizeSchema(context);

      Log.CLUSTER.debug("Starting partial data synchronization");
      try {
        super.synchronize(context);
      } catch (Exception ex) {
        // Null marks an error that is not tied to one table, and swallowing it lets the stop run
        // without an exception reaching the caller.
        ClusterHelper.reportSynchronizationError(null, ex);
      }
    } finally {
      DatabaseSynchronizationManager.stop(context.getTargetDatabase().getId());
    }
  }

  @Override
  public <Z, D extends Database<Z>> void synchronize(SynchronizationContext<Z, D> context, TableProperties table) throws SQLException {
    Log.CLUSTER.debug("Starting partial data synchronization for table '" + table.getName() + "'");
    // Every table except ag_heartbeat updates the target's node counter, including tables that are
    // later skipped as unmanaged.
    if (!Util.equals(table.getName().getName(), "ag_heartbeat")){
      ClusterHelper.updateClusterNodeCounter(context, context.getTargetDatabase());
    }
    try {
      HibernateDaoFactory df = (HibernateDaoFactory) Server.getDaoFactory().getSqlDaoFactory();
      if (df.isManaged(table.getName().getName())){
        super.synchronize(context, table);
      } else {
        Log.CLUSTER.debug("Skipping synchronization of non-managed database table: " + table.getName().getName());
      }
    } catch (Exception ex) {
      // The error is swallowed after it is reported, so one table's failure does not escape this
      // call.
      ClusterHelper.reportSynchronizationError(table.getName().getName(), ex);
    }
  }
}
