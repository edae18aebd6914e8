/*
 * Accepts every path it is given, without checking anything about it.
 */
package com.renretec.linkserver.plugin.device.file;

import java.io.File;
import java.io.FileFilter;

public class AllFilesFilter implements FileFilter
{
  @Override
  public boolean accept(File pathname)
  {
    return true;
  }
}
