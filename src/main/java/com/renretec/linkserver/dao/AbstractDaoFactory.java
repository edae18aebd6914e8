/*
 * Base for DAO factories that holds the server config, the runtime config and an optional parent
 * factory; start and shutdown do nothing unless a subclass overrides them.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;

public abstract class AbstractDaoFactory implements DaoFactory {

  private final ServerRuntimeConfig runtimeConfig;
  private final ServerConfig config;
  private final DaoFactory parent;

  public AbstractDaoFactory(DaoFactory parent, ServerConfig config, ServerRuntimeConfig runtimeConfig){
    this.parent = parent;
    this.runtimeConfig = runtimeConfig;
    this.config = config;
  }

  @Override
  public void start() throws DaoException {
  }

  @Override
  public void shutdown() throws DaoException {
  }

  /**
   * A factory without a parent acts as its own master; otherwise the direct parent is returned,
   * not the parent's own master.
   */
  public DaoFactory getMasterDaoFactory() {
    return parent != null ? parent : this;
  }

  public ServerRuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
  }
  
  public ServerConfig getConfig()
  {
    return config;
  }
}
