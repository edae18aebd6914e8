/*
 * Upgrades an installed server in place, given a process id and an installer path on the command
 * line. It stops the service, polls the process list until that pid is gone or a timeout passes,
 * and copies the listed data folders and files into a backup subfolder of the installer's folder.
 * It then runs the installer quietly over that folder and copies the backup back. The shared
 * static name list must be filled before the first copyData call, because both copy passes read
 * it. The service is started again in the finally block whatever happens, and the backup is
 * removed only after the restore succeeds.
 */
package com.renretec.linkserver.plugin.context.jobs.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;

public class UpgradeApp implements UpgradeAppConstants
{
  /**
   * Total wait in milliseconds for the old process to exit: 600000 ms is ten minutes, and at 500
   * ms per poll that is at most 1200 sleeps.
   */
  static final Integer TIMEOUT = 600000;
  static final Integer WAIT_PERIOD = 500;
  /**
   * Entries are relative to the install folder and may be files or directories; fillFoldersList
   * appends to this list rather than replacing it.
   */
  static final LinkedList<String> bcpFolders = new LinkedList();

  public static void main(String[] args)
  {
    System.out.println("Upgrade app started");
    String pid;
    String installerName;
    for (String arg : args) {
      System.out.println("Arguments: " + arg);
    }
    // args[0] is the pid to wait for and args[1] the installer path, whose parent directory is the
    // install folder; with fewer than two arguments only the arguments are printed.
    if (args.length > 1) {
      pid = args[0];
      installerName = args[1];
      Path path = Paths.get(installerName);
      String installFolder = path.getParent().toString();
      System.out.println("Install folder: " + installFolder);
      boolean dataRestored = false;
      try {
        // controlService only launches the command without waiting for it, so the pid poll next is
        // what waits for shutdown.
        controlService("stop");
        waitForProcessEnding(pid);
        fillFoldersList();
        // An IllegalStateException from either copy skips the remaining steps and leaves
        // dataRestored false, so the backup folder is kept.
        copyData(installFolder, Boolean.valueOf(false));
        startInstaller(installerName, installFolder);
        copyData(installFolder, Boolean.valueOf(true));
        dataRestored = true;
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      finally {
        // The backup is deleted only after the data has been restored, so a failed step leaves
        // the copy behind. The stopped service is started again either way.
        controlService("start");
        if (dataRestored) {
          clearBackUp(installFolder);
        }
      }
    }
  }

  private static void waitForProcessEnding(String pid)
  {
    Integer wastedTime = Integer.valueOf(0);

    // The loop also stops when searchProcess returns false after a listing error, and an
    // interrupted sleep adds no time to wastedTime.
    while (searchProcess(pid).booleanValue() && wastedTime.intValue() < TIMEOUT.intValue())
    {
      try
      {
        System.out.println("process found");
        Thread.sleep(WAIT_PERIOD.intValue());
        wastedTime = Integer.valueOf(wastedTime.intValue() + WAIT_PERIOD.intValue());
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }

  private static void fillFoldersList() {
    bcpFolders.add("database");
    bcpFolders.add("search_index");
    bcpFolders.add("nosql_data");
    bcpFolders.add("key_value_data");
    bcpFolders.add("statistics");
    bcpFolders.add("logs");
    bcpFolders.add("server.xml");
    bcpFolders.add("server.license");
  }

  private static void startInstaller(String installerPath, String installFolder) {
    try {
      System.out.println("AG install started");
      // Error output is merged into standard output so that draining one stream cannot stall the
      // installer; reading until end of stream is how this method waits for it to finish.
      ProcessBuilder builder = new ProcessBuilder(new String[] { installerPath, "-q", "-overwrite", "-dir", installFolder });
      builder.redirectErrorStream(true);

      Process p = builder.start();
      BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

      String line;
      while ((line = input.readLine()) != null) {
        System.out.println(line);
      }
      input.close();
      System.out.println("AG install finished");
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * With installFolder "/opt/srv" and restore false, "database" is copied from "/opt/srv/database"
   * to "/opt/srv/backup/database"; with restore true the direction reverses.
   */
  private static void copyData(String installFolder, Boolean restore) {
    String srcPath = installFolder + "/";
    String dstPath = installFolder + "/";
    if (restore.booleanValue()) {
      srcPath = srcPath + "backup/";
    } else
      dstPath = dstPath + "backup/";
    System.out.println("Data copy from " + srcPath + " to " + dstPath + " begin");
    for (String bcpFolderName : bcpFolders) {
      File src = new File(srcPath + bcpFolderName);
      File dsc = new File(dstPath + bcpFolderName);
      try
      {
        { if (src.isFile()) {
            FileUtils.copyFile(src, dsc);
          } else {
            FileUtils.copyDirectory(src, dsc);
          }
        }
      }
      catch (IOException ex) {
        ex.printStackTrace();
        // A failure on a missing source is only printed, so absent entries are skipped, while a
        // failure on an existing source stops the whole copy.
        if (src.exists()) {
          throw new IllegalStateException("Data copy failed: " + src, ex);
        }
      }
    }
    System.out.println("Data copy finished");
  }

  static void clearBackUp(String installFolder) { try {
      File backUpPath = new File(installFolder + "/" + "backup/");
      // Removes backup/ and everything under it; a failure is printed and does not stop the
      // program.
      FileUtils.deleteDirectory(backUpPath);
      System.out.println("Backup cleared");
    } catch (IOException ex) {
      ex.printStackTrace(); }
  }

  private static void controlService(String command)
  {
    try {
      System.out.println("Exec " + command + " command on AG service");
      ProcessBuilder builder;
      // Any os.name not containing "windows" uses systemctl.
      if (System.getProperty("os.name").toLowerCase().contains("windows"))
        builder = new ProcessBuilder(new String[] { "net", command, "\"AggreGate Server Service\"" });
      else {
        builder = new ProcessBuilder(new String[] { "systemctl", command, "ag_server.service" });
      }
      builder.start();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  private static Boolean searchProcess(String pid)
  {
    try {
      Process p = null;
      // On a system matching neither name p stays null, the resulting exception is caught, and the
      // method reports the process as absent.
      if (System.getProperty("os.name").toLowerCase().contains("windows")) {
        p = Runtime.getRuntime().exec("tasklist.exe");
      }
      if (System.getProperty("os.name").toLowerCase().contains("linux")) {
        p = Runtime.getRuntime().exec("ps -e");
      }
      BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

      String line;
      while ((line = input.readLine()) != null) {
        // the process id is expected in the second whitespace-separated column
        String[] processData = line.split("\\s+");
        if (processData.length > 1) {
          String processID = processData[1];
          // The whole column must match the pid, ignoring case, so a pid that is only part of
          // another id does not count.
          if (processID.equalsIgnoreCase(pid)) {
            input.close();
            return Boolean.valueOf(true);
          }
        }
      }
      input.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return Boolean.valueOf(false);
  }
}
