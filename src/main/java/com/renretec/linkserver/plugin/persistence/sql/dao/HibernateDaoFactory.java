/*
 * Builds and runs the Hibernate persistence layer. The constructor assembles a Configuration from
 * server settings, an optional properties file in the home directory and a mappings file. start
 * then builds the session factory and creates, validates or updates the schema; a master factory
 * also processes event storages and command-line password changes. The five DAOs share this
 * factory and reach the database through currentSession, which keeps one open Session per thread
 * until closeSession clears it. buildSessionFactory must run before sessions, schema work or
 * statistics are used, since all of them read the sessionFactory field or the per-thread store it
 * creates.
 */
package com.renretec.linkserver.plugin.persistence.sql.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.dao.AbstractDaoFactory;
import com.renretec.linkserver.dao.ClusterContextFactory;
import com.renretec.aggregate.common.dao.ClusterDao;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.dao.DataDao;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.dao.GenericDao;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.linkserver.plugin.persistence.sql.DialectHelper;
import com.renretec.linkserver.plugin.persistence.sql.SchemaHelper;
import com.renretec.linkserver.plugin.persistence.sql.SessionHelper;
import com.renretec.linkserver.plugin.persistence.sql.SqlPersistencePlugin;
import com.renretec.linkserver.plugin.persistence.sql.cluster.DatabaseContextFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javassist.util.proxy.ProxyFactory;

import javax.sql.DataSource;

import com.mchange.v2.c3p0.PooledDataSource;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.ImprovedNamingStrategy;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.jdbc.spi.JdbcConnectionAccess;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.Statistics;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

public class HibernateDaoFactory extends AbstractDaoFactory implements DaoFactory
{
    /**
     * Looked up in the server home directory; its entries are added after the built-in settings
     * below, so same-named keys replace them.
     */
    public static final String HIBERNATE_PROPERTIES_FILENAME = "hibernate.properties";

    /**
     * Taken from the home directory when present there, otherwise loaded as a class resource next
     * to this class.
     */
    public static final String HIBERNATE_MAPPINGS_FILENAME = "database.hbm.xml";

    public static final String HIBERNATE_NATIVE_SQL_DIALECT_PREFIX = "org.hibernate.dialect.";

    public static final String COMMENT_START = "#";

    /**
     * Each key from getC3P0Properties is written under this prefix plus a dot; keys in the
     * properties file that start with it are dropped when pooling is disabled.
     */
    private static final String HIBERNATE_C3P0 = "hibernate.c3p0";

    private static final String C3P0_CHECKOUT_TIMEOUT = "checkoutTimeout";

    private static final String C3P0_NUM_HELPER_THREADS = "numHelperThreads";

    private static final String C3P0_MAX_STATEMENTS = "maxStatements";

    private static final String C3P0_INITIAL_POOL_SIZE = "initialPoolSize";

    private static final String C3P0_MAX_POOL_SIZE = "maxPoolSize";

    private static final String C3P0_MIN_POOL_SIZE = "minPoolSize";

    private static final String C3P0_IDLE_CONNECTION_TEST_PERIOD = "idleConnectionTestPeriod";

    /**
     * Each DAO is given this factory at construction, so all of them draw sessions from the same
     * per-thread store.
     */
    private final HibernateEventDao eventDao = new HibernateEventDao(this);

    private final HibernatePropertyDao propertyDao = new HibernatePropertyDao(this);

    private final HibernateDataDao dataDao = new HibernateDataDao(this);

    private final HibernateClusterDao clusterDao = new HibernateClusterDao(this);

    private final HibernateGenericDao genericDao = new HibernateGenericDao(this);

    private final ServerRuntimeConfig runtimeConfig;

    private final ServerConfig config;

    /**
     * Built once in the constructor and kept for the factory's life; addMapping adds classes to
     * it, and schema validation, export and update all read it.
     */
    private final Configuration configuration;

    private final SqlPersistencePlugin plugin;

