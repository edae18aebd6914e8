package com.renretec.linkserver.plugin.persistence.sql.cluster;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.cluster.ClusterController;
import com.renretec.linkserver.config.ConfigContext;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.event.EventHelper;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.UnmarshalException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMX;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.DatabaseCluster;
import net.sf.hajdbc.DatabaseClusterListener;
import net.sf.hajdbc.SynchronizationListener;
import net.sf.hajdbc.dialect.StandardDialect;
import net.sf.hajdbc.dialect.db2.DB2Dialect;
import net.sf.hajdbc.dialect.derby.DerbyDialect;
import net.sf.hajdbc.dialect.firebird.FirebirdDialect;
import net.sf.hajdbc.dialect.h2.H2Dialect;
import net.sf.hajdbc.dialect.hsqldb.HSQLDBDialect;
import net.sf.hajdbc.dialect.ingres.IngresDialect;
import net.sf.hajdbc.dialect.maxdb.MaxDBDialect;
import net.sf.hajdbc.dialect.mckoi.MckoiDialect;
import net.sf.hajdbc.dialect.mysql.MySQLDialect;
import net.sf.hajdbc.dialect.oracle.OracleDialect;
import net.sf.hajdbc.dialect.postgresql.PostgreSQLDialect;
import net.sf.hajdbc.dialect.sybase.SybaseDialect;
import net.sf.hajdbc.state.DatabaseEvent;
import net.sf.hajdbc.sync.SynchronizationContext;
import net.sf.hajdbc.util.Resources;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.xml.sax.SAXParseException;

public class ClusterHelper
{
	/**
	 * Database property that defines clustered database password.
	 */
	public static final String ATTRIBUTE_PASSWORD = "password";

	/**
	 * Database property that defines clustered database login.
	 */
	public static final String ATTRIBUTE_USER = "user";

	/**
	 * Indicates whether cluster database <code>location</code> attribute is
	 * pointing to a local database.
	 */
	public static final String ATTRIBUTE_LOCAL = "local";

	/**
	 * Database property that defines cluster database weight during balancing
	 * procedure.
	 */
	public static final String ATTRIBUTE_WEIGHT = "weight";

	/**
	 * Database property that defines clustered database location.
	 */
	public static final String ATTRIBUTE_LOCATION = "location";

	/**
	 * JMX method 'isAlive' name.
	 */
	public static final String METHOD_IS_ALIVE = "isAlive";

	/**
	 * JMX method 'add' name.
	 */
	public static final String METHOD_ADD = "add";

	/**
	 * JMX method 'remove' name.
	 */
	public static final String METHOD_REMOVE = "remove";

	/**
	 * JMX method 'deactivate' name.
	 */
	public static final String METHOD_DEACTIVATE = "deactivate";

	/**
	 * JMX method 'activate' name.
	 */
	public static final String METHOD_ACTIVATE = "activate";

	/**
	 * JMX method 'setProperty' name.
	 */
	public static final String METHOD_SET_PROPERTY = "setProperty";

	/**
	 * JMX method 'getProperties' name.
	 */
	public static final String METHOD_GET_PROPERTIES = "getProperties";

	/**
	 * JMX attribute 'jdbcUrl' name.
	 */
	public static final String PROPERTY_JDBC_URL = "jdbcUrl";

	/**
	 * Cluster database synchronization strategy used when activating a newly
	 * added database.
	 */
	public static final String SYNC_STRATEGY_COMPLETE = "complete";

	/**
	 * Cluster database synchronization strategy used when activating an
	 * already known database.
	 */
	public static final String SYNC_STRATEGY_PARTIAL = "partial";

	/**
	 * Standard SQL dialect that is used when no specific dialect matches.
	 */
	public static final String STANDARD_DIALECT = "standard";

	/**
	 * Cluster permanent Id.
	 */
	public static final String CLUSTER_ID = "1";

