/*
 * Loads jars from folders into a chain of URLClassLoaders and extends the native library path
 * property. Each loadJars call that finds jars puts a new loader on top of the last one, so
 * classes from earlier calls stay visible.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds libraries from a folder (e.g. JDBC drivers in the server's lib/ folder) while the program
 * runs: the jars get a class loader of their own above the program's, which becomes the context
 * class loader of the calling thread and of the threads it starts later.
 */
public class ClassPathHelper
{
  private static final String JAR_EXTENSION = ".jar";
  private static final String LIBRARY_PATH = "java.library.path";
  
  /**
   * The newest loader, shared by all calls and used as the parent of the next one.
   */
  private static URLClassLoader loader;
  
  /**
   * Loads every jar of the folder (not of its subfolders); a missing folder loads nothing.
   * 
   * @return the class loader that holds the jars, or null if there were none
   */
  public static synchronized ClassLoader loadJars(File folder) throws IOException
  {
    // listFiles gives null when the folder is missing or is not a directory; the loader made so
    // far is then returned.
    File[] files = folder.listFiles();
    if (files == null)
    {
      Log.CORE.debug("No libraries folder: " + folder.getAbsolutePath());
      return loader;
    }
    
    // Sorting by name fixes the search order. The loader looks through its URLs in order, so the
    // first jar holding a class wins.
    Arrays.sort(files);
    
    List<URL> urls = new ArrayList<URL>();
    for (File file : files)
    {
      if (file.isFile() && file.getName().toLowerCase().endsWith(JAR_EXTENSION))
      {
        urls.add(file.toURI().toURL());
        Log.CORE.debug("Loading library " + file.getAbsolutePath());
      }
    }
    
    if (urls.isEmpty())
    {
      return loader;
    }
    
    // The first loader sits above the thread's context loader, or above this class's own loader if
    // the thread has none.
    ClassLoader parent = loader != null ? loader : Thread.currentThread().getContextClassLoader();
    if (parent == null)
    {
      parent = ClassPathHelper.class.getClassLoader();
    }
    
    loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
    // Only the calling thread is switched. Threads it creates afterwards inherit this loader;
    // threads that already exist keep theirs.
    Thread.currentThread().setContextClassLoader(loader);
    
    return loader;
  }
  
  /**
   * Adds the folder to the native library path property, for libraries that are loaded by their
   * path from it (the JVM itself reads the property only when it starts).
   */
  public static synchronized void addToLibraryPath(String path)
  {
    String current = System.getProperty(LIBRARY_PATH, "");
    
    // An entry equal to the path as a string means it is already present. A path written
    // differently for the same folder is added again.
    for (String entry : current.split(File.pathSeparator))
    {
      if (entry.equals(path))
      {
        return;
      }
    }
    
    // No separator is put in front when the property was empty.
    System.setProperty(LIBRARY_PATH, current.length() > 0 ? current + File.pathSeparator + path : path);
  }
}
