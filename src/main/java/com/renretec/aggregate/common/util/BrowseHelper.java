/*
 * Opens an address with the desktop's browse action or, where that is not available, by launching
 * the platform's opener command as a separate process.
 */
package com.renretec.aggregate.common.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Opens addresses in the user's web browser.
 */
public class BrowseHelper
{
  /**
   * Opens the address through the desktop; where the desktop cannot browse, through the system's
   * opener command, run in the working folder given (may be null).
   */
  public static void browse(URI uri, String workingFolder) throws IOException
  {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
    {
      Desktop.getDesktop().browse(uri);
      return;
    }
    
    String[] command;
    // The opener is picked by operating system: rundll32 on Windows, open where the OS name starts
    // with "mac", and xdg-open otherwise.
    if (OSDetector.isWindows())
    {
      command = new String[] { "rundll32", "url.dll,FileProtocolHandler", uri.toString() };
    }
    else if (System.getProperty("os.name", "").toLowerCase().startsWith("mac"))
    {
      command = new String[] { "open", uri.toString() };
    }
    else
    {
      command = new String[] { "xdg-open", uri.toString() };
    }
    
    ProcessBuilder pb = new ProcessBuilder(command);
    // A folder that is null or not an existing directory leaves the process in the current working
    // directory.
    if (workingFolder != null && new File(workingFolder).isDirectory())
    {
      pb.directory(new File(workingFolder));
    }
    // Returns as soon as the process starts, without waiting for it. Only a failure to start
    // throws IOException.
    pb.start();
  }
}
