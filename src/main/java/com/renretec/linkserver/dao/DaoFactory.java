/*
 * Builds and owns the Hibernate configuration and session factory for the server, and hands out
 * the DAOs that share them. The constructor assembles the configuration from server settings, an
 * optional properties file and the mapping file in the home directory. start() then builds the
 * session factory, creates, validates or updates the schema as the runtime flags require, and
 * applies command-line password changes. Each thread gets its own lazily opened Session through
 * currentSession(), and rebuildSessionFactory() or addMapping() can replace the factory later,
 * which also resets the per-thread session cache.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.hajdbc.sql.Driver;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.ImprovedNamingStrategy;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

public class DaoFactory
{
  public static final int MAX_TABLE_NAME_LENGTH = 27;
  
  public static final String HIBERNATE_PROPERTIES_FILENAME = "hibernate.properties";
  
  public static final String HIBERNATE_MAPPINGS_FILENAME = "database.hbm.xml";
  
  public static final String HIBERNATE_NATIVE_SQL_DIALECT_PREFIX = "org.hibernate.dialect.";
  
  public static final String COMMENT_START = "#";
  
  private final ServerRuntimeConfig runtimeConfig;
  
  private final ServerConfig config;
  
  private final Configuration configuration;
  
  private SessionFactory sessionFactory;
  
  private ThreadLocal<Session> session;
  
  /**
   * Field initializers run before the constructor body, so each DAO is handed this factory while
   * runtimeConfig, config and configuration are still null.
   */
  private final EventDao eventDao = new EventDao(this);
  
  private final DataTableDao dataTableDao = new DataTableDao(this);
  
  private final DataDao dataDao = new DataDao(this);
  
  private final ClusterDao clusterDao = new ClusterDao(this);
  
  private final HibernateDao genericDao = new HibernateDao(this);
  
  public DaoFactory(ServerRuntimeConfig runtimeConfig, ServerConfig config)
  {
    this.runtimeConfig = runtimeConfig;
    this.config = config;
    
    Logger.getLogger("ag.database").debug("Starting hibernate persistence layer configuration");
    
    // A JVM-wide system property, set before the configuration is built.
    System.setProperty("net.sf.ehcache.use.classic.lru", Boolean.toString(true));
    
    configuration = createConfiguration();
  }
  
  /**
   * Builds a fresh configuration from the server settings and hibernate.properties, then adds the
   * mapping file; both paths are the home directory string followed directly by the file name, so
   * that string must end with a separator.
   */
  public Configuration createConfiguration()
  {
    String propertiesFilePath = runtimeConfig.getHomeDirectory() + "hibernate.properties";
    Configuration configuration = createConfiguration(config, runtimeConfig, propertiesFilePath);
    
    String hbmPropertiesFilePath = runtimeConfig.getHomeDirectory() + "database.hbm.xml";
    configuration.addFile(hbmPropertiesFilePath);
    
    return configuration;
  }
  
  private static Configuration createConfiguration(ServerConfig config, ServerRuntimeConfig runtimeConfig, String propertiesFilePath)
  {
    String minConnections = String.valueOf(config.getDatabaseMinimumPoolSize());
    String maxConnections = String.valueOf(config.getDatabaseMaximumPoolSize());
    // The statement cache is twice the maximum pool size, e.g. a pool of 20 allows 40 cached
    // statements.
    String maxStatements = String.valueOf(config.getDatabaseMaximumPoolSize() * 2);
    
    Configuration configuration = new Configuration();
    configuration.setNamingStrategy(ImprovedNamingStrategy.INSTANCE);
    
    // In cluster mode Hibernate connects through the HA-JDBC driver with the same URL that
    // ClusterHelper prepares, and the configured database URL and driver are not used.
    if (config.isDatabaseCluster())
    {
      configuration.setProperty("hibernate.connection.url", "jdbc:ha-jdbc:" + ClusterHelper.CLUSTER_ID);
      configuration.setProperty("hibernate.connection.driver_class", net.sf.hajdbc.sql.Driver.class.getName());
    }
    else
    {
      configuration.setProperty("hibernate.connection.url", config.getDatabaseUrl());
      configuration.setProperty("hibernate.connection.driver_class", config.getDatabaseDriver());
    }
    
    configuration.setProperty("hibernate.connection.username", config.getDatabaseUsername());
    configuration.setProperty("hibernate.connection.password", config.getDatabasePassword());
    configuration.setProperty("hibernate.dialect", DialectHelper.createDialectName(config));
    configuration.setProperty("hibernate.show_sql", "true");
    
    configuration.setProperty("hibernate.jdbc.batch_size", String.valueOf(config.getDatabaseBatchSize()));
    
    configuration.setProperty("hibernate.statement_cache.size", maxStatements);
    configuration.setProperty("hibernate.bytecode.use_reflection_optimizer", "true");
    
    configuration.setProperty("hibernate.cache.provider_class", "net.sf.ehcache.hibernate.EhCacheProvider");
    
    configuration.setProperty("hibernate.connection.autoReconnect", "true");
    configuration.setProperty("hibernate.connection.autoReconnectForPools", "true");
    configuration.setProperty("hibernate.connection.is-connection-validation-required", "true");
    
    // Set in both modes; Hibernate passes hibernate.connection.* entries to the JDBC driver as
    // connection properties, here under the key config, the same key ClusterHelper uses.
    configuration.setProperty("hibernate.connection.config", ClusterHelper.getHaJdbcConfigFileUrl(runtimeConfig));
    
    // c3p0 settings are added only when pooling is enabled; min and initial pool size share one
    // value.
    if (!config.isDatabaseDisablePooling())
    {
      configuration.setProperty("hibernate.c3p0", "true");
      configuration.setProperty("c3p0.minPoolSize", minConnections);
      configuration.setProperty("c3p0.maxPoolSize", maxConnections);
      configuration.setProperty("c3p0.initialPoolSize", minConnections);
      configuration.setProperty("c3p0.maxStatements", maxStatements);
      
      // Integer division adds one helper thread per 500 pool slots: a maximum of 20 gives 5
      // threads, 1200 gives 7.
      configuration.setProperty("c3p0.numHelperThreads", String.valueOf(5 + config.getDatabaseMaximumPoolSize() / 500));
    }
    
    // Loaded after every setting above, so entries in the file can override them; a missing file
    // is skipped, and a read error is only logged while the configuration built so far is kept.
    if (propertiesFilePath != null)
    {
      try
      {
        File propertiesFile = new File(propertiesFilePath);
        if (propertiesFile.exists())
        {
          Properties properties = new Properties();
          properties.load(new FileInputStream(propertiesFile));
          
          configuration.addProperties(properties);
        }
        
      }
      catch (Exception ex)
      {
        Logger.getLogger("ag.database").error("Error loading additional hibernate properties", ex);
      }
    }
    
    return configuration;
  }
  
  
  /**
   * Must run before any DAO opens a session; any failure is rethrown as a DaoException whose
   * message is the localized prefix plus the cause's message.
   */
  public void start()
    throws DaoException
  {
    Logger.getLogger("ag.database").info(Lsres.get().getString("srvStInitalizingDb"));
    Server.setStartupStatus(Lsres.get().getString("srvStInitalizingDb"));
    
    try
    {
      
      // Built first because schema validation and update both take their connection provider from
      // the session factory.
      rebuildSessionFactory();
      
      boolean schemaOk = true;
      
      // A newly created schema counts as valid, so it is updated afterwards only when the update
      // flag or upgrade mode asks for it; a failed validation forces an update.
      if (schemaCreationRequired())
      {
        
        createSchema();
      }
      else
      {
        
        schemaOk = validateSchema();
        if (!schemaOk)
        {
          Logger.getLogger("ag.database").info("Schema validation failed");
        }
      }
      
      if (schemaUpdateRequired() || !schemaOk)
      {
        updateSchema();
      }
      
      getEventDao().processEventMappings();
      
      processPasswordChanges();
      
      // Cleared so a later start() in the same process does not recreate or update the schema
      // again because of the command-line request; first-launch and upgrade-mode state are left as
      // they are.
      runtimeConfig.setCommandLineCreateDatabase(false);
      runtimeConfig.setCommandLineUpdateDatabase(false);
    }
    catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrStartingPersistenceLayer") + ex.getMessage(), ex);
    }
  }
  
  
  private void processPasswordChanges()
    throws DaoException
  {
    // Each entry maps a username to its new password; an empty map does nothing.
    Map changes = runtimeConfig.getCommandLinePasswordChangesList();
    
    Iterator iter = changes.keySet().iterator();
    
    while (iter.hasNext())
    {
      // The first failure stops the loop with a DaoException naming that user; users saved earlier
      // keep their new passwords and later ones are not changed.
      String username = (String)iter.next();
      try
      {
        String password = (String)changes.get(username);
        
        Logger.getLogger("ag.core").debug("Changing password for account '" + username + "'");
        
        // The password is held in the user's childInfo data table, which is loaded, changed in its
        // record and saved back in full.
        EntityReference key = new EntityReference(ContextUtils.userContextName(username), "childInfo");
        
        DataTable userInfo = getDataTableDao().getDataTable(key);
        
        userInfo.rec().setValue("password", password);
        
        getDataTableDao().saveDataTable(key, userInfo);
      }
      catch (Exception ex)
      {
        throw new DaoException(MessageFormat.format(Lsres.get().getString("daoErrChangingPassword"), new Object[] { username }) + ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * Returns false for any failure, including a failed connection, which start() treats like a
   * schema mismatch and answers with an update. An error while closing the connection is thrown
   * from the finally block and replaces the returned value.
   */
  private boolean validateSchema()
    throws DaoException
  {
    ConnectionProvider provider = null;
    Connection connection = null;
    
    try
    {
      List<HibernateException> exceptions = new LinkedList<HibernateException>();
      
      Dialect dialect = createDialect();
      
      provider = getConnectionProvider();
      connection = provider.getConnection();
      
      
      DatabaseMetadata databaseMetadata = new DatabaseMetadata(connection, dialect);
      
      
      configuration.validateSchema(dialect, databaseMetadata);
      
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
    finally
    {
      try
      {
        if ((provider != null) && (connection != null))
        {
          provider.closeConnection(connection);
        }
      }
      catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }
  
  public Dialect createDialect()
  {
    return DialectHelper.createDialect(config);
  }
  
  private void updateSchema()
    throws DaoException
  {
    try
    {
      // When a schema update file was given on the command line, each of its lines becomes one
      // extra SQL command, e.g. a two-line file yields two commands, run along with Hibernate's
      // computed schema changes through SchemaHelper.
      String updateFileName = runtimeConfig.getCommandLineDatabaseSchemaUpdateFilename();
      
      Logger.getLogger("ag.database").info("Updating database schema" + (updateFileName != null ? " using file '" + updateFileName + "'" : ""));
      
      Server.setStartupStatus(Lsres.get().getString("srvStUpdatingSchema"));
      
      List<String> additionalCommands = new LinkedList<String>();
      
      if (updateFileName != null)
      {
        BufferedReader br = new BufferedReader(new FileReader(updateFileName));
        
        String sql;
        
        while ((sql = br.readLine()) != null)
        {
          additionalCommands.add(sql);
        }
      }
      
      SchemaHelper.updateSchema(new SchemaUpdate(configuration), getConnectionProvider(), additionalCommands);
    }
    catch (DaoException ex)
    {
      // A DaoException from SchemaHelper is rethrown as is, so its message is not prefixed twice.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrUpdatingDatabaseSchema") + ex.getMessage(), ex);
    }
  }
  
  protected boolean schemaUpdateRequired()
  {
    // An update is needed when requested on the command line or when the server runs in upgrade
    // mode.
    if ((runtimeConfig.isCommandLineUpdateDatabase()) || (runtimeConfig.isUpgradeMode()))
    {
      return true;
    }
    
    return false;
  }
  
  protected boolean schemaCreationRequired()
  {
    // Creation is needed when requested on the command line or on the first launch.
    if ((runtimeConfig.isCommandLineCreateDatabase()) || (runtimeConfig.isFirstLaunch()))
    {
      return true;
    }
    
    return false;
  }
  
  private void createSchema()
    throws DaoException
  {
    Logger.getLogger("ag.database").info(Lsres.get().getString("srvStCreatingSchema"));
    Server.setStartupStatus(Lsres.get().getString("srvStCreatingSchema"));
    
    createDatabaseSchema();
  }
  
  public void rebuildSessionFactory()
    throws DaoException
  {
    // Closes the current factory before building the new one, so sessions opened from the old
    // factory should not be used afterwards.
    long startTime = System.currentTimeMillis();
    
    if (sessionFactory != null)
    {
      sessionFactory.close();
    }
    
    sessionFactory = configuration.buildSessionFactory();
    
    // Statistics are switched on for every newly built factory.
    sessionFactory.getStatistics().setStatisticsEnabled(true);
    
    // A new ThreadLocal starts empty, so each thread opens a session from the new factory on its
    // next currentSession() call.
    session = new ThreadLocal<Session>();
    
    Logger.getLogger("ag.database").info("Rebuilt session factory in " + (System.currentTimeMillis() - startTime) + " ms");
  }
  
  public SessionFactory getSessionFactory()
  {
    return sessionFactory;
  }
  
  /**
   * Registers a mapping at runtime; synchronized so concurrent additions do not interleave
   * configuration changes and factory rebuilds. Without rebuildSessionFactory the running factory
   * does not know the new entity, and updateSchema alters only this class's tables and needs a
   * built factory for its connection provider.
   */
  public synchronized void addMapping(PersistentClass pc, boolean rebuildSessionFactory, boolean updateSchema)
    throws DaoException
  {
    long startTime = System.currentTimeMillis();
    
    configuration.createMappings().addClass(pc);
    
    if (rebuildSessionFactory)
    {
      rebuildSessionFactory();
    }
    
    if (updateSchema)
    {
      SchemaHelper.updateSchema(createDialect(), getConnectionProvider(), getConfiguration(), pc);
    }
    
    Logger.getLogger("ag.database").debug("Added new database mapping '" + pc.getEntityName() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
  }
  
  /**
   * One session per thread, opened on first use and kept until closeSession();
   * rebuildSessionFactory() must have run first, since until then the ThreadLocal field is null.
   */
  public Session currentSession()
    throws HibernateException
  {
    Object o = session.get();
    if (o == null)
    {
      o = sessionFactory.openSession();
      session.set((Session)o);
    }
    return (Session)o;
  }
  
  protected void closeSession()
    throws HibernateException
  {
    Session s = session.get();
    // The slot is cleared before closing, so the thread gets a new session next time even if
    // close() throws.
    session.set(null);
    if (s != null)
    {
      s.close();
    }
  }
  
  public void createDatabaseSchema()
    throws DaoException
  {
    try
    {
      SchemaExport se = new SchemaExport(configuration);
      // The arguments are script, export, justDrop and justCreate: the DDL is printed and run
      // against the database, and only create statements are issued, with no drop first.
      se.execute(true, true, false, true);
      
      // Statement errors that SchemaExport collects are only logged, so creation counts as
      // successful even if some statements failed.
      for (Exception ex : (List<Exception>)se.getExceptions())
      {
        Logger.getLogger("ag.database").warn("Error occurred during database schema creation", ex);
      }
    }
    catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoSchemaCreationFailed") + ex.getMessage(), ex);
    }
  }
  
  public void shutdown()
    throws DaoException
  {
    Logger.getLogger("ag.database").info("Stopping database service");
    
    try
    {
      // The field keeps its reference after closing, so isStarted() still returns true after
      // shutdown.
      sessionFactory.close();
    }
    catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrStoppingPersistenceLayer") + ex.getMessage(), ex);
    }
  }
  
  public ConnectionProvider getConnectionProvider()
  {
    // Casts to Hibernate's internal factory interface to reach its connection provider; this works
    // only after a factory has been built.
    SessionFactoryImplementor sfi = (SessionFactoryImplementor)getSessionFactory();
    return sfi.getConnectionProvider();
  }
  
  public boolean isStarted()
  {
    // True once any session factory has been built, whether or not it was shut down since.
    if (sessionFactory != null)
    {
      return true;
    }
    
    return false;
  }
  
  public Configuration getConfiguration()
  {
    return configuration;
  }
  
  public EventDao getEventDao()
  {
    return eventDao;
  }
  
  public DataTableDao getDataTableDao()
  {
    return dataTableDao;
  }
  
  public DataDao getDataDao()
  {
    return dataDao;
  }
  
  public ClusterDao getClusterDao()
  {
    return clusterDao;
  }
  
  public HibernateDao getGenericDao()
  {
    return genericDao;
  }
}
