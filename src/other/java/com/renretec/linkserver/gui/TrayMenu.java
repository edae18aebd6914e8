/*
 * Installs a system tray icon whose popup menu controls the running server and opens related
 * tools. start builds the menu, gates most items on Desktop support, adds restart only in service
 * mode and always adds stop. It then queues adding the icon on the Swing event thread. stop queues
 * removal of that same icon and does nothing unless start created it. Each menu item has its own
 * listener that logs failures as warnings instead of throwing. getClientLauncher searches the home
 * directory for a client launcher, and StreamGobbler threads drain the output of a launched
 * process.
 */
package com.renretec.linkserver.gui;

import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.eventlog.EventLog;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.security.LicenseManager;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class TrayMenu
{
    /**
     * Base name of the client launcher; getClientLauncher appends each entry of
     * EXECUTABLE_EXTENSIONS to the home directory plus this name.
     */
    private static final String CLIENT_LAUNCHER_FILE_NAME = "ag_client";
    /**
     * Tried in this order, so when both ag_client.exe and ag_client exist the .exe is chosen; the
     * empty string matches a launcher with no extension.
     */
    private static final List<String> EXECUTABLE_EXTENSIONS = Arrays.asList(".exe", ".sh", "");
    
    /**
     * Stays null if start returned early or failed before creating the icon, which turns stop into
     * a no-op.
     */
    private TrayIcon trayIcon = null;
    
    public void start() throws AggreGateException
    {
        // Without tray support start returns quietly and leaves trayIcon null.
        if (!SystemTray.isSupported())
        {
            return;
        }
        
        try
        {
            PopupMenu menu = new PopupMenu();
            
            // Every item in this block depends on Desktop support, including the launch, key and
            // log items, which do not call Desktop themselves. Without it the menu holds only
            // restart (in service mode) and stop.
            if (Desktop.isDesktopSupported())
            {
                if (LinkServer.getConfig().isWebDesktopEnabled())
                {
                    menu.add(createOpenWebDesktopItem());
                }
                
                // A found launcher replaces the download item, so the menu shows either the launch
                // item or the download item, never both.
                String launcher = getClientLauncher();
                if (launcher != null)
                {
                    menu.add(createLaunchClientItem(launcher));
                }
                else
                {
                    menu.add(createDownloadClientItem());
                }
                menu.add(createOpenHelpItem());
                menu.add(createOpenAggreGateSiteItem());
                menu.addSeparator();
                menu.add(createViewActivationKeyItem());
                menu.add(createViewServerLogItem());
                menu.addSeparator();
                
            }
            
            // Restart is offered only in service mode, while stop is added in every case.
            if (LinkServer.getRuntimeConfig().isServiceMode())
            {
                menu.add(createRestartItem());
            }
            menu.add(createStopItem());
            
            ImageIcon icon = ResourceManager.getImageIcon(Util.getTrayIconId("tray"));
            trayIcon = new TrayIcon(icon.getImage(), Cres.get().getString("aggregateServer") + " v" + "4.50.00", menu);
            // Auto-size scales the image to whatever size the tray slot uses.
            trayIcon.setImageAutoSize(true);
            
            // Adding to the tray is posted to the event thread, so it happens after start returns.
            // A failure there is only logged and never reaches start's caller.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        SystemTray.getSystemTray().add(trayIcon);
                    }
                    catch (Exception ex)
                    {
                        Logger.getLogger("ag.gui").error("Error installing tray menu ICON", ex);
                    }
                }
            });
            
        }
        catch (Exception ex)
        {
            // Any error while building the menu or icon is rethrown as AggreGateException, with
            // the original exception kept as its cause.
            throw new AggreGateException(ex.getMessage(), ex);
        }
    }
    
    public void stop()
    {
        if (trayIcon != null)
        {
            // Removal is queued on the same event thread, so it runs after an add that start
            // posted and that has not yet executed.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    SystemTray.getSystemTray().remove(trayIcon);
                }
            });
        }
    }
    
    private MenuItem createStopItem()
    {
        MenuItem exit = new MenuItem(Lsres.get().getString("srvStopServer"));
        exit.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Logger.getLogger("ag.gui").debug("'Stop server' action selected from tray menu");
                LinkServer.stop();
            }
        });
        
        return exit;
    }
    
    private MenuItem createRestartItem()
    {
        MenuItem restart = new MenuItem(Lsres.get().getString("srvRestartServer"));
        restart.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Logger.getLogger("ag.gui").debug("'Restart server' action selected from tray menu");
                LinkServer.restart();
            }
        });
        
        return restart;
    }
    
    private MenuItem createViewServerLogItem()
    {
        MenuItem viewLog = new MenuItem(Lsres.get().getString("trayViewServerLog"));
        viewLog.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Builds an event log view over the administration log entity, using the server's
                // own context manager and caller controller.
                EventLog el = new EventLog(LinkServer.getContextManager(), LinkServer.getCallerController(), new UserSettings(), new EntityList("administration", "log"), true, false, false, false, false, true, false);
                
                el.setIgnoreListenerCode(true);
                
                el.start(false);
                
                OkCancelDialog dial = new OkCancelDialog(null, Cres.get().getString("elEventLog"), true, false);
                
                dial.getContentPane().add(el, BorderLayout.CENTER);
                // Packing is turned off so that the fixed 1000 by 600 size set next is kept.
                dial.setPackOnRun(false);
                dial.setSize(1000, 600);
                
                dial.setIconImages(Util.getIconImages("server", Arrays.asList(16, 24, 32, 48, 64, 128)));
                dial.run();
            }
        });
        
        return viewLog;
    }
    
    private MenuItem createViewActivationKeyItem()
    {
        MenuItem viewKey = new MenuItem(Lsres.get().getString("trayViewActivationKey"));
        viewKey.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // The key is fetched each time the item is chosen. Any failure, including one
                    // from getKey, is logged as a warning and no dialog opens.
                    ActivationKeyDialog dial = new ActivationKeyDialog(LicenseManager.getKey());
                    GuiUtils.center(dial, true);
                    
                    dial.setVisible(true);
                    
                }
                catch (Exception ex)
                {
                    Logger.getLogger("ag.gui").warn("Error opening activation key dialog: ", ex);
                }
            }
        });
        
        return viewKey;
    }
    
    private MenuItem createOpenAggreGateSiteItem()
    {
        // The localized caption is a MessageFormat pattern into which the localized product name
        // is substituted.
        MenuItem site = new MenuItem(MessageFormat.format(Lsres.get().getString("trayOpenSite"), Cres.get().getString("aggregate")));
        site.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    Desktop.getDesktop().browse(new URI(Cres.get().getString("urlAggregate")));
                }
                catch (Exception ex)
                {
                    Logger.getLogger("ag.gui").warn("Error opening AggreGate website in browser: ", ex);
                }
            }
        });
        
        return site;
    }
    
    private MenuItem createOpenHelpItem()
    {
        MenuItem help = new MenuItem(Lsres.get().getString("trayOpenHelp"));
        help.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    Desktop.getDesktop().browse(new URI(Cres.get().getString("urlDocumentation")));
                }
                catch (Exception ex)
                {
                    Logger.getLogger("ag.gui").warn("Error opening help in browser: ", ex);
                }
            }
        });
        
        return help;
    }
    
    private MenuItem createLaunchClientItem(final String launcher)
    {
        MenuItem launchClient = new MenuItem(MessageFormat.format(Lsres.get().getString("trayLaunchClient"), Cres.get().getString("aggregateClient")));
        launchClient.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    Logger.getLogger("ag.gui").info("Launching Client (" + launcher + ")");
                    
                    // Runs the launcher path as a single array element, so no shell is involved
                    // and a path containing spaces is not split.
                    Process process = Runtime.getRuntime().exec(new String[] { launcher });
                    
                    // One thread per stream, because reading one stream to its end while the other
                    // fills could stall the child. The process is not waited for and its exit code
                    // is never read.
                    new StreamGobbler(process.getInputStream()).start();
                    new StreamGobbler(process.getErrorStream()).start();
                }
                catch (Exception ex)
                {
                    Logger.getLogger("ag.gui").warn("Error launching Client: " + ex.getMessage(), ex);
                }
            }
        });
        
        return launchClient;
    }
    
    private MenuItem createDownloadClientItem()
    {
        MenuItem getClient = new MenuItem(MessageFormat.format(Lsres.get().getString("trayClientDownloads"), Cres.get().getString("aggregateClient")));
        getClient.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    Desktop.getDesktop().browse(new URI(Cres.get().getString("urlDownload")));
                }
                catch (Exception ex)
                {
                    Logger.getLogger("ag.gui").warn("Error opening Client download page in browser: ", ex);
                }
            }
        });
        
        return getClient;
    }
    
    private MenuItem createOpenWebDesktopItem()
    {
        MenuItem adm = new MenuItem(Lsres.get().getString("trayOpenWebDesktop"));
        adm.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    String address = LinkServer.getConfig().getServerIp().length() > 0 ? LinkServer.getConfig().getServerIp() : "localhost";
                    
                    String url = "https://" + address + ":" + LinkServer.getConfig().getWebAppsSslPort() + "/wd";
                    
                    Desktop.getDesktop().browse(new URI(url));
                }
                catch (Exception ex)
                {
                    Logger.getLogger("ag.gui").warn("Error opening Web Desktop in browser: ", ex);
                }
            }
        });
        
        return adm;
    }
    
    /**
     * Returns the first existing candidate path, or null if none exists. Paths are built by plain
     * concatenation, so they come out right only when the home directory string ends with a
     * separator. For example, home "/opt/srv/" is checked as "/opt/srv/ag_client.exe", then
     * "/opt/srv/ag_client.sh", then "/opt/srv/ag_client".
     */
    public static String getClientLauncher()
    {
        for (String extension : EXECUTABLE_EXTENSIONS)
        {
            String path = LinkServer.getRuntimeConfig().getHomeDirectory() + CLIENT_LAUNCHER_FILE_NAME + extension;
            if (new File(path).exists())
            {
                return path;
            }
        }
        return null;
    }
    
    /**
     * Inner thread that reads its stream line by line until end of stream and discards every line.
     * Read errors are logged under the ag.core logger.
     */
    private class StreamGobbler extends Thread
    {
        private InputStream is;
        
        public StreamGobbler(InputStream is)
        {
            this.is = is;
        }
        
        @Override
        public void run()
        {
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                
                // Drain and discard the output so the child process does not block
                while ((line = br.readLine()) != null)
                {
                    
                }
            }
            catch (Exception ex)
            {
                Logger.getLogger("ag.core").error("Error during process output stream redirector", ex);
            }
        }
    }
}