	/**
	 * Cluster configuration file name within server home directory.
	 */
	public static final String CLUSTER_CONFIG_FILE_NAME = "database.cluster.xml";

	/**
	 * JNDI name of the cluster database datasource.
	 */
	public static final String HA_JDBC_DATASOURCE_JNDI_NAME = "aggregate:cluster/" + CLUSTER_ID;

	/*
	 * Cluster related constants.
	 */
	/**
	 * Cluster node id database table.
	 */
	public static final String DATABASE_TABLE_NAME = "ag_heartbeat";

	/**
	 * The heartbeat counter is bumped in place on the row of the given node id; a node id with no
	 * row updates nothing and raises no error.
	 */
	public static final String CLUSTER_NODE_COUNTER_UPDATE_QUERY = "update " + DATABASE_TABLE_NAME + " set ag_counter = ag_counter + 1 where ag_id = ?" ;

	/**
	 * Activates and configures cluster databases.
	 * 
	 * @param config
	 *            server configuration
	 * @param runtimeConfig
	 *            server runtime configuration
	 * @param testConnection
	 *            indicates whether exception should be thrown if remote
	 *            connection cannot be established
	 * @return <code>false</code> if cluster is already initialized
	 * @throws java.sql.SQLException
	 *             in case of an error
	 */
	public synchronized static boolean initializeDatabaseCluster(ServerConfig config, ServerRuntimeConfig runtimeConfig, boolean testConnection) throws SQLException
	{
		/*
		 * Cluster is initialized only once.
		 */
		if (Server.getDatabaseClusterConfigurationManager() != null)
		{
			// The configuration manager being set is taken as proof of initialization, so later
			// calls make no connection test and register no second set of listeners.
			return false;
		}

		try
		{
			// The connection test runs before the listeners are registered, so a failed test
			// leaves no listener registered.
			Server.getDaoFactory().getClusterDao().testClusterConnection(config);

			registerClusterListeners();
		}
		catch (Exception ex)
		{
			// With testConnection false, most failures are only logged and the method still
			// returns true, so a true result does not mean the cluster is reachable.
			if (testConnection)
			{
				throw new SQLException(ex.getMessage(), ex);
			}
			else
			{
				/*
				 * If unmarshalling exception occurs, we should abort server
				 * startup to provide user with a proper feedback.
				 */
				if (ExceptionUtils.indexOfType(ex, UnmarshalException.class) != -1 || ExceptionUtils.indexOfType(ex, SAXParseException.class) != -1)
				{
					// Unmarshal and XML parse errors are searched for anywhere in the cause chain
					// and always rethrown, even when connection testing is off.
					throw new SQLException(ex.getMessage(), ex);
				}
				else
				{
					Log.DATABASE.warn(ex.getMessage(), ex);
				}
			}
		}
		return true;
	}

