/*
 * Extends HA-JDBC full synchronization so that a target database first gets its schema
 * synchronized, and then gets table data copied only for tables the Hibernate DAO factory manages.
 * Each whole-database run is bracketed by start and stop calls on DatabaseSynchronizationManager,
 * keyed by the target database id. The stop call sits in a finally block, so it runs even on early
 * return or error. Failures are passed to ClusterHelper.reportSynchronizationError, which logs
 * them and rethrows them as SQLException.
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
import net.sf.hajdbc.sync.FullSynchronizationStrategy;
import net.sf.hajdbc.sync.SynchronizationContext;

/**
 * Full synchronization strategy that also synchronizes database schema and
 * skips tables that are not managed by the server.
 */
public class CompleteSynchronizationStrategy extends FullSynchronizationStrategy
{
	/**
	 * This id matches the strategy name that ClusterHelper.configureAndActivateDatabase passes
	 * when activating a newly added database.
	 */
	public String getId()
	{
		return ClusterHelper.SYNC_STRATEGY_COMPLETE;
	}

	public <Z, D extends Database<Z>> void synchronize(SynchronizationContext<Z, D> context) throws SQLException
	{
		DatabaseSynchronizationManager.start(context.getTargetDatabase().getId(), new DatabaseSynchronizationManager.SynchronizationDetails(new Date()));

		try
		{
			// In the failover role nothing is copied, but the finally block still stops the
			// synchronization record started above.
			if (Server.getConfig().getClusterRole() == DefaultServerConfig.CLUSTER_ROLE_FAILOVER)
			{
				return;
			}

			Log.CLUSTER.info("Performing full synchronization from database '" + context.getSourceDatabase().getId() + "' to '" + context.getTargetDatabase().getId() + "'");

			SynchronizationHelper.synchronizeSchema(context);

			try
			{
				super.synchronize(context);
			}
			catch (Exception ex)
			{
				// Any exception, not only SQLException, is logged without a table name and
				// surfaces as SQLException.
				ClusterHelper.reportSynchronizationError(null, ex);
			}
		}
		finally
		{
			DatabaseSynchronizationManager.stop(context.getTargetDatabase().getId());
		}
	}

	public <Z, D extends Database<Z>> void synchronize(SynchronizationContext<Z, D> context, TableProperties table) throws SQLException
	{
		// Every table except the heartbeat table itself first bumps this node's counter row on the
		// target; updateClusterNodeCounter does nothing unless a cluster controller exists and the
		// role is not none, and it logs its own errors.
		if (!Util.equals(table.getName().getName(), ClusterHelper.DATABASE_TABLE_NAME))
		{
			ClusterHelper.updateClusterNodeCounter(context, context.getTargetDatabase());
		}

		try
		{
			HibernateDaoFactory df = (HibernateDaoFactory) Server.getDaoFactory().getSqlDaoFactory();

			// Tables unknown to the Hibernate DAO factory are skipped, with only a debug line
			// logged.
			if (df.isManaged(table.getName().getName()))
			{
				super.synchronize(context, table);
			}
			else
			{
				Log.CLUSTER.debug("Skipping synchronization of non-managed database table: " + table.getName().getName());
			}
		}
		catch (Exception ex)
		{
			ClusterHelper.reportSynchronizationError(table.getName().getName(), ex);
		}
	}
}
