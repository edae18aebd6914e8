/*
 * Checks that getRelativePath removes the monitored folder's own path from a nested file's path,
 * leaving sub and f.txt joined by the platform separator.
 */
package com.renretec.linkserver.plugin.device.folder;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class TestMonitoredFolder
{
  @Test
  public void testItemPathIsRelativeToFolder()
  {
    File folder = new File(System.getProperty("java.io.tmpdir"), "monitored");
    MonitoredFolder monitored = new MonitoredFolder(folder.getPath());
    assertEquals("sub" + File.separator + "f.txt", monitored.getRelativePath(new File(new File(folder, "sub"), "f.txt")));
  }
}
