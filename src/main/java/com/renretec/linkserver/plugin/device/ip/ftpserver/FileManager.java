/*
 * Stores each user's files in a map from the user's name to that user's files by name. Every name
 * is cleaned by clearFilename, so "/a" and "a" reach the same file. Looking up an empty name or
 * "." gives a root folder object built on demand and never stored. createFile either registers a
 * new file at once or leaves that to a later register call, and removing a user's last file drops
 * the user's map. All changes to the maps happen under this object's lock.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the in-memory files of the local file servers, apart for each user: two users may hold
 * files of the same name.
 */
public class FileManager
{
  /**
   * Both levels keep insertion order, so getFiles lists a user's files in the order they were
   * first registered.
   */
  private final Map<String, Map<String, ByteArrayFile>> files = new LinkedHashMap<String, Map<String, ByteArrayFile>>();
  
  /**
   * Strips surrounding spaces and slashes (forward or back) from a file name: " //test/ " gives
   * "test".
   */
  public static String clearFilename(String fileName)
  {
    if (fileName == null)
    {
      return "";
    }
    int start = 0;
    int end = fileName.length();
    while (start < end && isSeparator(fileName.charAt(start)))
    {
      start++;
    }
    while (end > start && isSeparator(fileName.charAt(end - 1)))
    {
      end--;
    }
    // Only the ends are cut, so "a/b" stays "a/b" as one flat name, and "/./" becomes ".", which
    // is the root.
    return fileName.substring(start, end);
  }
  
  private static boolean isSeparator(char c)
  {
    return c == '/' || c == '\\' || Character.isWhitespace(c);
  }
  
  private static boolean isRoot(String name)
  {
    return name.length() == 0 || name.equals(".");
  }
  
  /**
   * A new empty file of the user, replacing one of the same name.
   */
  public ByteArrayFile createFile(String fileName, String userName)
  {
    return createFile(fileName, userName, false);
  }
  
  /**
   * A new empty file of the user; with onWrite, the file joins the user's files only when written
   * to (a lookup of a file that may not exist yet).
   */
  public synchronized ByteArrayFile createFile(String fileName, String userName, boolean onWrite)
  {
    String name = clearFilename(fileName);
    if (isRoot(name))
    {
      return getRoot(userName);
    }
    // The false flag builds a plain file; only getRoot passes true.
    ByteArrayFile file = new ByteArrayFile(this, name, userName, false);
    if (!onWrite)
    {
      register(file);
    }
    return file;
  }
  
  /**
   * Package-private, so code in this package can add a file that createFile left unregistered.
   */
  synchronized void register(ByteArrayFile file)
  {
    Map<String, ByteArrayFile> userFiles = files.get(file.getOwner());
    if (userFiles == null)
    {
      userFiles = new LinkedHashMap<String, ByteArrayFile>();
      files.put(file.getOwner(), userFiles);
    }
    // Registering the same object again does nothing, and a different object of the same name
    // replaces the old one in place.
    if (userFiles.get(file.getName()) != file)
    {
      userFiles.put(file.getName(), file);
    }
  }
  
  /**
   * The user's file of that name, or null; an empty name or "." gives the user's root folder.
   */
  public synchronized ByteArrayFile getFile(String fileName, String userName)
  {
    String name = clearFilename(fileName);
    if (isRoot(name))
    {
      return getRoot(userName);
    }
    Map<String, ByteArrayFile> userFiles = files.get(userName);
    return userFiles != null ? userFiles.get(name) : null;
  }
  
  public ByteArrayFile getRoot(String userName)
  {
    // Each call makes a new object, and it is never put in the maps, so getFiles and deleteFile
    // never see it.
    return new ByteArrayFile(this, "", userName, true);
  }
  
  public synchronized List<ByteArrayFile> getFiles(String userName)
  {
    Map<String, ByteArrayFile> userFiles = files.get(userName);
    // Returns a copy, so callers may iterate while others change the files; an unknown user gives
    // an empty list, never null.
    return userFiles != null ? new ArrayList<ByteArrayFile>(userFiles.values()) : new ArrayList<ByteArrayFile>();
  }
  
  public synchronized boolean deleteFile(String fileName, String userName)
  {
    Map<String, ByteArrayFile> userFiles = files.get(userName);
    if (userFiles == null)
    {
      return false;
    }
    boolean res = userFiles.remove(clearFilename(fileName)) != null;
    // Removing the last file drops the user's entry, so an emptied user looks the same as one that
    // never stored anything.
    if (userFiles.isEmpty())
    {
      files.remove(userName);
    }
    return res;
  }
  
  public synchronized void deleteAllByUser(String userName)
  {
    files.remove(userName);
  }
}