    /**
     * Package-private and replaced on each buildSessionFactory call; null until the first build,
     * which is what isStarted checks.
     */
    SessionFactoryImpl sessionFactory;

    /**
     * Holds one Session per thread; it is recreated empty on each factory build, so sessions
     * opened from an earlier factory are no longer found.
     */
    private ThreadLocal<Session> session;

    public HibernateDaoFactory(final SqlPersistencePlugin plugin, final ServerRuntimeConfig runtimeConfig,
            final ServerConfig config)
    {
        // Delegates with no parent factory.
        this(plugin, null, runtimeConfig, config);
    }

    /**
     * The parent is the server's data access that this factory serves; without one the factory stands alone.
     */
    public HibernateDaoFactory(final SqlPersistencePlugin plugin, final DaoFactory parent, final ServerRuntimeConfig runtimeConfig,
            final ServerConfig config)
    {
        super(parent, config, runtimeConfig);
        this.plugin = plugin;
        this.runtimeConfig = runtimeConfig;
        this.config = config;
        Log.DATABASE.debug("Starting hibernate persistence layer configuration");
        // JVM-wide settings, set before createConfiguration runs; they apply to every user of
        // those libraries in the process, not only to this factory.
        System.setProperty("net.sf.ehcache.use.classic.lru", "true");
        System.setProperty("derby.locks.deadlockTimeout", "300");
        System.setProperty("derby.locks.waitTimeout", "-1");
        // Setting custom classloader provider for explicit lazy loading proxies (javassist)
        ProxyFactory.classLoaderProvider = new ProxyFactory.ClassLoaderProvider()
        {
            @Override
            public ClassLoader get(ProxyFactory pf)
            {
                // The classLoaderProvider field is static, so the factory constructed last decides
                // the class loader for all javassist proxies; a null plugin falls back to the
                // calling thread's context class loader.
                SqlPersistencePlugin pg = HibernateDaoFactory.this.plugin;
                return pg != null ? pg.getClass().getClassLoader() : Thread.currentThread().getContextClassLoader();
            }
        };
        // Must come after the config and runtimeConfig fields are assigned, because
        // createConfiguration reads both.
        this.configuration = createConfiguration();
    }

    public SqlPersistencePlugin getPlugin()
    {
        return this.plugin;
    }

    public Configuration createConfiguration()
    {
        // The home directory string is joined directly to the file name, so it must end with a
        // path separator for the file to be found.
        final String propertiesFilePath = runtimeConfig.getHomeDirectory() + HIBERNATE_PROPERTIES_FILENAME;
        final Configuration configuration = createConfiguration(config, runtimeConfig, propertiesFilePath);
        final File mappingsFile = new File(runtimeConfig.getHomeDirectory() + HIBERNATE_MAPPINGS_FILENAME);
        // Without a mappings file in the home directory, the one shipped with the plugin is used
        if (mappingsFile.exists())
            configuration.addFile(mappingsFile);
        else
            configuration.addURL(HibernateDaoFactory.class.getResource(HIBERNATE_MAPPINGS_FILENAME));
        return configuration;
    }

