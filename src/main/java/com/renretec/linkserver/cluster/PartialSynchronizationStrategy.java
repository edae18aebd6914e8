/*
 * Runs a differential HA-JDBC synchronization from the source to the target database, first
 * bringing the target's schema up to date through SynchronizationHelper; nodes configured with
 * cluster role 2 do nothing.
 */
package com.renretec.linkserver.cluster;

import com.renretec.linkserver.LinkServer;

import java.sql.SQLException;

import net.sf.hajdbc.SynchronizationContext;
import net.sf.hajdbc.sync.DifferentialSynchronizationStrategy;

import org.apache.log4j.Logger;

/**
 * Performs partial synchronization from one database to another
 */
public class PartialSynchronizationStrategy extends DifferentialSynchronizationStrategy {

  @Override
  public <D> void synchronize(SynchronizationContext<D> context) throws SQLException {
    if (LinkServer.getConfig().getClusterRole() == 2) {
      // Failover nodes skip synchronization
      return;
    }
    
    Logger.getLogger("ag.cluster").info("Performing partial synchronization from database '" + context.getSourceDatabase().getId() + "' to '" + context.getTargetDatabase().getId() + "'");
    
    // Performing schema synchronizing before partial synchronization
    SynchronizationHelper.synchronizeSchema(context);
    
    // Reached only after schema synchronization, whose failures are logged rather than thrown, so
    // row synchronization proceeds even then.
    super.synchronize(context);
  }
}