	private static void registerClusterListeners() throws MalformedObjectNameException
	{
		DatabaseCluster cluster = getCluster();

		try
		{
			cluster.addListener(new DatabaseClusterListener()
			{
				@Override
				public void deactivated(final DatabaseEvent event)
				{
					// Logging and event firing run on a fresh thread so the cluster's deactivation
					// callback is never blocked by event handling; the log and event may therefore
					// appear after the call returns.
					new Thread("ClusterDatabaseDeacivationLogger")
					{
						@Override
						public void run()
						{
							// The deactivation is logged at error level, while the event is fired
							// with level 4; activation uses info and level 2.
							Log.CLUSTER.error(Lsres.get().getString("clusterDatabaseDeactivated") + event.getSource());
							EventHelper.fireInfoEvent("administration", EventLevel.ERROR, Lsres.get().getString("clusterDatabaseDeactivated") + event.getSource());
						}
					}.start();
				}

				@Override
				public void activated(final DatabaseEvent event)
				{
					new Thread("ClusterDatabaseAcivationLogger")
					{
						@Override
						public void run()
						{
							Log.CLUSTER.info(Lsres.get().getString("clusterDatabaseActivated") + event.getSource());
							EventHelper.fireInfoEvent("administration", EventLevel.INFO, Lsres.get().getString("clusterDatabaseActivated") + event.getSource());
						}
					}.start();
				}
			});

			cluster.addSynchronizationListener(new SynchronizationListener()
			{

				@Override
				public void beforeSynchronization(DatabaseEvent event)
				{
					try
					{
						ClusterController cc = Server.getClusterController();

						if (cc != null)
						{
							// The flag is set before and cleared after each synchronization; with
							// no cluster controller both calls do nothing.
							cc.setSynchronizingDatabase(true);
						}
					}
					catch (DaoException ex)
					{
						// DaoException is not allowed through the listener signature, so it is
						// wrapped unchecked and reaches the synchronizing cluster code.
						throw new IllegalStateException(ex.getMessage(), ex);
					}
				}

				@Override
				public void afterSynchronization(DatabaseEvent event)
				{
					try
					{
						ClusterController cc = Server.getClusterController();

						if (cc != null)
						{
							cc.setSynchronizingDatabase(false);
						}
					}
					catch (DaoException ex)
					{
						throw new IllegalStateException(ex.getMessage(), ex);
					}
				}
			});
		}
		catch (UndeclaredThrowableException ex)
		{
			// The MBean proxy reports a missing cluster MBean as an undeclared
			// InstanceNotFoundException; that case is ignored and any other cause is rethrown.
			if (ex.getUndeclaredThrowable() instanceof InstanceNotFoundException)
			{
				/*
				 * Cluster MBean is not registered, so there is nothing to
				 * listen to.
				 */
			}
			else
			{
				throw ex;
			}
		}
	}

	/**
	 * Returns database cluster dialect identifier from standard Hibernate
	 * dialect identifier.
	 * 
	 * @param hibernateDialect
	 *            database dialect identifier specific to Hibernate database
	 *            persistence engine
	 * @return database cluster dialect identifier
	 */
	public static String getClusterDialect(String hibernateDialect)
	{
		String dialect = getClusterDialects().get(hibernateDialect);

		// Unknown or null Hibernate dialect names fall back to the standard dialect, never to
		// null.
		return ((dialect != null) ? dialect : ClusterHelper.STANDARD_DIALECT);
	}

	/**
	 * Returns HA-JDBC configuration file path.
	 * 
	 * @param runtimeConfig
	 *            server runtime configuration
	 * @return HA-JDBC configuration file path
	 */
	public static String getHaJdbcConfigFilePath(ServerRuntimeConfig runtimeConfig)
	{
		// The home directory is joined by plain concatenation, so it must already end with a
		// separator.
		return runtimeConfig.getHomeDirectory() + CLUSTER_CONFIG_FILE_NAME;
	}

	/**
	 * Returns cluster MBean name.
	 * 
	 * @return cluster MBean name
	 */
	public static ObjectName getClusterObjectName() throws MalformedObjectNameException
	{

		return ObjectName.getInstance("net.sf.hajdbc:type=DatabaseCluster,cluster=" + CLUSTER_ID);
	}

	/**
	 * Returns database MBean name.
	 * 
	 * @param databaseId
	 *            database id
	 * @return database MBean name
	 */
	public static ObjectName getDatabaseObjectName(String databaseId) throws MalformedObjectNameException
	{
		return ObjectName.getInstance("net.sf.hajdbc:type=Database,cluster=" + CLUSTER_ID + ",database=" + databaseId);
	}