    /**
     * Fills in connection, dialect, cache and pool settings, then overlays the optional properties
     * file; a null path skips the file.
     */
    private static Configuration createConfiguration(final ServerConfig config, final ServerRuntimeConfig runtimeConfig,
            final String propertiesFilePath)
    {
        final Configuration configuration = new Configuration();
        // Use improved naming strategy
        configuration.setNamingStrategy(ImprovedNamingStrategy.INSTANCE);
        // Installs the database-backed context factory behind ClusterContextFactory on every call,
        // whether or not clustering is enabled.
        ClusterContextFactory.setProxy(new DatabaseContextFactory());
        if (config.isDatabaseCluster())
        {
            // In cluster mode connections come from a named datasource found through
            // ClusterContextFactory, not from a URL and driver class.
            configuration.setProperty("hibernate.jndi.class", ClusterContextFactory.class.getName());
            configuration.setProperty("hibernate.connection.datasource", "aggregate:cluster/1");
        }
        else
        {
            configuration.setProperty("hibernate.connection.url", config.getDatabaseUrl());
            configuration.setProperty("hibernate.connection.driver_class", config.getDatabaseDriver());
        }
        configuration.setProperty("hibernate.connection.username", config.getDatabaseUsername());
        configuration.setProperty("hibernate.connection.password", config.getDatabasePassword());

        // The dialect name comes from DialectHelper using the same server config that
        // createDialect uses, so both agree.
        configuration.setProperty("hibernate.dialect", DialectHelper.createDialectName(config));
        configuration.setProperty("hibernate.show_sql", "true");
        configuration.setProperty("hibernate.jdbc.batch_size", String.valueOf(config.getDatabaseBatchSize()));

        configuration.setProperty("hibernate.bytecode.use_reflection_optimizer", "true");

        configuration.setProperty("hibernate.cache.provider_class", "net.sf.ehcache.hibernate.EhCacheProvider");

        // Autoreconnect properties are set by default
        configuration.setProperty("hibernate.connection.autoReconnect", "true");
        configuration.setProperty("hibernate.connection.autoReconnectForPools", "true");
        configuration.setProperty("hibernate.connection.is-connection-validation-required", "true");

        /* ======= Pool Management Properties ====== */
        if (!config.isDatabaseDisablePooling() && !config.isDatabaseCluster())
        {
            // Pooling is turned on only when it is not disabled and the database is not clustered;
            // in every other case the pool size is set to zero.
            configuration.setProperty(HIBERNATE_C3P0, "true");

            // Example: minimum 5 and maximum 400 give hibernate.c3p0.minPoolSize=5,
            // maxPoolSize=400, initialPoolSize=5 and numHelperThreads=5.
            Properties c3p0Properties = getC3P0Properties(config);
            for (Object property : c3p0Properties.keySet())
            {
                configuration.setProperty(HIBERNATE_C3P0 + "." + property.toString(), c3p0Properties.get(property).toString());
            }
        }
        else
        {
            // disable pooling
            configuration.setProperty("hibernate.connection.pool_size", "0");
        }
        /* ======= end of Pool Management Properties ====== */

        if (propertiesFilePath != null)
        {
            // Any failure reading the file is logged and ignored, so startup goes on with the
            // built-in settings only.
            try
            {
                File propertiesFile = new File(propertiesFilePath);
                if (propertiesFile.exists())
                {
                    Properties properties = new Properties();
                    properties.load(new FileInputStream(propertiesFile));
                    // When pooling is disabled, c3p0 keys in the file are removed so the file
                    // cannot turn the pool back on; removal goes through the iterator so the key
                    // set can change while it is walked.
                    if (config.isDatabaseDisablePooling())
                    {
                        Iterator iterator = properties.keySet().iterator();
                        while (iterator.hasNext())
                        {
                            Object key = iterator.next();
                            if (key != null && key.toString().startsWith(HIBERNATE_C3P0))
                            {
                                iterator.remove();
                            }
                        }
                    }
                    // Added last, so entries from the file take precedence over same-named
                    // settings set above.
                    configuration.addProperties(properties);
                }
            }
            catch (Exception ex)
            {
                Log.DATABASE.error("Error loading additional hibernate properties", ex);
            }
        }
        return configuration;
    }

    /**
     * Initial size equals the minimum, and one helper thread is added per full 200 connections of
     * maximum size: a maximum of 100 gives 3 + 0 = 3 threads, 450 gives 3 + 2 = 5.
     */
    public static Properties getC3P0Properties(final ServerConfig config)
    {
        final Properties ps = new Properties();
        final String minConnections = String.valueOf(config.getDatabaseMinimumPoolSize());
        final String maxConnections = String.valueOf(config.getDatabaseMaximumPoolSize());
        ps.put(C3P0_MIN_POOL_SIZE, minConnections);
        ps.put(C3P0_MAX_POOL_SIZE, maxConnections);
        ps.put(C3P0_INITIAL_POOL_SIZE, minConnections);
        ps.put(C3P0_MAX_STATEMENTS, "0");
        ps.put(C3P0_NUM_HELPER_THREADS, String.valueOf(3 + config.getDatabaseMaximumPoolSize() / 200));
        // In cluster mode the checkout timeout is ten times the configured value, computed in long
        // arithmetic: 3000 becomes 30000.
        ps.put(C3P0_CHECKOUT_TIMEOUT, String.valueOf(config.isDatabaseCluster() ? config.getDatabaseCheckoutTimeout() * 10L
                : config.getDatabaseCheckoutTimeout()));
        ps.put(C3P0_IDLE_CONNECTION_TEST_PERIOD, "300"); // 5 minutes check
        return ps;
    }

