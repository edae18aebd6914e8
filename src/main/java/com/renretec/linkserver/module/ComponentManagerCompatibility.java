/*
 * Turns a leftover file of comma-separated installed component ids into a list of store modules
 * waiting to be installed. createStoreConfig maps the ids to solution names through
 * getInstalledComponents and gathers the modules of the matching solutions over a store
 * connection. It expands those modules with their dependencies and drops excluded or already
 * installed ones. It then downloads each module's content for the current platform, writes the
 * list under "modulesToInstall" and deletes the file. necessaryCreateStoreConfig is true only
 * while that file exists, so it turns false after a successful run.
 */
package com.renretec.linkserver.module;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.store.client.ClientModule;
import com.renretec.aggregate.common.store.client.ClientSolution;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.module.store.LocalStoreService;
import com.renretec.linkserver.module.store.RemoteStoreService;
import com.renretec.linkserver.module.store.StoreService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ComponentManagerCompatibility {
  
  /**
   * Maps ids read from the compatibility file to solution names. Several ids share one name, which
   * only repeats that name in the list used for the contains test.
   */
  private static final Map<String, String> INSTALLATION_COMPONENTS = new LinkedHashMap<>();
  
  static {
    INSTALLATION_COMPONENTS.put("288", "IoT Platform");
    INSTALLATION_COMPONENTS.put("3219", "Client");
    INSTALLATION_COMPONENTS.put("8434", "Data Center Supervision");
    INSTALLATION_COMPONENTS.put("295", "Network Management");
    INSTALLATION_COMPONENTS.put("299", "SCADA/HMI");
    INSTALLATION_COMPONENTS.put("4394", "Building Automation");
    INSTALLATION_COMPONENTS.put("6930", "Meter Reading");
    INSTALLATION_COMPONENTS.put("7639", "Fleet Management");
    INSTALLATION_COMPONENTS.put("289", "Time and Attendance");
    INSTALLATION_COMPONENTS.put("974", "Access Control");
    INSTALLATION_COMPONENTS.put("1108", "Device Server Management Extension");
    INSTALLATION_COMPONENTS.put("5558", "Offline Documentation");
    INSTALLATION_COMPONENTS.put("13570", "Report Editor");
    INSTALLATION_COMPONENTS.put("13571", "Report Editor");
    INSTALLATION_COMPONENTS.put("13572", "Report Editor");
    INSTALLATION_COMPONENTS.put("13573", "Report Editor");
  }
  
  /**
   * Relative path, so it is resolved against the process working directory.
   */
  private static final String STORE_COMPATIBILITY = "./store_compatibility.txt";
  /**
   * Module ids that are never scheduled, even when a selected solution or a dependency pulls them
   * in.
   */
  private static final List<String> EXCLUDED_MODULES;

  static {
    EXCLUDED_MODULES = new ArrayList<>();
    EXCLUDED_MODULES.add("free-sh-license");
    EXCLUDED_MODULES.add("free-nm-license");
  }

  /**
   * Needs the compatibility file to hold data. If no store can be reached it throws
   * ContextException before anything is saved, and the file stays in place.
   */
  public void createStoreConfig(ContextManager contextManager) throws ContextException {
    Log.CORE.info("Updating modules");
    StoreService storeConnection = createStoreConnection(contextManager);
    DataTable clientModules = storeConnection.getModulesViaFunction();
    List<ClientSolution> solutions = DataTableConversion.beansFromTable(storeConnection.getSolutions(), ClientSolution.class, ClientSolution.FORMAT);
    List<String> oldComponents = getInstalledComponents();
    // Keeps only solutions whose name came from the file. With no readable file the list is empty,
    // yet an empty "modulesToInstall" is still saved and the file deletion is attempted.
    List<ClientSolution> filteredSolutions = solutions.stream().filter(solution -> {
      return oldComponents.contains(solution.getName());
    }).collect(Collectors.toList());
    List<Module> modules = DataTableConversion.beansFromTable(clientModules, ClientModule.class, ClientModule.FORMAT);
    Log.STORE.debug("Modules found: " + modules.size());
    List<Module> res = new ArrayList<>();
    Log.STORE.debug("Solutions found: " + filteredSolutions.size());
    filteredSolutions.forEach(solution -> {
      DataTable moduleIds = solution.getModuleIds();
      moduleIds.forEach(moduleId -> {
        String id = moduleId.getString("id");
        // Linear search for each id; an id missing from the store's module table is skipped
        // silently.
        Optional<Module> module = modules.stream().filter(m -> m.getId().equals(id)).findFirst();
        module.ifPresent(res::add);
      });
    });
    // Dependencies are resolved from the solution modules before res is cleared, because res is
    // reused for the result.
    DataTable dependencies = storeConnection.getModuleDependencies(res);
    Log.STORE.debug("Modules without dependencies: " + res.size());
    // After this, res holds only modules whose ids appear in the dependency table, so a module
    // kept earlier survives only if that table lists it.
    res.clear();
    dependencies.forEach(dep -> {
      String id = dep.getString("id");
      Optional<Module> module = modules.stream().filter(clientModule -> clientModule.getId().equals(id)).findFirst();
      module.ifPresent(res::add);
    });
    DataTable defaultConfig = ModulesManager.loadStoreInfo();
    DataTable installedModules = defaultConfig.rec().getDataTable("modulesInstalled");
    List<Module> installedModulesList = Module.fromDataTable(installedModules);
    Log.STORE.debug("Modules with dependencies: " + res.size());
    Log.STORE.debug("Installed modules: " + installedModulesList.size());
    // Drops excluded and already installed ids; for example res {a, b, free-sh-license} with b
    // installed leaves {a}.
    List<Module> filteredModules = res.stream().filter(module -> {
      return !EXCLUDED_MODULES.contains(module.getId()) && installedModulesList.stream().noneMatch(installedModule -> {
        return installedModule.getId().equals(module.getId());
      });
    }).collect(Collectors.toList());
    Log.CORE.info(filteredModules.size() + " modules will be installed");
    filteredModules.forEach(module -> {
      // Content with an empty platform suits every platform; any other content is downloaded only
      // for the current platform.
      ModulesManager.getActualModuleVersion(module).getContent().stream().filter(content -> {
        return content.getPlatform().isEmpty() || content.getPlatform().equals(ModulesManager.getCurrentPlatform());
      }).forEach(content -> {
        ModulesManager.downloadContentFile(storeConnection, module, content);
      });
    });
    // The connection is needed only for the downloads above, so it is closed before the local
    // config is written.
    storeConnection.disconnect();
    DataTable newModules = new SimpleDataTable(ClientModule.FORMAT);
    filteredModules.forEach((Module module) -> {
      // Trims each module's versions to the actual one, so the saved record names only the version
      // whose content was downloaded.
      module.getVersions().removeIf(version -> !version.equals(ModulesManager.getActualModuleVersion(module)));
      newModules.addRecord(module.toDataRecord());
    });
    // Replaces any previous "modulesToInstall" table in the store info.
    defaultConfig.rec().setValue("modulesToInstall", newModules);
    ModulesManager.saveStoreInfo(defaultConfig);
    // Runs after saving, so the file disappears only once the new list is stored.
    deleteOldConfig();
  }
  
  /**
   * A local store context, if present, is used in place of any remote store.
   */
  private StoreService createStoreConnection(ContextManager contextManager) throws ContextException {
    Context storeServerContext = contextManager.get(ContextUtils.pluginGlobalConfigContextPath("com.renretec.linkserver.plugin.context.store-server"), contextManager.getCallerController());

    if (storeServerContext != null) {
      return new LocalStoreService(storeServerContext);
    }
    return createRemoteStoreConnection(contextManager);
  }
  
  /**
   * Tries each store from the "stores" table in order, and the first one that connects is used. An
   * empty table or failure on every entry ends in the exception below.
   */
  private StoreService createRemoteStoreConnection(ContextManager contextManager) throws ContextException {
    Context configContext = contextManager.get("config", contextManager.getCallerController());
    DataTable storeList = configContext.getVariableClone("stores", Server.getCallerController());
    RemoteStoreService remoteStoreService = null;
    for (DataRecord storeInfo : storeList) {
      String address = storeInfo.getString("address");
      Integer port = storeInfo.getInt("port");
      String username = storeInfo.getString("login");
      String password = storeInfo.getString("password");
      try {
        remoteStoreService = new RemoteStoreService(address, port, username, password);
        remoteStoreService.connect(address, port, username, password);
        break;
      } catch (ContextException exc) {
        // Cleared so that a failure on the last entry leaves null and triggers the exception.
        remoteStoreService = null;
        Log.STORE.debug("An error occurred while trying to connect to a remote store service with address '" + address + "' port '" + port + "' username '" + username + "' ", exc);
      }
    }
    if (remoteStoreService == null) {
      throw new ContextException("Could not connect to any remote store service; " +
          "switch on logging for Store context for more details");
    }
    return remoteStoreService;
  }
  
  /**
   * Returns solution names in file order. Unknown ids are only logged, and a read failure returns
   * an empty list.
   */
  private List<String> getInstalledComponents() {
    List<String> res = new ArrayList<>();
    try {
      String data = FileUtils.readTextFile(STORE_COMPATIBILITY);
      // drop the trailing separator
      data = data.substring(0, data.length() - 1);
      // For example "288,299," was trimmed to "288,299" and splits into two ids.
      String[] ids = data.split(",");
      for (String id : ids) {
        if (INSTALLATION_COMPONENTS.containsKey(id)) {
          res.add(INSTALLATION_COMPONENTS.get(id));
        } else {
          Log.CORE.warn("Unknown installed component: " + id);
        }
      }
      return res;
    } catch (IOException e) {
      Log.CORE.info(e.getMessage(), e);
      return res;
    }
  }
  
  /**
   * True while the compatibility file exists.
   */
  public boolean necessaryCreateStoreConfig() {
    return Files.exists(Paths.get(STORE_COMPATIBILITY));
  }
  
  /**
   * A delete failure is only logged, so the file may remain and make necessaryCreateStoreConfig
   * true again.
   */
  private void deleteOldConfig() {
    try {
      Files.deleteIfExists(Paths.get(STORE_COMPATIBILITY));
    } catch (IOException e) {
      Log.CORE.info(e.getMessage(), e);
    }
  }
}
