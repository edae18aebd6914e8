package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;

/**
 * A plugin providing storage. The factory it creates may wrap a parent factory, forming a chain.
 */
public interface PersistencePlugin extends AggreGatePlugin
{
  DaoFactory createDaoFactory(DaoFactory parent, ServerRuntimeConfig runtimeConfig, ServerConfig config);
}