    public void start() throws DaoException
    {
        // Null makes start fetch the event storages through the event DAO itself.
        start(null);
    }

    public void start(final List<EventStorage> eventStorages) throws DaoException
    {
        Log.DATABASE.info(Lsres.get().getString("srvStInitalizingDb"));
        Server.setStartupStatus(Lsres.get().getString("srvStInitalizingDb"));

        try
        {
            // Built first because schema creation, validation and update all obtain connections
            // through the session factory.
            buildSessionFactory();

            boolean schemaOk = true;

            // A new schema is created on first launch or when requested on the command line;
            // otherwise the existing schema is checked against the mappings.
            if (schemaCreationRequired())
            {
                createSchema();
            }
            else
            {
                schemaOk = validateSchema();

                if (!schemaOk)
                {
                    Log.DATABASE.info("Schema validation failed");
                }
            }

            // An update also runs whenever validation fails, so a mismatched schema is brought in
            // line at startup; a freshly created schema is updated only on request or in upgrade
            // mode.
            if (schemaUpdateRequired() || !schemaOk)
            {
                updateSchema();
            }

            // Under the server's data access (a master factory), its start prepares the event
            // storages and applies the password changes.
            if (getMasterDaoFactory() == this)
            {
                // Storages passed by the caller take precedence; null falls back to the ones
                // fetched through the event DAO.
                getEventDao().processEventStorages(eventStorages != null ? eventStorages : getEventDao().fetchEventStorages());

                processPasswordChanges();
            }

            // The command-line create and update flags are cleared only after every step
            // succeeded, so a later start on the same runtime config does not repeat them.
            runtimeConfig.setCommandLineCreateDatabase(false);
            runtimeConfig.setCommandLineUpdateDatabase(false);
        }
        catch (final Exception ex)
        {
            // Every failure, including a DaoException from the steps above, is wrapped with the
            // startup message.
            throw new DaoException(Lsres.get().getString("daoErrStartingPersistenceLayer") + ex.getMessage(), ex);
        }
    }

    public synchronized void shutdown() throws DaoException
    {
        Log.DATABASE.info("Stopping database service");

        try
        {
            // Requires a built session factory; called before start, the null field fails and
            // surfaces as a DaoException.
            sessionFactory.close();
        }
        catch (final Exception ex)
        {
            throw new DaoException(Lsres.get().getString("daoErrStoppingPersistenceLayer") + ex.getMessage(), ex);
        }
    }

