package com.renretec.linkserver.sdf;

import com.renretec.aggregate.common.AggreGateException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Loads every SDF file from the home directory's sdf subdirectory and selects one by Device Server
 * version.
 */
public class SdfManager
{
  public static final String SDF_SUBDIR = "sdf/";
  public static final String SDF_FILE_EXTENSION = ".sdf";

  /**
   * Map of Device Server versions and corresponding SDFs. It is used by
   * {@link #selectSdf(int)} to effectively select the best appropriate SDF for
   * a given Device Server version.
   */
  private Map<Integer, Sdf> sdfs = new TreeMap<Integer, Sdf>();

  public SdfManager(String homeDir) throws AggreGateException
  {
    Logger.getLogger("ag.device_server").info("Starting SDF manager");
    // homeDir must end with a path separator, since the subdirectory is appended directly.
    String sdfDirName = homeDir + SDF_SUBDIR;
    File sdfDir = new File(sdfDirName);
    Logger.getLogger("ag.device_server").debug("SDF files directory: " + sdfDirName);
    if (!sdfDir.isDirectory())
    {
      Logger.getLogger("ag.device_server").debug("SDF directory does not exists: " + sdfDir.getAbsolutePath());
      // A missing directory leaves the manager empty, so selectSdf returns null for every version.
      return;
    }
    FileFilter sdfFilter = new FileFilter()
    {
      public boolean accept(File file)
      {
        if (file.isFile() && file.getName().endsWith(SDF_FILE_EXTENSION))
        {
          return true;
        }
        return false;
      }
    };
    for (File sdfFile : sdfDir.listFiles(sdfFilter))
    {
      VersionSdf sdf = buildSdf(sdfFile);
      if (sdf != null)
      {
        // Two files with the same version: the one listed later replaces the earlier.
        sdfs.put(sdf.getVersion(), sdf);
      }
    }
  }

  private VersionSdf buildSdf(File sdfFile)
  {
    try
    {
      Logger.getLogger("ag.device_server").debug("Loading SDF file: " + sdfFile.getAbsolutePath());
      // Version comes from the file name: "ds_3_12.sdf" splits into "", "3", "12", "" and gives 3
      // * 100 + 12 = 312. A name that starts with a digit shifts the indexes.
      String[] nums = sdfFile.getName().split("[^0-9]+");
      int version = Integer.valueOf(nums[1]) * 100 + Integer.valueOf(nums[2]);
      Logger.getLogger("ag.device_server").debug("SDF file '" + sdfFile.getName() + "' has version " + version);
      VersionSdf sdf = new VersionSdf(version);
      try (InputStream input = new FileInputStream(sdfFile))
      {
        fillSdf(sdf, input);
      }
      return sdf;
    } catch (Exception ex)
    {
      // A name without two numbers or an unreadable file is logged and skipped, not fatal.
      Logger.getLogger("ag.device_server").warn("Error loading SDF file: " + sdfFile.getAbsolutePath(), ex);
      return null;
    }
  }

  public void fillSdf(Sdf sdf, InputStream input) throws IOException
  {
    // Reads with the platform default charset.
    BufferedReader br = new BufferedReader(new InputStreamReader(input));
    String line;
    while ((line = br.readLine()) != null)
    {
      sdf.addEntry(line);
    }
  }

  /**
   * Select the best appropriate SDF based on the available SDFs versions.
   *
   * @param version
   *          the version of Device Server to find the SDF to.
   * @return the SDF with the highest version not greater than the given
   *         version, or null if there is no such SDF.
   */
  public Sdf selectSdf(int version)
  {
    Integer selectedVer = null;
    // TreeMap keys ascend, so the last key not above the requested version is the highest match.
    for (Integer ver : sdfs.keySet())
    {
      if (ver <= version)
      {
        selectedVer = ver;
      }
    }
    if (selectedVer == null)
    {
      Logger.getLogger("ag.device_server").warn(
          "Unable to select SDF for Device Server version " + version);
      return null;
    }
    Logger.getLogger("ag.device_server").debug(
        "Selected SDF version " + selectedVer + " for Device Server version " + version);
    return sdfs.get(selectedVer);
  }
}
