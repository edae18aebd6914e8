/*
 * Routes event, property and data DAO lookups straight to the SQL backend whatever the storage
 * settings are, building and starting it on first call. start() is inherited, so the setting-based
 * selection still fills the parent's fields, but the password changes and event storage setup it
 * performs go through these overrides and hence through SQL.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DataDao;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.linkserver.config.DefaultServerRuntimeConfig;
import com.renretec.linkserver.plugin.ServerPluginDirector;

public class MetaDAOFactoryTest extends MetaDAOFactory {

    public MetaDAOFactoryTest(ServerPluginDirector pluginDirector, DefaultServerRuntimeConfig serverRuntimeConfig, ServerConfig serverConfig) {
        super(pluginDirector, serverRuntimeConfig, serverConfig);
    }

    @Override
    public EventDao getEventDao() {
        return getSqlDaoFactory().getEventDao();
    }

    @Override
    public PropertyDao getPropertyDao() {
        return getSqlDaoFactory().getPropertyDao();
    }

    @Override
    public DataDao getDataDao() {
        return getSqlDaoFactory().getDataDao();
    }
}