    /**
     * Applies each username-to-password pair from the command line by rewriting the password field
     * of that user's childInfo table; the first failure stops the loop, so later pairs are not
     * applied.
     */
    private void processPasswordChanges() throws DaoException
    {
        Map<String, String> changes = runtimeConfig.getCommandLinePasswordChangesList();

        Iterator<String> iter = changes.keySet().iterator();

        while (iter.hasNext())
        {
            String username = iter.next();

            try
            {
                String password = changes.get(username);

                Log.CORE.warn("Changing password for account '" + username + "'");

                EntityReference key = new EntityReference(ContextUtils.userContextPath(username), "childInfo");

                DataTable userInfo = getPropertyDao().getDataTable(key);

                userInfo.rec().setValue("password", password);

                getPropertyDao().saveDataTable(key, userInfo);
            }
            catch (final Exception ex)
            {
                throw new DaoException(
                        MessageFormat.format(Lsres.get().getString("daoErrChangingPassword"), username) + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns true only when Hibernate finds the database matches the mappings; any exception,
     * including a failure to obtain a connection, counts as invalid and makes start run an update.
     */
    private boolean validateSchema() throws DaoException
    {

        JdbcConnectionAccess provider = null;
        Connection connection = null;

        try
        {
            Dialect dialect = createDialect();

            provider = getConnectionProvider();
            connection = provider.obtainConnection();

            DatabaseMetadata databaseMetadata = new DatabaseMetadata(connection, dialect, configuration);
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
                // The connection goes back through the same access object that supplied it; a
                // release failure is only logged because the result is already decided.
                if (provider != null && connection != null)
                {
                    provider.releaseConnection(connection);
                }
            }
            catch (SQLException ex)
            {
                Log.DATABASE.debug("Error closing connection after database schema validation", ex);
            }
        }
    }

    public Dialect createDialect()
    {
        return DialectHelper.createDialect(config);
    }

    /**
     * Skipped for a failover cluster member; otherwise runs Hibernate's schema update together
     * with any extra SQL read from the command-line file.
     */
    private void updateSchema() throws DaoException
    {
        try
        {
            // do not update schema on failover
            if (config.getClusterRole() == DefaultServerConfig.CLUSTER_ROLE_FAILOVER)
            {
                Log.DATABASE.info("Skipping database schema update due to failover cluster role");
                return;
            }

            String updateFileName = runtimeConfig.getCommandLineDatabaseSchemaUpdateFilename();

            Log.DATABASE.info("Updating database schema" + (updateFileName != null ? " using file '" + updateFileName + "'" : ""));
            Server.setStartupStatus(Lsres.get().getString("srvStUpdatingSchema"));

            List<String> additionalCommands = new LinkedList<String>();

            if (updateFileName != null)
            {
                // Each line of the file, blank ones included, is added as a separate entry, so a
                // single statement cannot span lines.
                BufferedReader br = new BufferedReader(new FileReader(updateFileName));
                String sql;

                while ((sql = br.readLine()) != null)
                {
                    additionalCommands.add(sql);
                }

                br.close();
            }

            // A new SchemaUpdate is built from the current service registry and configuration, so
            // classes added through addMapping are part of it.
            SchemaHelper.updateSchema(new SchemaUpdate(sessionFactory.getServiceRegistry(), configuration),
                    getConnectionProvider(), additionalCommands);

        }
        catch (final DaoException ex)
        {
            // A DaoException passes through unchanged; any other exception is wrapped with the
            // update message.
            throw ex;
        }
        catch (final Exception ex)
        {
            throw new DaoException(Lsres.get().getString("daoErrUpdatingDatabaseSchema") + ex.getMessage(), ex);
        }
    }

    protected boolean schemaUpdateRequired()
    {
        // Protected so subclasses can change when an update is run; start consults it after schema
        // creation or validation.
        return runtimeConfig.isCommandLineUpdateDatabase() || runtimeConfig.isUpgradeMode();
    }

    protected boolean schemaCreationRequired()
    {
        // Either a command-line request or a first launch leads start to create the schema instead
        // of validating it.
        return runtimeConfig.isCommandLineCreateDatabase() || runtimeConfig.isFirstLaunch();
    }

    private void createSchema() throws DaoException
    {
        Log.DATABASE.info(Lsres.get().getString("srvStCreatingSchema"));
        Server.setStartupStatus(Lsres.get().getString("srvStCreatingSchema"));
        createDatabaseSchema();
    }

    /**
     * Closes any previous factory before building a new one, so sessions from it become unusable;
     * the per-thread store is replaced for the same reason.
     */
    public void buildSessionFactory() throws DaoException
    {
        final long startTime = System.currentTimeMillis();

        try
        {
            if (sessionFactory != null)
            {
                sessionFactory.close();
            }

            StandardServiceRegistryBuilder builder = new StandardServiceRegistryBuilder();
            // Settings come from the configuration built in the constructor, plus any mappings
            // added since, so a rebuild keeps them.
            builder.applySettings(configuration.getProperties());

            sessionFactory = (SessionFactoryImpl) configuration
                    .buildSessionFactory(builder.build());

            // Replaces the factory's classMetadata field with a mutable HashMap copy of the same
            // entries through reflection, which relies on that field name in the Hibernate class;
            // a failure is reported as a DaoException.
            Field f = sessionFactory.getClass().getDeclaredField("classMetadata");
            f.setAccessible(true);
            f.set(sessionFactory, new HashMap<>(sessionFactory.getAllClassMetadata()));
            // Statistics are switched on here because getStatistics and getTableStatistics read
            // them.
            sessionFactory.getStatistics().setStatisticsEnabled(true);
            session = new ThreadLocal<Session>();
        }
        catch (Exception ex)
        {
            Log.DATABASE.fatal("Session factory rebuild error", ex);
            throw new DaoException(ex.getMessage(), ex);
        }
        Log.DATABASE.info("Rebuilt session factory in " + (System.currentTimeMillis() - startTime) + " ms");
    }

    public SessionFactoryImpl getSessionFactory()
    {
        return sessionFactory;
    }

    /**
     * Synchronized so concurrent additions do not interleave; an entity name that is already
     * mapped is not re-added and its changes wait for a restart, though the schema update below
     * still runs when requested.
     */
    public synchronized void addMapping(PersistentClass pc, boolean updateSchema) throws DaoException
    {
        long startTime = System.currentTimeMillis();

        PersistentClass existing = configuration.createMappings().getClass(pc.getEntityName());

        if (existing == null)
        {
            configuration.createMappings().addClass(pc);

            SessionHelper.updateSessionFactory(HibernateDaoFactory.this, pc);
        }
        else
        {
            Log.DATABASE.debug("Mapping already exists, updates will be applied after server restart: " + pc.getEntityName());
        }

        if (updateSchema)
        {
            // Obtains connections through the calling thread's session, so this opens a session
            // for the thread if none exists.
            SchemaHelper.updateSchema(createDialect(), getConnectionProvider(), getConfiguration(), pc);
        }

        Log.DATABASE.debug("Added new database mapping '" + pc.getEntityName() + "' in "
                + (System.currentTimeMillis() - startTime)
                + " ms");
    }

    /**
     * Lazily opens one session per thread and reuses it until closeSession; the method is
     * synchronized on the factory, so threads opening sessions wait on each other.
     */
    public synchronized Session currentSession() throws HibernateException
    {
        Session s = session.get();

        if (s == null)
        {
            s = sessionFactory.openSession();
            session.set(s);
        }

        return s;
    }

    /**
     * Clears the slot before closing, so the next currentSession call on this thread opens a fresh
     * session even if close throws.
     */
    public void closeSession() throws HibernateException
    {
        Session s = session.get();
        session.set(null);
        if (s != null)
        {
            s.close();
        }
    }

    public void createDatabaseSchema() throws DaoException
    {
        try
        {
            final SchemaExport se = new SchemaExport(sessionFactory.getServiceRegistry(), configuration);
            // Asks Hibernate to print the script and run it against the database, creating tables
            // without dropping existing ones first.
            se.execute(true, true, false, true);
            // Errors on single statements are collected rather than thrown, so they are only
            // logged and schema creation still counts as done.
            for (Object o : se.getExceptions())
            {
                final Exception ex = (Exception) o;
                Log.DATABASE.warn("Error occurred during database schema creation", ex);
            }
        }
        catch (final Exception ex)
        {
            throw new DaoException(Lsres.get().getString("daoSchemaCreationFailed") + ex.getMessage(), ex);
        }
    }

    public JdbcConnectionAccess getConnectionProvider()
    {
        // Connections come from the current thread's session, so calling this opens a session for
        // the thread if none is open.
        SessionImplementor si = ((SessionImplementor) currentSession());
        return si.getJdbcConnectionAccess();
    }

    public boolean isStarted()
    {
        // True once buildSessionFactory has succeeded; shutdown does not reset it.
        return sessionFactory != null;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    @Override
    public HibernateEventDao getEventDao()
    {
        return eventDao;
    }

    public PropertyDao getPropertyDao()
    {
        return propertyDao;
    }

    public DataDao getDataDao()
    {
        return dataDao;
    }

    @Override
    public ClusterDao getClusterDao()
    {
        return clusterDao;
    }

    @Override
    public GenericDao getGenericDao()
    {
        return genericDao;
    }

    public boolean isManaged(final String table)
    {
        // True if any of the five DAOs claims the table; how names are compared is up to each DAO.
        return propertyDao.isManaged(table) || dataDao.isManaged(table) || eventDao.isManaged(table)
                || clusterDao.isManaged(table)
                || genericDao.isManaged(table);
    }

    public DataTable getStatistics()
    {
        DataRecord res = new DataRecord(RootContext.VFT_DATABASE);
        Statistics s = getSessionFactory().getStatistics();

        // Values are added in a fixed order that must match the columns of VFT_DATABASE: queries,
        // transactions, entity loads, updates, inserts, deletes, then the longest query time.
        res.addLong(s.getQueryExecutionCount());
        res.addLong(s.getTransactionCount());
        res.addLong(s.getEntityLoadCount());
        res.addLong(s.getEntityUpdateCount());
        res.addLong(s.getEntityInsertCount());
        res.addLong(s.getEntityDeleteCount());
        res.addLong(s.getQueryExecutionMaxTime());

        return res.wrap();
    }

    /**
     * Connections of the pool, when the database is reached through a c3p0 pool; zeros otherwise.
     */
    public DataTable getConnectionStatistics()
    {
        DataRecord res = new DataRecord(RootContext.VFT_DATABASE_CONNECTION);
        int connections = 0, idle = 0, busy = 0, unclosed = 0;

        try
        {
            // The pool is reached by unwrapping Hibernate's connection provider to a DataSource;
            // when that is not a c3p0 PooledDataSource all four counts stay zero.
            ConnectionProvider cp = getSessionFactory().getServiceRegistry().getService(ConnectionProvider.class);
            DataSource ds = cp != null && cp.isUnwrappableAs(DataSource.class) ? cp.unwrap(DataSource.class) : null;

            if (ds instanceof PooledDataSource)
            {
                PooledDataSource pds = (PooledDataSource) ds;
                connections = pds.getNumConnectionsDefaultUser();
                idle = pds.getNumIdleConnectionsDefaultUser();
                busy = pds.getNumBusyConnectionsDefaultUser();
                unclosed = pds.getNumUnclosedOrphanedConnectionsDefaultUser();
            }
        }
        catch (Exception ex)
        {
            // Errors are only logged so a table is still returned, holding whatever counts were
            // read before the error and zeros for the rest.
            Log.DATABASE.debug("Error reading connection pool statistics", ex);
        }

        // Order must match the columns of VFT_DATABASE_CONNECTION: total, idle, busy, then
        // unclosed orphaned connections.
        res.addInt(connections);
        res.addInt(idle);
        res.addInt(busy);
        res.addInt(unclosed);

        return res.wrap();
    }

    public DataTable getTableStatistics()
    {
        DataTable res = new DataTable(RootContext.VFT_TABLES);
        Statistics s = getSessionFactory().getStatistics();

        // One record per entity name known to Hibernate's statistics, with load, update, insert
        // and delete counts in that column order.
        String[] entities = s.getEntityNames();
        for (int i = 0; i < entities.length; i++)
        {
            String entity = entities[i];

            EntityStatistics es = s.getEntityStatistics(entity);

            DataRecord rec = res.addRecord();
            rec.addString(entity);
            rec.addLong(es.getLoadCount());
            rec.addLong(es.getUpdateCount());
            rec.addLong(es.getInsertCount());
            rec.addLong(es.getDeleteCount());
        }
        return res;
    }
}
