package com.renretec.linkserver.plugin.persistence.file;

import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.config.ServerRuntimeConfig;
import com.renretec.linkserver.dao.AbstractPersistencePlugin;
import com.renretec.linkserver.dao.DaoFactory;

/**
 * Each call creates a separate factory bound to the given runtime config.
 */
public class FilePersistencePlugin extends AbstractPersistencePlugin {
    @Override
    public DaoFactory createDaoFactory(ServerRuntimeConfig runtimeConfig, ServerConfig serverConfig) {
        return new FileDaoFactory(runtimeConfig, serverConfig);
    }
}
