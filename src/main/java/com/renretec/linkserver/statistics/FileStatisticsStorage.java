/*
 * Keeps statistics in a single file: exists checks it, destroy deletes it through
 * StatisticsHelper.repeatedlyDelete, and move relocates it; absent files are left alone.
 */
package com.renretec.linkserver.statistics;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileStatisticsStorage implements StatisticsStorage
{
  private File dbFile;
  private Statistics statistics;

  public FileStatisticsStorage(String dbPath, Statistics statistics)
  {
    this.dbFile = new File(dbPath);
    this.statistics = statistics;
  }

  @Override
  public boolean exists()
  {
    return dbFile.exists();
  }

  @Override
  public void destroy() throws IOException
  {
    if (exists())
    {
      StatisticsHelper.repeatedlyDelete(dbFile, statistics);
    }
  }

  @Override
  public void move(String newPath) throws IOException
  {
    if (exists())
    {
      File newFile = new File(newPath);
      FileUtils.moveFile(dbFile, newFile);
      // Updated only after moveFile returns, so a failed move leaves dbFile at the old path.
      this.dbFile = newFile;
    }
  }
}
