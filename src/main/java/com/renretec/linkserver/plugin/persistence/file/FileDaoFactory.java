/*
 * Builds the file-based DAOs, passing the parent factory and both configs to the base class. The
 * property DAO is given a folder: the properties subfolder of the data folder under the runtime
 * config's home directory. The other DAOs are built with no arguments, each getter making a new
 * instance. Start and shutdown do nothing, so a getter needs no earlier call to work.
 */
package com.renretec.linkserver.plugin.persistence.file;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.linkserver.dao.AbstractDaoFactory;
import com.renretec.aggregate.common.dao.ClusterDao;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.dao.DataDao;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.dao.GenericDao;
import com.renretec.aggregate.common.dao.PropertyDao;

import java.io.File;

public class FileDaoFactory extends AbstractDaoFactory {
    /**
     * The leading slash does not make the path absolute, because File(parent, child) resolves it
     * under the parent. A home of "/srv" gives "/srv/data".
     */
    private static final String DATA_FOLDER = "/data";
    private static final String PROPERTIES_FOLDER = "/properties";

    private final ServerRuntimeConfig runtimeConfig;

    public FileDaoFactory(DaoFactory parent, ServerRuntimeConfig runtimeConfig, ServerConfig config) {
        super(parent, config, runtimeConfig);
        // Kept here so getBaseFolder can read the home directory whenever a property DAO is made.
        this.runtimeConfig = runtimeConfig;
    }

    @Override
    public void start() throws DaoException {
    }

    @Override
    public void shutdown() throws DaoException {
    }

    private File getBaseFolder() {
        // This is resolved on every call rather than cached, so each new property DAO uses
        // whatever home directory the runtime config reports at that moment.
        return new File(new File(runtimeConfig.getHomeDirectory()), DATA_FOLDER);
    }

    @Override
    public EventDao getEventDao() {
        return new FileEventDao();
    }

    @Override
    public PropertyDao getPropertyDao() {
        // Each call makes a new DAO, whose constructor creates this folder if it is absent. A home
        // of "/opt/server" gives "/opt/server/data/properties".
        return new FilePropertyDao(new File(getBaseFolder(), PROPERTIES_FOLDER));
    }

    @Override
    public DataDao getDataDao() {
        return new FileDataDao();
    }

    @Override
    public ClusterDao getClusterDao() {
        return new FileClusterDao();
    }

    @Override
    public GenericDao getGenericDao() {
        return new FileGenericDao();
    }

    @Override
    public DataTable getStatistics() {
        // Returns null rather than an empty table, as the two statistics methods below also do, so
        // callers must check for it.
        return null;
    }

    @Override
    public DataTable getTableStatistics() {
        return null;
    }

    @Override
    public DataTable getConnectionStatistics() {
        return null;
    }
}
