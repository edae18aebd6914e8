/*
 * Standalone entry point that loads the settings file named by the first argument, or a default
 * ServerConfig when that file is missing, then prepares the database and context layers and shows
 * the settings in a modal properties dialog. The settings are written back only when the dialog
 * returns 0.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.client.gui.dialog.PropertiesDialog;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;

import java.io.File;

import org.apache.log4j.Logger;

public class ServerConfigurator
{
    public static void main(String[] args)
    {
        // Only the first argument is read; any further arguments are ignored.
        String configFileName = args.length > 0 ? args[0] : "server.xml";
        
        Log.start();
        try
        {
            Logger.getLogger("ag.config").info("Starting server configurator");
            
            ComponentHelper.initialStartup();
            
            ResourceManager.initialize(Resource.class);
            
            LinkServer.loadDependencies();
            
            File configFile = new File(configFileName);
            
            // A missing file is not an error here: the constructor's defaults are edited and, on
            // confirm, saved under this name.
            ServerConfig config = configFile.exists() ? ConfigManager.load(configFileName) : new ServerConfig();
            
            // The database is initialised from the config just loaded, so the dialog works against
            // the configured database settings.
            LinkServer.initDatabase(LinkServer.getRuntimeConfig(), config);
            
            LinkServer.getDaoFactory().rebuildSessionFactory();
            
            DefaultContextManager cm = new DefaultContextManager(false);
            
            // The config context becomes the root of a fresh context manager, and the editor uses
            // that manager's caller controller.
            ConfigContext configContext = new ConfigContext(config, true);
            
            cm.setRoot(configContext);
            
            PropertiesEditor pe = new PropertiesEditor(null, configContext, null, null, false, true, false, false, "default");
            pe.getModel().setCallerController(cm.getCallerController());
            
            PropertiesDialog pd = new PropertiesDialog(null, Lsres.get().getString("confServerConfiguration"), true, pe);
            
            // 0 means the dialog was confirmed
            if (pd.run() == 0)
            {
                ConfigManager.save(configFileName, config);
            }
        }
        catch (Exception ex)
        {
            Logger.getLogger("ag.config").error("Error running server configurator", ex);
        }
        // Runs after both the success path and a logged failure, ending the JVM with status 0
        // either way, along with any threads still running.
        System.exit(0);
    }
}
