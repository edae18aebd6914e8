package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class RemoveStatisticsFileTask implements Runnable {

  private File dbFile;
  private Statistics statistics;

  static final int DELETE_RETRIES = 5;

  public RemoveStatisticsFileTask(File dbFile, Statistics statistics) {
    this.dbFile = dbFile;
    this.statistics = statistics;
  }

  @Override
  public void run() {
    int retries = 0;
    IOException lastException = null;
    int multipliedDelay = 100;
    // Updates are switched off before the first delete attempt and are not switched back on here.
    statistics.setAllowUpdateDb(false);
    // Trying to remove DB file synchronously but several times
    while (retries++ < DELETE_RETRIES) {
      try {
        if (dbFile.exists()) {

          // Closing db (if necessary) before removing file
          if (statistics != null) {
            statistics.close();
          }

          // The database is closed before deletion so that the file is not held open while
          // deleting.
          FileUtils.forceDelete(dbFile);
        }
        Log.STATISTICS.debug("File '" + dbFile + "' deleted on " + retries + " attempt");
        // Clearing the exception marks success, so the delete-on-exit fallback below is skipped.
        lastException = null;
        break;
      } catch (IOException e) {
        lastException = e;
        try {
          // The wait grows with each attempt: 100, 200, 300, 400 and 500 ms over the five tries.
          Thread.sleep(retries * 100);
        } catch (InterruptedException e1) {
          // nothing to do here
        }
      }
    }
    if (lastException != null) {
      try {
        //if file still exists we need to try to delete on exit if allowed
        FileUtils.forceDeleteOnExit(dbFile);
        Log.STATISTICS.warn("File '" + dbFile + "' were not deleted because of: '" + lastException.getMessage()
                + "'. Planning to delete it on application exit.");
      } catch (Exception ex) {
        Log.STATISTICS.warn(ex.getMessage(), ex);
      }
    }
  }
}
