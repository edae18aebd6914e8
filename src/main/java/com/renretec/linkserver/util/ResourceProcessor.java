/*
 * Copies each registered bundle's properties file for every language from its project's source
 * folder into a destination directory, then puts the project folders on the class path. A second
 * routine instantiates each language's bundle class, writes its entries in sorted order to a UTF-8
 * file and converts that file with native2ascii. Both routines read the bundle and language lists
 * shared with ResourceChecker.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

public class ResourceProcessor
{  
  private static final String SEP = "_";
  /**
   * Path of the JDK native2ascii tool, which escapes non-ASCII characters in the generated
   * properties files.
   */
  private static final String NATIVE2ASCII = "c:\\Program Files (x86)\\Java\\jdk1.6.0_22\\bin\\native2ascii.exe";
  
  public static void main(String[] args)
  {
    try {
      String destinationDir = args[0];
      
      for (Map.Entry<String, String> entry : ResourceChecker.BUNDLES.entrySet())
      {
        for (String language : ResourceChecker.LANGUAGES)
        {
          String baseName = entry.getValue();
          String suffix = "_" + language + ".properties";
          // Example: project p with base name a.b.Res and language en reads
          // ../p/src/a/b/Res_en.properties and writes <dest>/a.b.Res_en.properties, keeping the
          // dotted name.
          String source = "../" + entry.getKey() + "/src/" + baseName.replace(".", "/") + suffix;
          String destination = destinationDir + "/" + baseName + suffix;
          
          System.out.println("Copying " + source + " to " + destination);
          FileUtils.copyFile(new File(source), new File(destination));
        }
      }
      ResourceChecker.initDirsAndClasspath();
      return;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return;
    }
  }
  
  /**
   * For each language and bundle, writes key=value lines in UTF-8 to a temporary .orig file named
   * after the bundle class in the working directory. It then runs native2ascii, waits for it to
   * finish and deletes the temporary file.
   */
  private static void convertJavaBundles() throws InstantiationException, IllegalAccessException, ClassNotFoundException, FileNotFoundException, IOException, InterruptedException
  {
    for (String language : ResourceChecker.LANGUAGES) {
      for (Map.Entry<String, String> entry : ResourceChecker.BUNDLES.entrySet())
      {
        
        String bundleName = entry.getValue();
        ResourceBundle bundle = getBundle(bundleName, language);
        
        bundle.getKeys();
        
        Set<String> sortedKeys = sortKeys(bundle);
        
        String originalFileName = bundle.getClass().getName() + ".properties.orig";
        String fileName = bundle.getClass().getName() + ".properties";
        
        File file = new File(originalFileName);
        FileOutputStream writer = new FileOutputStream(file, false);
        for (String key : sortedKeys)
        {
          String str = key + "=" + bundle.getString(key) + "\n";
          writer.write(str.getBytes(StringUtils.UTF8_CHARSET));
          
          System.out.println(bundle.getClass().getName() + ": " + key);
        }
        writer.close();
        

        Runtime.getRuntime().exec(new String[] { NATIVE2ASCII, "-encoding", "UTF-8", originalFileName, fileName }).waitFor();
        file.delete();
      }
    }
  }
  
  /**
   * For the Cres bundle family, all-lowercase keys come first in sorted order, then the rest in
   * sorted order. E.g. a, b, aB, Zed gives a, b, Zed, aB, because uppercase sorts before
   * lowercase.
   */
  private static Set<String> sortKeys(ResourceBundle bundle) {
    if (bundle.getClass().getName().startsWith("com.renretec.aggregate.common.Cres")) {
      Set<String> keys = new LinkedHashSet<String>();
      TreeSet<String> sortedKeys = new TreeSet<String>();
      Enumeration<String> keysEnum = bundle.getKeys();
      while (keysEnum.hasMoreElements()) {
        String key = keysEnum.nextElement();
        if (key.toLowerCase().equals(key)) {
          sortedKeys.add(key);
        }
      }
      keys.addAll(sortedKeys);
      
      sortedKeys.clear();
      keysEnum = bundle.getKeys();
      while (keysEnum.hasMoreElements()) {
        String key = keysEnum.nextElement();
        if (!key.toLowerCase().equals(key)) {
          sortedKeys.add(key);
        }
      }
      keys.addAll(sortedKeys);
      return keys;
    }
    Enumeration<String> keysEnum = bundle.getKeys();
    TreeSet<String> keys = new TreeSet<String>();
    while (keysEnum.hasMoreElements()) {
      String key = keysEnum.nextElement();
      keys.add(key);
    }
    return keys;
  }
  
  public static ResourceBundle getBundle(String name, String language)
    throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    // Needs a class named base_lang with a public no-argument constructor, so properties-file
    // bundles cannot be loaded this way.
    return (ResourceBundle)Class.forName(getBundleClassName(name, language)).newInstance();
  }
  
  public static String getBundleClassName(String bundle, String lang)
  {
    return bundle + "_" + lang;
  }
}
