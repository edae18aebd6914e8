/*
 * Holds the settings of one server run as getter/setter pairs. Most come from the command line: a
 * config file, database creation or update, a schema update file, password changes and a startup
 * script. The rest are the home directory and run modes.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.event.EventWriter;

import java.util.List;
import java.util.Map;

/**
 * State of one run of the server, taken from its command line and environment and not saved:
 * home directory, start modes and database actions asked for.
 */
public interface ServerRuntimeConfig
{
  public String getCommandLineConfigFilename();
  
  public void setCommandLineConfigFilename(String commandLineConfigFilename);
  
  public boolean isCommandLineCreateDatabase();
  
  public void setCommandLineCreateDatabase(boolean commandLineCreateDatabase);
  
  public String getCommandLineDatabaseSchemaUpdateFilename();
  
  public void setCommandLineDatabaseSchemaUpdateFilename(String commandLineDatabaseSchemaUpdateFilename);
  
  /**
   * Has no setter, and neither does getEventWriters; callers receive the map or list and cannot
   * replace it through this interface.
   */
  public Map<String, String> getCommandLinePasswordChangesList();
  
  public String getCommandLineStartupScriptFilename();
  
  public void setCommandLineStartupScriptFilename(String commandLineStartupScriptFilename);
  
  public boolean isCommandLineUpdateDatabase();
  
  public void setCommandLineUpdateDatabase(boolean commandLineUpdateDatabase);
  
  public List<EventWriter> getEventWriters();
  
  public boolean isFirstLaunch();
  
  public void setFirstLaunch(boolean firstLaunch);
  
  public boolean isGuiMode();
  
  public void setGuiMode(boolean guiMode);
  
  public String getHomeDirectory();
  
  public void setHomeDirectory(String dir);
  
  /**
   * Safe, service, upgrade and GUI modes and first launch are independent booleans. Nothing in
   * this interface keeps them mutually exclusive.
   */
  public boolean isSafeMode();
  
  public void setSafeMode(boolean safeMode);
  
  public boolean isServiceMode();
  
  public void setServiceMode(boolean serviceMode);
  
  public boolean isUpgradeMode();
  
  public void setUpgradeMode(boolean upgradeMode);
}
