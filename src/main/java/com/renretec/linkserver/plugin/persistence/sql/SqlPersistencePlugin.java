/*
 * Plugs Hibernate-based SQL storage into the server by handing out a DAO factory built from the
 * parent factory and both server configurations.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.linkserver.dao.AbstractPersistencePlugin;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;

/**
 * Hibernate SQL persistence plugin.
 */
public class SqlPersistencePlugin extends AbstractPersistencePlugin
{
    public DaoFactory createDaoFactory(DaoFactory parent, ServerRuntimeConfig runtimeConfig, ServerConfig config)
    {
        // Each call builds a new factory rather than reusing one, and passes this plugin instance
        // along with its arguments.
        return new HibernateDaoFactory(this, parent, runtimeConfig, config);
    }
}
