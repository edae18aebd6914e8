/*
 * Extracts one zip archive given as files read back to back, in list order, as a single stream.
 * Entries are written into the first file's directory, and the input files can be deleted
 * afterwards. Every entry path passes through resolveEntry, which rejects names that resolve
 * outside that directory.
 */
package com.renretec.linkserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
	public static void unzip(List<String> contents, boolean removeArchives) throws Exception
	{
		// An empty list throws here. Output always goes to the directory of the first file,
		// wherever the other files are.
		Path path = Paths.get(contents.get(0));
		String outputPath = path.getParent().toString();
		
		List<FileInputStream> files = new ArrayList<FileInputStream>();
		
		for (String content : contents)
			files.add(new FileInputStream(content));
		
		// Closing the zip stream also closes the SequenceInputStream and, through it, the part
		// files it still has open.
		try (ZipInputStream is = new ZipInputStream(new SequenceInputStream(Collections.enumeration(files))))
		{
			ZipEntry zipEntry = null;
			while ((zipEntry = is.getNextEntry()) != null)
			{
				String zipEntryName = zipEntry.getName();
				
				if (zipEntry.isDirectory())
				{
					zipEntryName = zipEntryName.substring(0, zipEntryName.length() - 1);
					
					File folder = resolveEntry(outputPath, zipEntryName);
					folder.mkdirs();
					continue;
				}
				
				File file = resolveEntry(outputPath, zipEntryName);
				
				if (file.getParentFile() != null && !file.getParentFile().exists())
				{
					file.getParentFile().mkdirs();
				}
				
				file.createNewFile();
				
				try (FileOutputStream fileOutputStream = new FileOutputStream(file))
				{
					byte[] buffer = new byte[1024];
					int len;
					// read returns -1 at the end of the current entry, so each file receives only
					// its own bytes.
					while ((len = is.read(buffer)) != -1)
					{
						fileOutputStream.write(buffer, 0, len);
						fileOutputStream.flush();
					}
				}
			}
		}
		
		// Deletion runs only after every entry has been extracted; an exception above leaves the
		// archives in place.
		if (removeArchives)
			for (String content : contents)
				new File(content).delete();
	}
	
	private static File resolveEntry(String outputPath, String entryName) throws IOException
	{
		File file = new File(outputPath + File.separator + entryName);
		String basePath = new File(outputPath).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The added separator stops a sibling such as /data2/x from matching a base of /data. For
		// example, entry ../x under /data becomes /x and is rejected.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
		{
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
		return file;
	}
}
