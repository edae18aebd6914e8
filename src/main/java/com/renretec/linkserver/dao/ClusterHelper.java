/*
 * Prepares the HA-JDBC database cluster once per JVM. It rewrites the dialect attribute in the
 * cluster XML file under the server home directory to match the configured Hibernate dialect, then
 * hands that file to the HA-JDBC driver for the cluster URL. A static flag, read and set only
 * inside the synchronized method, makes repeat calls return at once. DaoFactory uses the same
 * cluster id and file URL when it sets Hibernate's connection properties.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;

import java.sql.Driver;
import java.util.Properties;

public class ClusterHelper
{
  public static final String SYNC_STRATEGY_FULL = "full";
  
  public static final String SYNC_STRATEGY_PARTIAL = "partial";
  
  public static final String STANDARD_DIALECT = "standard";
  
  /**
   * Set only after both steps have run; if the file rewrite throws, it stays false so a later call
   * tries again.
   */
  private static boolean CLUSTER_INITIALIZED = false;
  
  public static final String CLUSTER_ID = "1";
  
  public static final String HA_JDBC_DATABASE_URL = "jdbc:ha-jdbc:" + CLUSTER_ID;
  
  public static final String HA_JDBC_CONFIG = "config";
  
  public static final String CLUSTER_CONFIG_FILE_NAME = "database.cluster.xml";
  
  
  public static synchronized void initializeDatabaseCluster(ServerConfig config, ServerRuntimeConfig runtimeConfig)
  {
    if (CLUSTER_INITIALIZED) return;
    
    String configFilePath = getHaJdbcConfigFilePath(runtimeConfig);
    try
    {
      String configFileContents = FileUtils.readTextFile(configFilePath);
      // The regex matches the first dialect="word" attribute in the file, e.g. dialect="abc", and
      // swaps in the mapped cluster dialect; later dialect attributes are left as they are.
      String converted = configFileContents.replaceFirst("dialect=\\\"\\w+\\\"", "dialect=\"" + getClusterDialect(config.getDatabaseSqlDialect()) + "\"");
      FileUtils.writeTextFile(configFilePath, converted, false);
    } catch (Exception ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
    
    // The driver is asked for property info on the cluster URL, with config pointing at the
    // rewritten file; the returned info is unused.
    Driver stub = new net.sf.hajdbc.sql.Driver();
    Properties properties = new Properties();
    properties.put("config", getHaJdbcConfigFileUrl(runtimeConfig));
    
    try
    {
      // Any exception from this call is ignored, so the initialized flag is set either way.
      stub.getPropertyInfo(HA_JDBC_DATABASE_URL, properties);
    } 
    catch (Exception ex)
    {
    }
    
    CLUSTER_INITIALIZED = true;
  }
  
  private static String getClusterDialect(String hibernateDialect)
  {
    String dialect = com.renretec.linkserver.plugin.persistence.sql.cluster.ClusterHelper.getClusterDialects().get(hibernateDialect);
    // Hibernate dialects with no entry in the map fall back to "standard", the same value as
    // STANDARD_DIALECT.
    return dialect != null ? dialect : "standard";
  }
  
  private static String getHaJdbcConfigFilePath(ServerRuntimeConfig runtimeConfig)
  {
    // The home directory string is joined to the file name with no separator, so it must already
    // end with one.
    return runtimeConfig.getHomeDirectory() + "database.cluster.xml";
  }
  
  static String getHaJdbcConfigFileUrl(ServerRuntimeConfig runtimeConfig)
  {
    return "file:\\" + getHaJdbcConfigFilePath(runtimeConfig);
  }
}
