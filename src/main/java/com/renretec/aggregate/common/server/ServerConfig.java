/*
 * Exposes server settings mostly as read accessors. Only the database driver, URL, username,
 * password and SQL dialect, the first-launch flag, the server description and the web-server
 * switch have setters here, so those are the only settings this interface lets callers change.
 */
package com.renretec.aggregate.common.server;

/**
 * Settings of the server kept in its configuration file: identity, client ports, database and
 * cluster, thread pools.
 */
public interface ServerConfig
{
  public int getClientPort();
  
  public String getClusterHeartbeatHelperUrls();
  
  public String getClusterHeartbeatInterfaceAddress();
  
  /**
   * Returns a boxed Integer, unlike getClientPort, so an implementation may answer null, and
   * callers should check before unboxing.
   */
  public Integer getClusterHeartbeatPort();
  
  public int getClusterRole();
  
  public String getConfigGuiMode();
  
  public int getDatabaseBatchSize();
  
  /**
   * Boxed like the configuration and event history storage getters, so null is a possible answer.
   */
  public Integer getDatabaseBinaryDataStorage();
  
  public long getDatabaseCheckoutTimeout();
  
  public boolean isDatabaseCluster();
  
  public Integer getDatabaseConfigurationStorage();
  
  public boolean isDatabaseDisablePooling();
  
  public String getDatabaseDriver();
  
  public void setDatabaseDriver(String databaseDriver);
  
  public Integer getDatabaseEventHistoryStorage();
  
  public int getDatabaseMaximumPoolSize();
  
  public int getDatabaseMinimumPoolSize();
  
  public String getDatabasePassword();
  
  public void setDatabasePassword(String databasePassword);
  
  public String getDatabaseSqlDialect();
  
  public void setDatabaseSqlDialect(String databaseSqlDialect);
  
  public String getDatabaseUrl();
  
  public void setDatabaseUrl(String valueOfUrl);
  
  public String getDatabaseUsername();
  
  public void setDatabaseUsername(String databaseUsername);
  
  public int getExtMaxSyncThreads();
  
  public boolean isFirstLaunch();
  
  public void setFirstLaunch(boolean firstLaunch);
  
  public boolean isNetAdminEnabled();
  
  public int getNetAdminPort();
  
  public String getPluginsAdditionalDirs();
  
  /**
   * Write-only through this interface, since no matching getter is declared.
   */
  public void setServerDescription(String serverDescription);
  
  /**
   * Switches the server's embedded web server on or off.
   */
  public void setWebServerEnabled(boolean webServerEnabled);
}
