/*
 * Reads, writes, copies and deletes files, and computes Adler-32 checksums, using java.io and
 * java.nio.file. writeFile() and copyFile() create missing parent folders first, and the text
 * helpers convert with UTF-8. The file checksum opens the file and hands its stream to the stream
 * checksum.
 */
package com.renretec.aggregate.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

/**
 * File helpers; text files are read and written as UTF-8.
 */
public class FileUtils
{
  public static byte[] readFile(File file) throws IOException
  {
    return Files.readAllBytes(file.toPath());
  }
  
  public static void writeFile(File file, byte[] data) throws IOException
  {
    // Made absolute so that a bare name such as "out.bin" still has the working folder as its
    // parent instead of null.
    File parent = file.getAbsoluteFile().getParentFile();
    // Fails early with a clear message, rather than letting the output stream fail on a missing
    // folder.
    if (parent != null && !parent.exists() && !parent.mkdirs())
    {
      throw new IOException("Cannot create folder " + parent);
    }
    
    // An existing file is truncated and replaced.
    try (OutputStream os = new FileOutputStream(file))
    {
      os.write(data);
    }
  }
  
  public static String readTextFile(String path) throws IOException
  {
    return new String(readFile(new File(path)), StringUtils.UTF8_CHARSET);
  }
  
  public static void writeTextFile(String path, String text, boolean append) throws IOException
  {
    // append true adds to the end and false replaces the file; unlike writeFile(), no folders are
    // created.
    try (OutputStream os = new FileOutputStream(path, append))
    {
      os.write(text.getBytes(StringUtils.UTF8_CHARSET));
    }
  }
  
  /**
   * The extension of the file name (without the dot), or null if it has none.
   */
  public static String getExtension(String fileName)
  {
    if (fileName == null)
    {
      return null;
    }
    
    // Only the last path element counts, so dots in folder names are ignored.
    String name = new File(fileName).getName();
    int dot = name.lastIndexOf('.');
    // Examples: "a.tar.gz" gives "gz", "name." gives null, ".profile" gives "profile", and
    // "dir.x/file" gives null.
    return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : null;
  }
  
  public static String getExtension(File file)
  {
    return file != null ? getExtension(file.getName()) : null;
  }
  
  public static void copyFile(File source, File destination) throws IOException
  {
    File parent = destination.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs())
    {
      throw new IOException("Cannot create folder " + parent);
    }
    
    // An existing destination is overwritten.
    Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
  
  /**
   * Deletes the folder with all it holds; a folder that does not exist is no error.
   * 
   * @return false if something could not be deleted
   */
  public static boolean deleteDirectory(File directory)
  {
    if (!directory.exists())
    {
      return true;
    }
    
    boolean res = true;
    // This is null when the path is not a folder or cannot be listed; only the path itself is then
    // deleted.
    File[] files = directory.listFiles();
    if (files != null)
    {
      for (File file : files)
      {
        // Links to folders are removed as links and not followed, so whatever they point to
        // survives.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
        {
          res &= deleteDirectory(file);
        }
        else
        {
          res &= file.delete();
        }
      }
    }
    
    // The folder delete is tried even after a failure inside it, and it fails while anything is
    // left in the folder.
    return directory.delete() && res;
  }
  
  /**
   * Adler-32 checksum of the file, or null if it cannot be read.
   */
  public static Long makeChecksumAdler32(File file)
  {
    try (InputStream is = new FileInputStream(file))
    {
      return makeChecksumAdler32(is);
    }
    catch (IOException ex)
    {
      // A missing file also lands here, because FileNotFoundException is an IOException.
      return null;
    }
  }
  
  /**
   * Adler-32 checksum of all that is left in the stream (read to its end, not closed), or null if
   * it cannot be read.
   */
  public static Long makeChecksumAdler32(InputStream is)
  {
    try
    {
      CheckedInputStream cis = new CheckedInputStream(is, new Adler32());
      byte[] buf = new byte[8192];
      // The stream must be read to its end for the checksum to cover every byte. The checked
      // stream is not closed, so the caller's stream stays open.
      while (cis.read(buf) != -1)
      {
        // Reading through the checksum
      }
      return cis.getChecksum().getValue();
    }
    catch (IOException ex)
    {
      return null;
    }
  }
}