	/**
	 * Returns database cluster MBean.
	 * 
	 * @return database cluster MBean
	 */
	public static DatabaseCluster getCluster() throws MalformedObjectNameException
	{
		// The proxy is created without checking that the MBean exists; a missing MBean shows up
		// only when a proxy method is called.
		return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), getClusterObjectName(), DatabaseCluster.class);
	}

	/**
	 * Returns cluster database MBean.
	 * 
	 * @return cluster database MBean
	 */
	public static Database getDatabase(String databaseId) throws MalformedObjectNameException
	{
		return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), getDatabaseObjectName(databaseId), Database.class);
	}

	/**
	 * Tells whether the given database is enabled in cluster.
	 * 
	 * @param clusterName
	 *            cluster MBean name
	 * @param databaseId
	 *            database id
	 * @return <code>true</code> if the given database is enabled in cluster;
	 *         <code>false otherwise</code>
	 */
	public static Boolean isDatabaseAlive(ObjectName clusterName, String databaseId) throws ReflectionException, InstanceNotFoundException, MBeanException
	{
		// A null or unconvertible reply is read as false.
		return Util.convertToBoolean(ManagementFactory.getPlatformMBeanServer().invoke(clusterName, METHOD_IS_ALIVE, new Object[] { databaseId }, new String[] { String.class.getName() }), false, false);
	}

	/**
	 * Returns inactive databases.
	 * 
	 * @param clusterName
	 *            cluster MBean name
	 * @return inactive databases
	 */
	@SuppressWarnings ("unchecked")
	public static Set<String> getInactiveDatabases(ObjectName clusterName) throws AttributeNotFoundException, MBeanException, InstanceNotFoundException, ReflectionException
	{
		return (Set<String>) ManagementFactory.getPlatformMBeanServer().getAttribute(clusterName, "inactiveDatabases");
	}

	/**
	 * Returns active databases.
	 * 
	 * @param clusterName
	 *            cluster MBean name
	 * @return active databases
	 */
	@SuppressWarnings ("unchecked")
	public static Set<String> getActiveDatabases(ObjectName clusterName) throws AttributeNotFoundException, MBeanException, InstanceNotFoundException, ReflectionException
	{
		return (Set<String>) ManagementFactory.getPlatformMBeanServer().getAttribute(clusterName, "activeDatabases");
	}

	/**
	 * Returns cluster databases data.
	 * 
	 * @param config
	 *            server configuration
	 * @return cluster databases data table
	 * @throws ContextException
	 *             in case of an error during cluster initialization
	 */
	public static DataTable getClusterDatabases(ServerConfig config) throws ContextException
	{
		DataTable res = new DataTable(ConfigContext.VFT_DATABASE_CLUSTER_DATABASES);

		try
		{
			// Initialization is attempted with connection testing off, so an unreachable cluster
			// still yields a list when its MBean is registered.
			initializeDatabaseCluster(config, Server.getRuntimeConfig(), false);

			ObjectName clusterName = getClusterObjectName();
			DatabaseCluster cluster = getCluster();

			Set<String> activeDatabases = getActiveDatabases(clusterName);

			// Active databases are listed first, then inactive ones; the table does not mark which
			// is which.
			for (String databaseId : activeDatabases)
			{
				res.addRecord(getDatabaseRecord(cluster, databaseId));
			}

			Set<String> inactiveDatabases = getInactiveDatabases(clusterName);

			for (String databaseId : inactiveDatabases)
			{
				res.addRecord(getDatabaseRecord(cluster, databaseId));
			}
		}
		catch (InstanceNotFoundException ex)
		{
			/*
			 * Cluster MBean is not registered: no cluster databases to list.
			 */
		}
		catch (Exception ex)
		{
			throw new ContextException(ex.getMessage(), ex);
		}

		return res;
	}

	@SuppressWarnings ({ "unchecked" })
	private static DataRecord getDatabaseRecord(DatabaseCluster cluster, String databaseId) throws ReflectionException, InstanceNotFoundException, MBeanException, MalformedObjectNameException
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Database db = cluster.getDatabase(databaseId);

		// The JDBC URL is read from the database properties rather than the location, because the
		// location always holds the pool class name.
		Map<String, String> properties = (Map<String, String>) server.invoke(getDatabaseObjectName(databaseId), "getProperties", new Object[] {}, new String[] {});
		String jdbcUrl = properties.get(PROPERTY_JDBC_URL);

		DataRecord rec = new DataRecord(ConfigContext.VFT_DATABASE_CLUSTER_DATABASES);

		// Field order must match the VFT_DATABASE_CLUSTER_DATABASES format: id, URL, weight,
		// local.
		rec.addString(databaseId);
		rec.addString(jdbcUrl);
		rec.addInt(db.getWeight());
		rec.addBoolean(db.isLocal());

		return rec;
	}

	public static void setClusterDatabases(ServerConfig config, DataTable value, String username, String password, CallerController caller, boolean activate) throws ContextException
	{
		try
		{
			// An empty table is refused only when clustering is enabled; otherwise it removes
			// every database.
			if (config.isDatabaseCluster() && value.getRecordCount() < 1)
			{
				throw new ContextException(Lsres.get().getString("confClusterNoDatabases"));
			}

			MBeanServer server = ManagementFactory.getPlatformMBeanServer();

			ObjectName clusterName = getClusterObjectName();

			List<String> databases = new LinkedList<String>();

			// Both sets are read once before any change, so decisions below use the state from
			// before this call.
			Set<String> activeDatabases = getActiveDatabases(clusterName);
			Set<String> inactiveDatabases = getInactiveDatabases(clusterName);

			databases.addAll(activeDatabases);
			databases.addAll(inactiveDatabases);

			/* Remove deleted databases. */
			for (String id : databases)
			{
				// Any existing database whose id is absent from the new table is deactivated if
				// active and then removed.
				if (value.select("id", id) == null)
				{
					if (activeDatabases.contains(id))
					{
						caller.sendFeedback(EventLevel.INFO, Lsres.get().getString("clusterDeactivatingDatabase") + id);

						server.invoke(clusterName, METHOD_DEACTIVATE, new Object[] { id }, new String[] { String.class.getName() });
					}

					server.invoke(clusterName, METHOD_REMOVE, new Object[] { id }, new String[] { String.class.getName() });
				}
			}

			for (DataRecord rec : value)
			{
				String id = rec.getString("id");
				String url = rec.getString("url");
				int weight = rec.getInt("weight");
				boolean local = rec.getBoolean("local");

				if (activeDatabases.contains(id))
				{
					DatabaseCluster cluster = getCluster();
					Database db = cluster.getDatabase(id);

					@SuppressWarnings ("unchecked")
					Map<String, String> properties = (Map<String, String>) server.invoke(getDatabaseObjectName(id), METHOD_GET_PROPERTIES, new Object[] {}, new String[] {});

					// An active database whose URL, weight and local flag all match is left
					// running untouched; any difference deactivates it and reconfigures it.
					if (url.equals(properties.get(PROPERTY_JDBC_URL)) && (weight == db.getWeight()) && (local == db.isLocal()))
					{
						continue;
					}

					caller.sendFeedback(EventLevel.INFO, Lsres.get().getString("clusterDeactivatingDatabase") + id);

					server.invoke(clusterName, METHOD_DEACTIVATE, new Object[] { id }, new String[] { String.class.getName() });

					configureAndActivateDatabase(id, url, username, password, weight, local, false, caller, activate);
				}
				else if (inactiveDatabases.contains(id))
				{
					// Known but inactive databases are reconfigured and use partial
					// synchronization on activation.
					configureAndActivateDatabase(id, url, username, password, weight, local, false, caller, activate);
				}
				else
				{
					// Ids unknown to the cluster are added first so the database MBean exists
					// before its attributes are set, and then get complete synchronization.
					server.invoke(clusterName, METHOD_ADD, new Object[] { id }, new String[] { String.class.getName() });
					configureAndActivateDatabase(id, url, username, password, weight, local, true, caller, activate);
				}
			}
		}
		catch (ReflectionException ex)
		{
			// MBean server invocation failures are unwrapped down to the underlying exception so
			// its message reaches the caller instead of the reflection wrapper.
			if (ex.getTargetException() != null)
			{
				if (ex.getTargetException() instanceof InvocationTargetException)
				{
					InvocationTargetException iex = (InvocationTargetException) ex.getTargetException();

					throw new ContextException(iex.getTargetException().getMessage(), iex.getTargetException());
				}
				else
				{
					throw new ContextException(ex.getTargetException().getMessage(), ex.getTargetException());
				}
			}
			else
			{
				throw new ContextException(ex.getMessage(), ex);
			}
		}
		catch (Exception ex)
		{
			throw new ContextException(ex.getMessage(), ex);
		}
	}

	/**
	 * Configures database using JMX interface in order to appear in cluster
	 * configuration file. If {@code activate} is set to {@code false} cluster
	 * database configuration is set up but not activated.
	 * 
	 * @param id
	 *            database id
	 * @param url
	 *            JDBC URL
	 * @param weight
	 *            database weight
	 * @param local
	 *            indicates whether database is located on the same machine as
	 *            server
	 * @param newDb
	 *            indicates whether database is newly added, which selects
	 *            complete synchronization instead of partial one
	 * @param caller
	 *            caller callback controller
	 * @param activate
	 *            indicates whether database should be activated
	 * @throws ContextException
	 *             in case of an error
	 * @throws InstanceNotFoundException
	 *             in case of an error
	 * @throws ReflectionException
	 *             in case of an error
	 * @throws MBeanException
	 *             in case of an error
	 * @throws InvalidAttributeValueException
	 *             in case of an error
	 * @throws AttributeNotFoundException
	 *             in case of an error
	 */
	public static void configureAndActivateDatabase(String id, String url, String username, String password, int weight, boolean local, boolean newDb, CallerController caller, boolean activate) throws ContextException, InstanceNotFoundException, ReflectionException, MBeanException, InvalidAttributeValueException, AttributeNotFoundException, MalformedObjectNameException
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName clusterName = getClusterObjectName();

		ObjectName databaseName = getDatabaseObjectName(id);

		// The location is always the pool class, not the URL; the URL travels as the jdbcUrl
		// property set below.
		server.setAttribute(databaseName, new Attribute(ATTRIBUTE_LOCATION, ComboPooledDataSource.class.getName()));
		server.setAttribute(databaseName, new Attribute(ATTRIBUTE_WEIGHT, weight));
		server.setAttribute(databaseName, new Attribute(ATTRIBUTE_LOCAL, local));
		server.setAttribute(databaseName, new Attribute(ATTRIBUTE_USER, username));
		server.setAttribute(databaseName, new Attribute(ATTRIBUTE_PASSWORD, password));

		server.invoke(databaseName, METHOD_SET_PROPERTY, new Object[] { ClusterHelper.PROPERTY_JDBC_URL, url }, new String[] { String.class.getName(), String.class.getName() });

		// The configuration is saved before activation, so settings persist even when activation
		// is skipped or fails.
		Server.getDatabaseClusterConfigurationManager().saveConfiguration();

		// This feedback is sent even when activate is false and nothing is activated.
		caller.sendFeedback(EventLevel.INFO, Lsres.get().getString("clusterActivatingDatabase") + id);

		if (activate)
		{
			server.invoke(clusterName, METHOD_ACTIVATE, new Object[] { id, newDb ? SYNC_STRATEGY_COMPLETE : SYNC_STRATEGY_PARTIAL }, new String[] { String.class.getName(), String.class.getName() });
		}
	}

	/**
	 * Updates cluster node counter on target database.
	 * 
	 * @param <Z>
	 *            type of context
	 * @param <D>
	 *            target database type
	 * @param context
	 *            synchronization context
	 * @param database
	 *            target database
	 */
	public static <Z, D extends Database<Z>> void updateClusterNodeCounter(SynchronizationContext<Z, D> context, D database)
	{
		// Nothing is updated unless a cluster controller exists and the configured cluster role is
		// not 0.
		if (Server.getClusterController() != null && Server.getConfig().getClusterRole() != DefaultServerConfig.CLUSTER_ROLE_NONE)
		{
			try
			{
				Connection sourceConnection = context.getConnection(database);
				PreparedStatement st = sourceConnection.prepareStatement(CLUSTER_NODE_COUNTER_UPDATE_QUERY);
				st.setString(1, Server.getClusterController().getNodeId());
				st.executeUpdate();
				// The statement is closed only on success; the connection is left open.
				Resources.close(st);
			}
			catch (Exception ex)
			{
				// Failures are logged and swallowed so a counter update never aborts the
				// synchronization.
				Log.CLUSTER.error("Error updating cluster node counter during database synchronization", ex);
			}
		}
	}

	public static void reportSynchronizationError(String table, Exception ex) throws SQLException
	{
		// The table name is optional; null logs a message without it.
		Log.CLUSTER.warn("Error during synchronization of cluster database" + (table != null ? " table '" + table + "'" : ""), ex);

		if (ex instanceof SQLException)
		{
			// SQLExceptions are rethrown as is; anything else is wrapped, so callers always
			// receive an SQLException.
			throw (SQLException) ex;
		}
		else
		{
			throw new SQLException(ex.getMessage(), ex);
		}
	}

	public static Map<String, String> getClusterDialects()
	{
		Map<String, String> dialects = new LinkedHashMap<String, String>();

		// Keys are simple Hibernate dialect class names; several map to one cluster dialect id,
		// which must be a key of getClusterDialectClasses.
		dialects.put("DB2Dialect", "db2");
		dialects.put("DB2400Dialect", "db2");
		dialects.put("DB2390Dialect", "db2");
		dialects.put("DerbyDialect", "derby");
		dialects.put("DerbyTenSevenDialect", "derby");
		dialects.put("FirebirdDialect", "firebird");
		dialects.put("H2Dialect", "h2");
		dialects.put("HSQLDialect", "hsqldb");
		dialects.put("IngresDialect", "ingres");
		dialects.put("MckoiDialect", "mckoi");
		dialects.put("MySQLInnoDBDialect", "mysql");
		dialects.put("MySQL5InnoDBDialect", "mysql");
		dialects.put("OracleDialect", "oracle");
		dialects.put("Oracle10gDialect", "oracle");
		dialects.put("PostgreSQLDialect", "postgresql");
		dialects.put("Sybase11Dialect", "sybase");
		dialects.put("SybaseDialect", "sybase");
		dialects.put("SybaseAnywhereDialect", "sybase");

		return dialects;
	}

	public static Map<String, Class> getClusterDialectClasses()
	{
		Map<String, Class> dialects = new LinkedHashMap<String, Class>();

		dialects.put("db2", DB2Dialect.class);
		dialects.put("derby", DerbyDialect.class);
		dialects.put("firebird", FirebirdDialect.class);
		dialects.put("h2", H2Dialect.class);
		dialects.put("hsqldb", HSQLDBDialect.class);
		dialects.put("ingres", IngresDialect.class);
		dialects.put("maxdb", MaxDBDialect.class);
		dialects.put("mckoi", MckoiDialect.class);
		dialects.put("mysql", MySQLDialect.class);
		dialects.put("oracle", OracleDialect.class);
		dialects.put("postgresql", PostgreSQLDialect.class);
		// The fallback id STANDARD_DIALECT maps to the standard dialect class.
		dialects.put(STANDARD_DIALECT, StandardDialect.class);
		dialects.put("sybase", SybaseDialect.class);

		return dialects;
	}
}
