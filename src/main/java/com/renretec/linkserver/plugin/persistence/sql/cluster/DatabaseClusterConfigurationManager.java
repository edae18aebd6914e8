/*
 * Reads the HA-JDBC XML cluster configuration and adjusts each database in it so that connections
 * come from a C3P0 pool tuned from the server configuration. The latest configuration object is
 * held so that saveConfiguration can write it back out. The added and removed callbacks replace
 * that held object whenever HA-JDBC reports a change. Until createConfiguration, added or removed
 * has run, the held field is null.
 */
package com.renretec.linkserver.plugin.persistence.sql.cluster;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.cluster.ClusterConfigurationManager;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;

import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.DatabaseClusterConfiguration;
import net.sf.hajdbc.sql.AbstractDatabase;
import net.sf.hajdbc.sql.AbstractDatabaseClusterConfiguration;
import net.sf.hajdbc.xml.XMLDatabaseClusterConfigurationFactory;

/**
 * Loads the cluster configuration and sets up cluster databases to use a C3P0
 * connection pool configured from the server configuration.
 */
public class DatabaseClusterConfigurationManager<Z, D extends Database<Z>> extends XMLDatabaseClusterConfigurationFactory<Z, D> implements ClusterConfigurationManager
{
	/**
	 * Written by createConfiguration, added and removed, and read only by saveConfiguration.
	 */
	private AbstractDatabaseClusterConfiguration configuration;

	private final ServerConfig config;

	public DatabaseClusterConfigurationManager(ServerConfig config, Class targetClass, URL url)
	{
		super(targetClass, url);

		this.config = config;
	}

	public DatabaseClusterConfiguration createConfiguration() throws SQLException
	{
		configuration = (AbstractDatabaseClusterConfiguration) super.createConfiguration();

		configuration.setThreadFactory(new NamedThreadFactory("DatabaseCluster"));
		// The server's SQL dialect name is mapped through ClusterHelper.getClusterDialects, and a
		// name that is not among its keys falls back to the standard dialect.
		configuration.setDialectFactory(new DatabaseClusterDialectFactory(ClusterHelper.getClusterDialect(config.getDatabaseSqlDialect())));
		
		for (String id : (Set<String>) configuration.getDatabaseMap().keySet())
		{		
			AbstractDatabase db = (AbstractDatabase) configuration.getDatabaseMap().get(id);
			// This is the same location value that ClusterHelper.configureAndActivateDatabase sets
			// over JMX.
			db.setLocation(ComboPooledDataSource.class.getName());
			
			HibernateDaoFactory daoFactory=(HibernateDaoFactory) Server.getDaoFactory().getSqlDaoFactory();
			
			Properties c3p0Properties = HibernateDaoFactory.getC3P0Properties(config);
			
			for (Object property : c3p0Properties.keySet())
			{
				// Keys already set on the database keep their own value, and only missing C3P0
				// keys are filled from the server defaults.
				if (!db.getProperties().containsKey(property))
				{
					db.setProperty(property.toString(), c3p0Properties.get(property).toString());	
				}
			}
		}

		return configuration;
	}

	public void added(D database, DatabaseClusterConfiguration<Z, D> configuration)
	{
		super.added(database, configuration);

		// The configuration passed in here is held so that a later save exports the current set of
		// databases.
		this.configuration = (AbstractDatabaseClusterConfiguration) configuration;
	}

	public void removed(D database, DatabaseClusterConfiguration<Z, D> configuration)
	{
		super.removed(database, configuration);

		this.configuration = (AbstractDatabaseClusterConfiguration) configuration;
	}

	public void saveConfiguration()
	{
		// ClusterHelper.configureAndActivateDatabase calls this after changing database attributes
		// over JMX, which persists those changes to the cluster file.
		export(configuration);
	}
}
