/*
 * Holds runtime state for one server run: command-line options, the first-launch, upgrade, GUI,
 * safe and service flags, the home directory and the active event writers. update reads the
 * persisted server configuration to set first-launch, upgrade and GUI mode. It then writes back
 * the current version and a cleared first-launch flag. The event-writer list is shared state,
 * guarded for adds and termination by synchronizing on the list itself.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.event.EventWriter;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.linkserver.Server;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DefaultServerRuntimeConfig implements ServerRuntimeConfig {
  private String commandLineConfigFilename = null;
  private boolean commandLineCreateDatabase = false;
  private boolean commandLineUpdateDatabase = false;
  /**
   * Insertion-ordered and returned directly by its getter, so callers add entries to this map
   * itself.
   */
  private final Map<String, String> commandLinePasswordChangesList = new LinkedHashMap<String, String>();
  private String commandLineDatabaseSchemaUpdateFilename = null;
  private String commandLineStartupScriptFilename = null;

  private boolean upgradeMode = false;

  private boolean guiMode = false;

  private boolean safeMode = false;

  private boolean serviceMode = false;
  private boolean firstLaunch = false;
  private final List<EventWriter> eventWriters = new LinkedList<EventWriter>();
  private String homeDirectory;
  
  /**
   * Starts from the working directory, normalized to end with a separator.
   */
  public DefaultServerRuntimeConfig() {
    setHomeDirectory(System.getProperty("user.dir"));
  }

  public void update(DefaultServerConfig config) {
    // Both checks read the stored values before they are overwritten below, so the write-back must
    // stay after them.
    if (config.isFirstLaunch()) {
      Log.CORE.info("First launch detected");
      setFirstLaunch(true);
    }
    
    // Example: a current version number of 5 and a stored previous version of 4 turn upgrade mode
    // on and then store 5. The next update then sees no upgrade.
    if (Server.getVersionAsNumber() > config.getPreviousVersion()) {
      Log.CORE.info("Enabling upgrade mode");
      setUpgradeMode(true);
    }
    
    config.setPreviousVersion(Server.getVersionAsNumber());
    config.setFirstLaunch(false);
    
    // The GUI decision comes after the write-back and reads only the GUI mode setting.
    detectGuiMode(config);
  }
  
  private void detectGuiMode(ServerConfig config) {
    // Only the first character counts: 'a' follows whether a display is available, 'n' turns the
    // GUI off and 'y' turns it on. Any other character leaves the current flag unchanged, and an
    // empty string throws StringIndexOutOfBoundsException.
    switch (config.getConfigGuiMode().charAt(0)) {
      case 'a':
        if (!GraphicsEnvironment.isHeadless()) {
          setGuiMode(true);
        } else {
          setGuiMode(false);
        }
        break;
      case 'n':
        setGuiMode(false);
        break;
      case 'y':
        setGuiMode(true);
        break;
    }
  }
  
  public void setHomeDirectory(String dir) {
    homeDirectory = dir;
    // Appends the platform separator when the path ends in neither a slash nor a backslash, so
    // "/opt/ls" becomes "/opt/ls/". A null dir throws NullPointerException.
    if (!homeDirectory.endsWith("/") && !homeDirectory.endsWith("\\")) {
      homeDirectory += File.separator;
    }
  }

  public String getHomeDirectory() {
    return homeDirectory;
  }

  public String getDevicePluginsDir() {
    // Depends on the trailing separator added by setHomeDirectory; for example, "/opt/ls/" gives
    // "/opt/ls/plugins/device/".
    return homeDirectory + "plugins/" + "device/";
  }
  
  public void setCommandLineUpdateDatabase(boolean commandLineUpdateDatabase) {
    this.commandLineUpdateDatabase = commandLineUpdateDatabase;
  }

  public void setCommandLineConfigFilename(String commandLineConfigFilename) {
    this.commandLineConfigFilename = commandLineConfigFilename;
  }

  public void setCommandLineCreateDatabase(boolean commandLineCreateDatabase) {
    this.commandLineCreateDatabase = commandLineCreateDatabase;
  }

  public void setUpgradeMode(boolean upgradeMode) {
    this.upgradeMode = upgradeMode;
  }

  public void setGuiMode(boolean guiMode) {
    this.guiMode = guiMode;
  }

  public void setFirstLaunch(boolean firstLaunch) {
    this.firstLaunch = firstLaunch;
  }

  public void setCommandLineDatabaseSchemaUpdateFilename(String commandLineDatabaseSchemaUpdateFilename) {
    this.commandLineDatabaseSchemaUpdateFilename = commandLineDatabaseSchemaUpdateFilename;
  }

  public void setCommandLineStartupScriptFilename(String commandLineStartupScriptFilename) {
    this.commandLineStartupScriptFilename = commandLineStartupScriptFilename;
  }

  public List<EventWriter> getEventWriters() {
    // A read-only view over the live list, so writers added later appear in it.
    return Collections.unmodifiableList(eventWriters);
  }

  public void terminateEventWriters() {
    // Each writer is terminated before the list is emptied, all under the same lock that
    // addEventWriter takes.
    synchronized (eventWriters) {
      for (EventWriter writer : eventWriters) {
        writer.terminate();
      }
      eventWriters.clear();
    }
  }

  public void addEventWriter(EventWriter eventWriter) {
    synchronized (eventWriters) {
      eventWriters.add(eventWriter);
    }
  }

  @Override
  public boolean isCommandLineCreateDatabase() {
    return commandLineCreateDatabase;
  }

  public String getCommandLineConfigFilename() {
    return commandLineConfigFilename;
  }

  @Override
  public boolean isCommandLineUpdateDatabase() {
    return commandLineUpdateDatabase;
  }

  @Override
  public boolean isUpgradeMode() {
    return upgradeMode;
  }

  public boolean isGuiMode() {
    return guiMode;
  }

  public Map<String, String> getCommandLinePasswordChangesList() {
    return commandLinePasswordChangesList;
  }

  @Override
  public boolean isFirstLaunch() {
    return firstLaunch;
  }

  public String getCommandLineDatabaseSchemaUpdateFilename() {
    return commandLineDatabaseSchemaUpdateFilename;
  }

  public String getCommandLineStartupScriptFilename() {
    return commandLineStartupScriptFilename;
  }

  public boolean isServiceMode() {
    return serviceMode;
  }

  public void setServiceMode(boolean serviceMode) {
    this.serviceMode = serviceMode;
  }

  /**
   * Gets whether server should be started in the "safe" mode.
   */
  public boolean isSafeMode() {
    return safeMode;
  }

  /**
   * Sets whether server should be started in the "safe" mode.
   */
  public void setSafeMode(boolean safeMode) {
    this.safeMode = safeMode;
  }
}
