package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.config.ServerRuntimeConfig;
import com.renretec.linkserver.dao.AbstractPersistencePlugin;
import com.renretec.linkserver.dao.DaoFactory;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;

/**
 * Hibernate SQL persistence plugin.
 */
public class SqlPersistencePlugin extends AbstractPersistencePlugin
{
    public DaoFactory createDaoFactory(ServerRuntimeConfig runtimeConfig, ServerConfig config)
    {
        return new HibernateDaoFactory(this, runtimeConfig, config);
    }
}
