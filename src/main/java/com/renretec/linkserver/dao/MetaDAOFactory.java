/*
 * Picks, for each kind of stored entity, which backend factory (SQL, NoSQL or file) supplies the
 * data, property, event and cluster DAOs, based on numeric storage settings in the server
 * configuration. Backend factories are built lazily from persistence plugins on first use and
 * started at once, so only backends named by the settings are created. start() must run before the
 * event, property, data and cluster getters return anything but null. It selects the DAOs, then
 * applies command-line password changes through the chosen property DAO, then prepares event
 * storages through the chosen event DAO. The generic DAO and the statistics always come from the
 * SQL backend.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.dao.ClusterDao;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.dao.DataDao;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.dao.GenericDao;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.cluster.JgroupsClusterDao;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.user.UserUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

public class MetaDAOFactory implements DaoFactory {
    private final ServerPluginDirector pluginDirector;
    private final ServerRuntimeConfig serverRuntimeConfig;
    private final ServerConfig serverConfig;

    /**
     * Each backend factory is null until its lazy getter first builds it, and shutdown() uses that
     * null to skip backends that were never created.
     */
    private DaoFactory sqlDaoFactory;
    private DaoFactory noSqlDaoFactory;
    private DaoFactory fileDaoFactory;

    // DAO's for each entity
    private EventDao eventDao;
    private PropertyDao propertyDao;

    /**
     * Set only by initDaos, so these stay null until start() has run.
     */
    private DataDao dataDao;
    private ClusterDao clusterDao;

    /**
     * Only stores the collaborators, so nothing is contacted until start() or a lazy factory
     * getter is called.
     */
    public MetaDAOFactory(ServerPluginDirector pluginDirector, ServerRuntimeConfig serverRuntimeConfig, ServerConfig serverConfig) {
        this.pluginDirector = pluginDirector;
        this.serverRuntimeConfig = serverRuntimeConfig;
        this.serverConfig = serverConfig;
    }

    /**
     * The steps run in this order because the password step reads through getPropertyDao and the
     * storage step through getEventDao, and both return null until initDaos has run. A
     * DaoException from a password change ends start before event storages are prepared.
     */
    @Override
    public void start() throws DaoException {
      //Prepare DAO's
        initDaos();
      //Apply account password changes given in command line
        processPasswordChanges();
        //Prepare event storages according to server configuration
        getEventDao().getStorageManager().initializeEventStorages(getEventDao().getStorageManager().fetchEventStorages(), DaoHelper.shouldCreateStorage(serverRuntimeConfig));
    }

    /**
     * Each setting is an Integer compared against an int, so it is unboxed, and a null setting
     * throws NullPointerException rather than the IllegalStateException below.
     */
    private void initDaos() {
        // searching for DataDAO: 1 - SQL, 3 - NoSQL, 4 - file
        Integer storageConfig = serverConfig.getDatabaseBinaryDataStorage();
        // For example, a binary data setting of 3 builds or reuses the NoSQL factory and takes its
        // data DAO. Unlike the property setting, 2 is rejected here.
        if (1 == storageConfig)
            this.dataDao = getSqlDaoFactory().getDataDao();
        else if (3 == storageConfig)
            this.dataDao = getNoSqlDaoFactory().getDataDao();
        else if (4 == storageConfig)
            this.dataDao = getFileDaoFactory().getDataDao();
        else
            throw new IllegalStateException("Invalid data DAO type: " + serverConfig.getDatabaseBinaryDataStorage());

        // searching for PropertyDAO: 1 - SQL, 2 and 3 - NoSQL, 4 - file
        storageConfig = serverConfig.getDatabaseConfigurationStorage();

        // Both 2 and 3 map to the NoSQL backend here, and any other value such as 5 throws
        // IllegalStateException.
        if (1 == storageConfig)
            this.propertyDao = getSqlDaoFactory().getPropertyDao();
        else if ((2 == storageConfig) || (3 == storageConfig))
            this.propertyDao = getNoSqlDaoFactory().getPropertyDao();
        else if (4 == storageConfig)
            this.propertyDao = getFileDaoFactory().getPropertyDao();
        else
            throw new IllegalStateException("Invalid property DAO type: " + serverConfig.getDatabaseConfigurationStorage());

        // searching for EventDAO: 1 - SQL, 3 - NoSQL, 0 - none
        storageConfig = serverConfig.getDatabaseEventHistoryStorage();
        // A setting of 0 installs StubEventDao, built with this factory and the property DAO
        // chosen just above, so property selection has to come first. storageConfig still holds
        // the event setting when the cluster DAO is picked next, so the cluster DAO follows the
        // event backend: 1 gives SQL, 3 gives NoSQL, and 0 gives the default.
        if (1 == storageConfig)
            this.eventDao = getSqlDaoFactory().getEventDao();
        else if (3 == storageConfig)
            this.eventDao = getNoSqlDaoFactory().getEventDao();
        else if (0 == storageConfig)
            this.eventDao = new StubEventDao(this, propertyDao);
        else
            throw new IllegalStateException("Invalid event DAO type: " + serverConfig.getDatabaseEventHistoryStorage());

        // choosing cluster DAO for event database or default JGroups cluster DAO
        if (1 == storageConfig)
            this.clusterDao = getSqlDaoFactory().getClusterDao();
        else if (3 == storageConfig)
            this.clusterDao = getNoSqlDaoFactory().getClusterDao();
        else
            this.clusterDao = getDefaultClusterDao();

    }

    /**
     * Shuts down only factories that a lazy getter actually built. An exception from one stops the
     * remaining shutdowns in this order.
     */
    @Override
    public void shutdown() throws DaoException {
        if (sqlDaoFactory != null) {
            sqlDaoFactory.shutdown();
        }
        if (noSqlDaoFactory != null) {
            noSqlDaoFactory.shutdown();
        }
        if (fileDaoFactory != null) {
            fileDaoFactory.shutdown();
        }
    }

    /**
     * Builds the SQL factory once from its persistence plugin, passing this meta factory as the
     * owner, and starts it. A start failure is only logged, so the unstarted factory is still
     * stored and returned, and later calls reuse it without retrying start.
     */
    public DaoFactory getSqlDaoFactory() {
        if (sqlDaoFactory == null) {
            sqlDaoFactory = pluginDirector.getPersistencePlugin("com.renretec.linkserver.plugin.persistence.sql").createDaoFactory(this, serverRuntimeConfig, serverConfig);
            try {
                sqlDaoFactory.start();
            } catch (DaoException ex) {
                Log.DATABASE.error("Unable to initialize SQL DAO", ex);
            }
        }
        return sqlDaoFactory;
    }

    /**
     * Same lazy build-then-start pattern as the SQL getter, for the NoSQL plugin, and a start
     * failure is likewise only logged.
     */
    public DaoFactory getNoSqlDaoFactory() {
        if (noSqlDaoFactory == null) {
            noSqlDaoFactory = pluginDirector.getPersistencePlugin("com.renretec.linkserver.plugin.persistence.nosql").createDaoFactory(this, serverRuntimeConfig, serverConfig);
            try {
                noSqlDaoFactory.start();
            } catch (DaoException ex) {
                Log.DATABASE.error("Unable to initialize NOSQL DAO", ex);
            }
        }
        return noSqlDaoFactory;
    }

    /**
     * Same lazy build-then-start pattern for the file plugin.
     */
    public DaoFactory getFileDaoFactory() {
        if (fileDaoFactory == null) {
            fileDaoFactory = pluginDirector.getPersistencePlugin("com.renretec.linkserver.plugin.persistence.file").createDaoFactory(this, serverRuntimeConfig, serverConfig);
            try {
                fileDaoFactory.start();
            } catch (DaoException ex) {
                Log.DATABASE.error("Unable to initialize file DAO", ex);
            }
        }
        return fileDaoFactory;
    }

    /**
     * These four getters return whatever initDaos selected and are null before start().
     */
    @Override
    public EventDao getEventDao() {
        return eventDao;
    }

    @Override
    public PropertyDao getPropertyDao() {
        return propertyDao;
    }

    @Override
    public DataDao getDataDao() {
        return dataDao;
    }

    @Override
    public ClusterDao getClusterDao() {
        return clusterDao;
    }

    /**
     * Used when the event setting is 0, giving a JgroupsClusterDao built from the server
     * configuration.
     */
    private ClusterDao getDefaultClusterDao() {
        return new JgroupsClusterDao(serverConfig);
    }

    /**
     * Always SQL-backed whatever the storage settings are, so the first call creates and starts
     * the SQL factory even when no setting is 1.
     */
    @Override
    public GenericDao getGenericDao() {
        return getSqlDaoFactory().getGenericDao();
    }

    /**
     * Any exception, including one raised while building the SQL factory, yields an empty table in
     * the RootContext.VFT_DATABASE format instead of propagating.
     */
    @Override
    public DataTable getStatistics() {
        try {
            return getSqlDaoFactory().getStatistics();
        } catch (Exception ignored) {
            return new SimpleDataTable(RootContext.VFT_DATABASE);
        }
    }

    /**
     * Falls back the same way, to an empty table in the RootContext.VFT_TABLES format.
     */
    @Override
    public DataTable getTableStatistics() {
        try {
            return getSqlDaoFactory().getTableStatistics();
        } catch (Exception ignored) {
            return new SimpleDataTable(RootContext.VFT_TABLES);
        }
    }

    /**
     * Falls back the same way, to an empty table in the RootContext.VFT_DATABASE_CONNECTION
     * format.
     */
    @Override
    public DataTable getConnectionStatistics() {
        try {
            return getSqlDaoFactory().getConnectionStatistics();
        } catch (Exception ignored) {
            return new SimpleDataTable(RootContext.VFT_DATABASE_CONNECTION);
        }
    }

    /**
     * Applies each username in the command-line map in turn. The first failure is wrapped in a
     * DaoException with the localized message plus the cause's message, and the loop stops there,
     * while changes already saved for earlier users remain.
     */
    private void processPasswordChanges() throws DaoException {
        Map<String, String> changes = serverRuntimeConfig.getCommandLinePasswordChangesList();

        for (String username : changes.keySet()) {
            try {
                String password = changes.get(username);

                Log.CORE.warn("Changing password for account '" + username + "'");

                Integer passExpirationPeriod = null;
                Date expirationDate = null;
                // The password settings table is optional. When it is absent, the password is not
                // validated and no expiration date is set.
                DataTable passwordSettings = getPropertyDao().getDataTable(new EntityReference("config", "passwordSettings"));

                if (passwordSettings != null) {
                    String err = UserUtils.checkPassword(passwordSettings.rec(), username, password);
                    if (err != null) {
                        throw new DaoException(err);
                    }

                    // For example, a period of 30 gives an expiration 30 days from now. A period
                    // of 0 or less still computes a date, but null is stored for the expiration.
                    passExpirationPeriod = passwordSettings.rec().getInt("passwordExpirationPeriod");
                    expirationDate = DateUtils.addDays(new Date(), passExpirationPeriod);
                }

                // The account record sits under the childInfo entity in the user's context, and
                // only its password and expiration fields change before it is written back. A
                // missing record fails inside the try and surfaces as a DaoException.
                EntityReference key = new EntityReference(ContextUtils.userContextPath(username), "childInfo");
                DataTable userInfo = getPropertyDao().getDataTable(key);
                userInfo.rec().setValue("password", password);
                userInfo.rec().setValue("passwordExpirationDate", passExpirationPeriod != null && passExpirationPeriod > 0 ? expirationDate : null);

                getPropertyDao().saveDataTable(key, userInfo);

            } catch (Exception ex) {
                throw new DaoException(MessageFormat.format(Lsres.get().getString("daoErrChangingPassword"), username) + ex.getMessage(), ex);
            }
        }
    }

}
