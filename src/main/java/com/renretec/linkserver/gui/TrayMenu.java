/*
 * Installs a system tray icon whose popup menu lets a desktop user reach the server. From the menu
 * they can open the web control centre, launch or download the client, open the help and product
 * pages, view the activation key and server log, and restart or stop the server. start builds the
 * menu from the current configuration through private factory methods, one per item, whose
 * listeners catch and log their own failures. The icon is added to the tray on the Swing event
 * thread, and stop removes it there too. The trayIcon field is shared by both, so stop has nothing
 * to remove unless start got as far as creating the icon.
 */
package com.renretec.linkserver.gui;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.services.ComponentService;
import com.renretec.aggregate.common.services.ServiceHelper;
import com.renretec.aggregate.common.util.BrowseHelper;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.LicenseManager;
import com.renretec.linkserver.web.WebServerConfig;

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

public class TrayMenu {

	/**
	 * Base name of the client launcher looked for in the server home directory.
	 */
	private static final String CLIENT_LAUNCHER_FILE_NAME = "ag_client";
	/**
	 * Tried in order, so an .exe wins over an .sh, and the empty string matches a launcher with no
	 * extension at all.
	 */
	private static final List<String> EXECUTABLE_EXTENSIONS = Arrays.asList(new String[] { ".exe", ".sh", "" });

	// The icon of the program to be displayed in the system tray
	private TrayIcon trayIcon = null;

