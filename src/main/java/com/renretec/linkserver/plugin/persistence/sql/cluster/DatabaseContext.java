/*
 * A JNDI context whose lookups ignore the requested name and return a new HA-JDBC cluster
 * DataSource, built from the server's database credentials and HA-JDBC config file. Name parsing
 * always uses DatabaseNameParser, and each lookup also registers its configuration manager with
 * the Server.
 */
package com.renretec.linkserver.plugin.persistence.sql.cluster;

import com.renretec.linkserver.Server;
import com.renretec.linkserver.cluster.DatabaseNameParser;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

import net.sf.hajdbc.sql.DataSource;
import net.sf.hajdbc.sql.DataSourceDatabaseClusterConfiguration;

public class DatabaseContext extends InitialContext {

  public DatabaseContext() throws NamingException {
    // Lazy mode defers loading the default JNDI environment until it is first needed.
    super(true);
  }

  public DatabaseContext(boolean lazy) throws NamingException {
    // The flag is ignored, so this context is always lazy.
    this();
  }

  public DatabaseContext(Hashtable<?, ?> environment) throws NamingException {
    // Unlike the other constructors, this one initializes at once with the given environment.
    super(environment);
  }

  @Override
  public NameParser getNameParser(String name) throws NamingException {
    return new DatabaseNameParser();
  }

  @Override
  public NameParser getNameParser(Name name) throws NamingException {
    return new DatabaseNameParser();
  }

  @Override
  public Object lookup(String name) throws NamingException {
    // A malformed string fails here with InvalidNameException before any data source is built.
    return lookup(new CompositeName(name));
  }

  @Override
  public Object lookup(Name name) throws NamingException {
    try {
      // Every lookup, whatever the name, builds a fresh cluster data source from current server
      // config and replaces the server's registered configuration manager.
      ServerConfig sc = Server.getConfig();
      ServerRuntimeConfig src = Server.getRuntimeConfig();
      DataSource ds = new DataSource();
      // The cluster id is fixed, so all lookups share one cluster definition read from the HA-JDBC
      // config file.
      ds.setCluster("1");
      ds.setUser(sc.getDatabaseUsername());
      ds.setPassword(sc.getDatabasePassword());
      DatabaseClusterConfigurationManager factory = new DatabaseClusterConfigurationManager(sc, DataSourceDatabaseClusterConfiguration.class,
              new File(ClusterHelper.getHaJdbcConfigFilePath(src)).toURI().toURL());
      ds.setConfigurationFactory(factory);
      // Each lookup overwrites this registration, so the Server holds the most recent manager.
      Server.setDatabaseClusterConfigurationManager(factory);

      return ds;
    } catch (MalformedURLException ex) {
      // Rethrown unchecked, so callers catching only NamingException will not catch a bad config
      // path.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
}
