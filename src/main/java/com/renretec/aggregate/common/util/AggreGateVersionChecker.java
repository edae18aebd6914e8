/*
 * Fetches the version XML for a product, parses it into AggreGateInfo and reports the latest
 * version. The result always goes to the log, and in GUI mode, except on first launch, to a dialog
 * as well. The check runs on the caller's thread or on a daemon thread. Every Exception it hits is
 * logged, never thrown.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;

import java.awt.Component;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 * Looks up the latest released version of a product in the version information (an AggreGateInfo
 * XML file) at the address the system property "versionCheckUrl" gives, with the product name in
 * its "{0}"; without that property nothing is checked. The result is logged, and shown to the user
 * in GUI mode.
 */
public class AggreGateVersionChecker
{
  public static final String PROPERTY_URL = "versionCheckUrl";
  
  /**
   * Milliseconds, used for both the connect timeout and the read timeout.
   */
  private static final int TIMEOUT = 10000;
  
  public static void check(String product, boolean guiMode, Component parent, boolean firstLaunch)
  {
    check(product, guiMode, parent, firstLaunch, false);
  }
  
  /**
   * @param async whether to check in a background thread instead of the caller's
   */
  public static void check(final String product, final boolean guiMode, final Component parent, final boolean firstLaunch, boolean async)
  {
    final String location = System.getProperty(PROPERTY_URL);
    if (location == null || location.length() == 0)
    {
      Log.CORE.debug("No version check address set, not checking for updates of " + product);
      return;
    }
    
    Runnable task = new Runnable()
    {
      @Override
      public void run()
      {
        // The property is a MessageFormat pattern: ".../{0}.xml" with product "Server" gives
        // ".../Server.xml", and single quotes in it act as escapes. The dialog shows only when
        // guiMode is set and firstLaunch is not.
        checkImpl(MessageFormat.format(location, product), product, guiMode && !firstLaunch, parent);
      }
    };
    
    if (async)
    {
      Thread thread = new Thread(task, "VersionChecker");
      // A daemon thread, so a pending check never keeps the JVM from exiting.
      thread.setDaemon(true);
      thread.start();
    }
    else
    {
      task.run();
    }
  }
  
  private static void checkImpl(String location, String product, boolean show, Component parent)
  {
    try
    {
      URLConnection connection = new URL(location).openConnection();
      connection.setConnectTimeout(TIMEOUT);
      connection.setReadTimeout(TIMEOUT);
      
      AggreGateInfo info;
      try (InputStream is = connection.getInputStream())
      {
        // XML whose root is not info, or that does not parse, fails here and ends in the catch
        // below.
        info = (AggreGateInfo) AggreGateInfo.XSTREAM.fromXML(is);
      }
      
      // The resource pattern gets the product as {0} and the fetched version as {1}.
      String message = MessageFormat.format(Cres.get().getString("vcLatestVersion"), product, info.getVersion());
      Log.CORE.info(message);
      
      if (show)
      {
        JOptionPane.showMessageDialog(parent, message, Cres.get().getString("vcVersionCheck"), JOptionPane.INFORMATION_MESSAGE);
      }
    }
    catch (Exception ex)
    {
      Log.CORE.info("Version check of " + product + " at " + location + " failed: " + ex.getMessage());
    }
  }
}
