/*
 * Variant of MetaDAOFactory whose event, property and data DAOs are all taken directly from
 * getSqlDaoFactory() instead of the parent's own lookup. Construction passes the plugin director
 * and both server configurations unchanged to the parent.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DataDao;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.linkserver.plugin.ServerPluginDirector;

public class TestMetaDAOFactory extends MetaDAOFactory {

  public TestMetaDAOFactory(ServerPluginDirector pluginDirector, ServerRuntimeConfig serverRuntimeConfig, ServerConfig serverConfig) {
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
