/*
 * Makes a working copy of an RRD database at the source path plus ".tmp", and removes that copy's
 * file when the copy is closed. cloneDb is the entry point, since both constructors are protected.
 */
package com.renretec.linkserver.statistics;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.RrdFileBackend;
import org.rrd4j.core.RrdMemoryBackendFactory;
import org.rrd4j.core.RrdNioBackendFactory;

public class RrdDbTmp extends RrdDb {
  private static final String TMP_EXTENSION = ".tmp";

  protected static final RrdNioBackendFactory NIO_FACTORY = new RrdNioBackendFactory();

  protected static final RrdMemoryBackendFactory MEMORY_FACTORY = new RrdMemoryBackendFactory();

  public static RrdDb cloneDb(RrdDb db) throws IOException {
    File sourceFile = new File(db.getPath());
    String tmpPath = db.getPath() + TMP_EXTENSION;

    //In case of file backend, using FileUtils to copy the file
    if (db.getRrdBackend() instanceof RrdFileBackend && sourceFile.exists()) {
      FileUtils.copyFile(sourceFile, new File(tmpPath));
      return new RrdDbTmp(tmpPath);
    } else {
      RrdDef tmpDef = db.getRrdDef();
      // The path is set before construction so the new database takes the ".tmp" path.
      tmpDef.setPath(tmpPath);
      RrdDb tmpDb = new RrdDbTmp(tmpDef);
      db.copyStateTo(tmpDb);
      return tmpDb;
    }
  }

  protected RrdDbTmp(String path) throws IOException {
    super(path, NIO_FACTORY);
  }


  protected RrdDbTmp(RrdDef rrdDef) throws IOException {
    super(rrdDef, MEMORY_FACTORY);
  }

  @Override
  public void close() throws IOException {
    // rrd4j closes the database first; then the temporary file is deleted if one exists at this
    // path.
    super.close();
    File dbFile = new File(this.getPath());
    if (dbFile.exists()) {
      StatisticsHelper.repeatedlyDelete(dbFile, null);
    }
  }
}
