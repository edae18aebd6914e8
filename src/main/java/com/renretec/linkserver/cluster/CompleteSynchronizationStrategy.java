package com.renretec.linkserver.cluster;

import com.renretec.linkserver.LinkServer;

import java.sql.SQLException;

import net.sf.hajdbc.SynchronizationContext;
import net.sf.hajdbc.sync.FullSynchronizationStrategy;

import org.apache.log4j.Logger;

/**
 * Performs complete synchronization from one database to another 
 */
public class CompleteSynchronizationStrategy extends FullSynchronizationStrategy {

  @Override
  public <D> void synchronize(SynchronizationContext<D> context) throws SQLException {
    // Role 2 is a failover node; only non-failover nodes copy data.
    if (LinkServer.getConfig().getClusterRole() == 2) {
      // Failover nodes skip synchronization
      return;
    }
    
    Logger.getLogger("ag.cluster").info("Performing full synchronization from database '" + context.getSourceDatabase().getId() + "' to '" + context.getTargetDatabase().getId() + "'");

    // Performing schema synchronizing before full synchronization
    SynchronizationHelper.synchronizeSchema(context);
    
    // Schema errors are logged inside the helper, so the copy still runs after a failed schema
    // update.
    super.synchronize(context);
  }
}
