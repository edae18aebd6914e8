/*
 * Supplies the server with a FileDaoFactory, where only property tables reach disk under the
 * runtime config's home directory; the parent factory and server config pass through unchanged.
 */
package com.renretec.linkserver.plugin.persistence.file;

import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.linkserver.dao.AbstractPersistencePlugin;
import com.renretec.aggregate.common.dao.DaoFactory;

/**
 * Each call creates a separate factory bound to the given runtime config.
 */
public class FilePersistencePlugin extends AbstractPersistencePlugin {
    @Override
    public DaoFactory createDaoFactory(DaoFactory parent, ServerRuntimeConfig runtimeConfig, ServerConfig serverConfig) {
        return new FileDaoFactory(parent, runtimeConfig, serverConfig);
    }
}