	/**
	 * Returns quietly without an icon when the platform has no system tray or the tray image
	 * resource is missing. Other failures while building the menu are rethrown wrapped in
	 * AggreGateException.
	 */
	public void start() throws AggreGateException {
		if (!SystemTray.isSupported()) {
			return;
		}

		try {
			PopupMenu menu = new PopupMenu();

			// Items that open a browser, a dialog or an external program are added only when the
			// Desktop API is supported; without it the menu holds just restart (in service mode)
			// and stop.
			if (Desktop.isDesktopSupported()) {
				if (WebServerConfig.getConfig().isWebServerEnabled()) {
					menu.add(createOpenServerControlCenterItem());
				}

				String launcher = TrayMenu.getClientLauncher();

				// Exactly one of the launch or download items is added, chosen by whether a
				// launcher file exists right now.
				if (launcher != null) {
					menu.add(createLaunchClientItem(launcher));
				} else {
					menu.add(createDownloadClientItem());
				}

				menu.add(createOpenHelpItem());
				menu.add(createOpenAggreGateSiteItem());
				menu.addSeparator();
				menu.add(createViewActivationKeyItem());
				menu.add(createViewServerLogItem());
				menu.addSeparator();
			}

			if (Server.getRuntimeConfig().isServiceMode()) {
				menu.add(createRestartItem());
			}

			menu.add(createStopItem());

			ImageIcon icon = ResourceManager.getImageIcon(Util.getTrayIconId("tray"));

			if (icon == null) {
				return;
			}

			// The tooltip is the server product name followed by a fixed version string.
			trayIcon = new TrayIcon(icon.getImage(), Cres.get().getString("productServer") + " v" + "5.61.21", menu);

			trayIcon.setImageAutoSize(true);

			// The add is deferred to the event thread, so a failure there is only logged and
			// cannot reach the caller; start may then return normally with no icon shown.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					try {
						SystemTray.getSystemTray().add(trayIcon);
					} catch (Exception ex) {
						Log.GUI.error("Error installing tray menu ICON", ex);
					}
				}
			});
		} catch (Exception ex) {
			throw new AggreGateException(ex.getMessage(), ex);
		}
	}

	/**
	 * invokeLater runs tasks in submission order, so this removal runs after an add that start
	 * queued earlier.
	 */
	public void stop() {
		if (trayIcon != null) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					SystemTray.getSystemTray().remove(trayIcon);
				}
			});
		}
	}

	private MenuItem createStopItem() {
		MenuItem exit = new MenuItem(Lsres.get().getString("srvStopServer"));
		exit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Log.GUI.debug("'Stop server' action selected from tray menu");
				// Stops the server at once, with no confirmation prompt.
				Server.stop();
			}
		});

		return exit;
	}

	private MenuItem createRestartItem() {
		MenuItem restart = new MenuItem(Lsres.get().getString("srvRestartServer"));
		restart.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Log.GUI.debug("'Restart server' action selected from tray menu");
				Server.restart();
			}
		});

		return restart;
	}

	private MenuItem createViewServerLogItem() {
		MenuItem viewLog = new MenuItem(Lsres.get().getString("trayViewServerLog"));
		viewLog.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The log viewer comes from the component service; when that service is absent the
				// action logs an error and shows nothing.
				ComponentService components = ServiceHelper.getComponentService();

				if (components == null) {
					Log.CORE.error("Components service not available");
					return;
				}

				components.showEventLog((ContextManager)Server.getContextManager(), new EntityList("administration",
						"log"));
			}
		});

		return viewLog;
	}

	private MenuItem createViewActivationKeyItem() {
		MenuItem viewKey = new MenuItem(Lsres.get().getString("trayViewActivationKey"));
		viewKey.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The key is fetched each time the item is chosen rather than when the menu is
					// built.
					ActivationKeyDialog dial = new ActivationKeyDialog(LicenseManager.getKey());

					GuiUtils.center(dial, true);

					dial.setVisible(true);
				} catch (Exception ex) {
					Log.GUI.warn("Error opening help in browser: ", ex);
				}
			}
		});

		return viewKey;
	}

	private MenuItem createOpenAggreGateSiteItem() {
		MenuItem site = new MenuItem(MessageFormat.format(Lsres.get().getString("trayOpenSite"), Cres.get().getString("product")));
		site.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					BrowseHelper.browse(new URI(Cres.get().getString("urlProduct")), Server.getRuntimeConfig().getHomeDirectory());
				} catch (Exception ex) {
					Log.GUI.warn("Error opening AggreGate website in browser: ", ex);
				}
			}
		});

		return site;
	}

	private MenuItem createOpenHelpItem() {
		MenuItem help = new MenuItem(Lsres.get().getString("trayOpenHelp"));
		help.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					BrowseHelper.browse(new URI(Cres.get().getString("urlDocumentation")), Server.getRuntimeConfig().getHomeDirectory());
				} catch (Exception ex) {
					Log.GUI.warn("Error opening help in browser: ", ex);
				}
			}
		});

		return help;
	}

	/**
	 * Reads a child process stream line by line, discarding each line until end of stream, so the
	 * process cannot stall on a full output pipe; a read error is logged and ends the thread.
	 */
	private class StreamGobbler extends Thread {

		private final InputStream is;

		public StreamGobbler(InputStream is) {
			this.is = is;
		}

		@Override
		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);

				BufferedReader br = new BufferedReader(isr);

				String line = null;

				// The empty body is deliberate: lines are read only to consume them.
				while ((line = br.readLine()) != null) {

				}
			} catch (Exception ex) {
				Log.CORE.error("Error during process output stream redirector", ex);
			}
		}
	}

	private MenuItem createLaunchClientItem(final String launcher) {
		MenuItem launchClient = new MenuItem(MessageFormat.format(Lsres.get().getString("trayLaunchClient"), Cres.get().getString("productClient")));
		launchClient.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Log.GUI.info("Launching Client (" + launcher + ")");

					// The launcher path is run as a one-element command with no arguments and
					// without a shell. The process is not waited on, so the client keeps running
					// on its own.
					Process process = Runtime.getRuntime().exec(new String[] { launcher });

					// Start threads to drain stdout and stderr
					new StreamGobbler(process.getInputStream()).start();
					new StreamGobbler(process.getErrorStream()).start();
				} catch (Exception ex) {
					Log.GUI.warn("Error launching Client: " + ex.getMessage(), ex);
				}
			}
		});

		return launchClient;
	}

	private MenuItem createDownloadClientItem() {
		MenuItem getClient = new MenuItem(MessageFormat.format(Lsres.get().getString("trayClientDownloads"), Cres.get().getString("productClient")));
		getClient.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					BrowseHelper.browse(new URI(Cres.get().getString("urlDownload")), Server.getRuntimeConfig().getHomeDirectory());
				} catch (Exception ex) {
					Log.GUI.warn("Error opening Client download page in browser: ", ex);
				}
			}
		});

		return getClient;
	}

	private MenuItem createOpenServerControlCenterItem() {
		MenuItem adm = new MenuItem(MessageFormat.format(Lsres.get().getString("trayOpenControlCenter"), Cres.get().getString("productServer")));
		adm.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String address = Server.getConfig().getServerIp().length() > 0 ? Server.getConfig().getServerIp() : "localhost";
					String url = "https://" + address + ":" + WebServerConfig.getConfig().getWebAppsSslPort();
					BrowseHelper.browse(new URI(url), Server.getRuntimeConfig().getHomeDirectory());
				} catch (Exception ex) {
					Log.GUI.warn("Error opening server control center browser: ", ex);
				}
			}
		});

		return adm;
	}

	/**
	 * Returns full path to Client launcher.
	 * 
	 * @return full path to Client launcher or null if file not found
	 */
	public static String getClientLauncher() {
		// Returns the first candidate that exists. Null means none was found, which start turns
		// into the download item.
		for (String extension : EXECUTABLE_EXTENSIONS) {
			// The home directory is joined directly to the file name, so it must already end with
			// a separator for the path to point inside it, as in home/ag_client.exe.
			String path = Server.getRuntimeConfig().getHomeDirectory() + CLIENT_LAUNCHER_FILE_NAME + extension;

			if (new File(path).exists()) {
				return path;
			}
		}

		return null;
	}
}
