/*
 * Creates a throwaway copy of an RRD database at the source path plus ".tmp" and removes that
 * copy's file when it is closed. When the source is file-backed and present on disk, cloneDb
 * copies the file and opens it through the NIO backend. Otherwise it builds an in-memory database
 * from the source definition and copies the state into it.
 */
package com.renretec.linkserver.spc;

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
	
	protected final static RrdNioBackendFactory NIO_FACTORY = new RrdNioBackendFactory();
	protected final static RrdMemoryBackendFactory MEMORY_FACTORY = new RrdMemoryBackendFactory();
	
	public static RrdDb cloneDb(RrdDb db) throws IOException{
		File sourceFile = new File(db.getPath());
		String tmpPath = db.getPath() + TMP_EXTENSION;
		if(db.getRrdBackend() instanceof RrdFileBackend && sourceFile.exists()){
			FileUtils.copyFile(sourceFile, new File(tmpPath));
			return new RrdDbTmp(tmpPath);
		}
		else {
			RrdDef tmpDef = db.getRrdDef();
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
		super.close();
		// Deletion comes after super.close() so the backend no longer holds the file, and the
		// exists check covers clones that have no file on disk.
		File dbFile = new File(getPath());
		if(dbFile.exists()) StatisticsHelper.repeatedlyDelete(dbFile);
	}

}
