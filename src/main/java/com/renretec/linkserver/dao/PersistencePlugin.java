package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;

/**
 * Allows applying wrappers to the DAO factory, forming a chain of factories.
 */
public interface PersistencePlugin {

  /**
   * parent is the factory being wrapped. The return value becomes the next link in the chain.
   */
  DaoFactory createDaoFactory(DaoFactory parent, ServerRuntimeConfig runtimeConfig, ServerConfig config);
}
