/*
 * Runs as a standalone tool that loads a server configuration file, or defaults when the file is
 * absent, shows it for editing and saves it back. The components service is initialized and
 * started, dependencies are loaded and the security director is started before the configuration
 * context is built and edited. Errors are logged, and the process always exits with status 0.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.services.ComponentService;
import com.renretec.aggregate.common.services.ServiceHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.util.ResourceHelper;

import java.io.File;

public class ServerConfigurator {
  public static void main(String[] args) {
    // The first argument names the file; without one, server.xml in the working directory is used.
    String configFileName = args.length > 0 ? args[0] : "server.xml";

    Log.start();

    try {
      Log.CONFIG.info("Starting server configurator");

      ComponentService components = ServiceHelper.getComponentService();
      if (components == null) {
        throw new IllegalStateException("Components service not available");
      }

      components.initialize();
      components.start(ResourceHelper.getCustomizationUrl());

      Server.loadDependencies();

      File configFile = new File(configFileName);
      ServerConfig config = configFile.exists() ? ConfigManager.load(configFileName) : new DefaultServerConfig();

      Server.startSecurityDirector();
      DefaultContextManager cm = new DefaultContextManager(false);
      // Binds the hidden property of databaseTestConnection in the database format to true before
      // the context is created from that format.
      ConfigContext.VFT_DATABASE.addBinding("databaseTestConnection#hidden", (new Boolean(true)).toString());
      ConfigContext configContext = new ConfigContext(config, true);
      cm.setRoot(configContext);
      int result = components.editProperties(Lsres.get().getString("confServerConfiguration"), configContext);
      // 0 means the dialog was confirmed
      if (result == 0) {
        ConfigManager.save(configFileName, config);
      }
    } catch (Exception ex) {
      Log.CONFIG.error("Error running server configurator", ex);
    }

    // Reached on success and after a logged error alike.
    System.exit(0);
  }
}
