/*
 * Checks the localization bundles against the source tree, prints a report and ends the JVM with
 * an exit code. Static setup maps project folders to bundle base names. initDirsAndClasspath turns
 * those names into folder names and puts each folder's bin on the system class loader. The
 * constructor then runs checkKeys to find duplicate values and missing translations. It next walks
 * the project folders, reading source files to find unused and undefined keys. All results build
 * up in static maps, so checkKeys can only run after the class path is extended.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.lang.WordUtils;

public class ResourceChecker
{
  /**
   * Matched against an entry's own name, so every entry called bin is pruned at any depth, along
   * with its contents.
   */
  private static final List<String> EXCEPTIONS = Arrays.asList("bin");
  /**
   * Filled only by initDirsAndClasspath, and each call appends again. Each name is used both as
   * "../name/bin" on the class path and as a subfolder of the scanned root.
   */
  private static final List<String> DIRS = new LinkedList<>();
  /**
   * Tested with endsWith on the absolute path, so matching is case-sensitive.
   */
  private static final List<String> EXTENSIONS = Arrays.asList(".java", ".jsp", ".xhtml", ".xml", ".jrxml");

  static final String MAIN_LANGUAGE = "en";
  
  static final List<String> LANGUAGES = new LinkedList<>();
  static {
    LANGUAGES.add(MAIN_LANGUAGE);
    LANGUAGES.add("ru");
  }
  /**
   * Maps project folder to bundle base name. It is a Hashtable, so the order in which bundles are
   * checked and folders are added is not defined.
   */
  static final Map<String, String> BUNDLES = new Hashtable<>();
  /**
   * Class-name prefixes looked for in calls of the form Prefix.get().getString("key"). The match
   * is not anchored, so "Res" also matches the end of any longer name ending in Res.
   */
  private static final String[] PREFIXES;
  
  /**
   * Maps each bundle key to whether its text appeared in any scanned file; a TreeMap, so orphans
   * print in sorted order.
   */
  private static final Map<String, Boolean> orphans;
  /**
   * Bundle keys are set true here, while keys seen only in getString calls stay false and are
   * reported as missing.
   */
  private static final Map<String, Boolean> missing;
  /**
   * A set, so a message raised once per key is printed only once, in first-seen order.
   */
  private static final Set<String> errors;
  /**
   * Holds the first "key (bundle)" seen for each string value, so later keys with the same text
   * can be detected.
   */
  private static final Map<String, String> valueToKey;
  private static final Map<String, Set<String>> duplicateValues;
  

  static {
    // These calls rely on BUNDLES already existing, which holds because its field initializer
    // appears earlier in the class and so runs first.
    addBundle("linkserver-core",  "com.renretec.linkserver.Lsres");
    addBundle("aggregate-components", "com.renretec.aggregate.client.Pres");
    addBundle("aggregate-api", "com.renretec.aggregate.common.Cres");
    addBundle("widget-commons", "com.renretec.aggregate.common.widget.Res");
    addBundle("web-desktop", "com.renretec.web.lang.Res");

    addBundle("device-agent", "com.renretec.linkserver.plugin.device.agent.Lres");
    addBundle("device-bacnet", "com.renretec.linkserver.plugin.device.bacnet.Lres");
    addBundle("device-database", "com.renretec.linkserver.plugin.device.database.Lres");
    addBundle("device-file", "com.renretec.linkserver.plugin.device.file.Lres");
    addBundle("device-folder", "com.renretec.linkserver.plugin.device.folder.Lres");
    addBundle("device-http", "com.renretec.linkserver.plugin.device.http.Lres");
    addBundle("device-httpproxy", "com.renretec.linkserver.plugin.device.httpproxy.Lres");
    addBundle("device-ip", "com.renretec.linkserver.plugin.device.ip.Lres");
    addBundle("device-jmx", "com.renretec.linkserver.plugin.device.jmx.Lres");
    addBundle("device-keytroller", "com.renretec.linkserver.plugin.device.keytroller.Lres");
    addBundle("device-modbus", "com.renretec.linkserver.plugin.device.modbus.Lres");
    addBundle("device-modem", "com.renretec.linkserver.plugin.device.modem.Lres");
    addBundle("device-nmea", "com.renretec.linkserver.plugin.device.nmea.Lres");
    addBundle("device-opc", "com.renretec.linkserver.plugin.device.opc.Lres");
    addBundle("device-snmp", "com.renretec.linkserver.plugin.device.snmp.Lres");
    addBundle("device-stub", "com.renretec.linkserver.plugin.device.stub.Lres");
    addBundle("device-transparentlink", "com.renretec.linkserver.plugin.device.transparentlink.Lres");
    addBundle("device-virtual", "com.renretec.linkserver.plugin.device.virtual.Lres");
    addBundle("device-wmi", "com.renretec.linkserver.plugin.device.wmi.Lres");

    addBundle("context-access-control", "com.renretec.linkserver.plugin.context.accesscontrol.Lres");
    addBundle("context-asset-management", "com.renretec.linkserver.plugin.context.asset.Lres");
    addBundle("context-attendance", "com.renretec.linkserver.plugin.context.attendance.Lres");
    addBundle("context-cardholders", "com.renretec.linkserver.plugin.context.cardholders.Lres");
    addBundle("context-discovery", "com.renretec.linkserver.plugin.context.discovery.Lres");
    addBundle("context-distributed", "com.renretec.linkserver.plugin.context.distributed.Lres");
    addBundle("context-netflow", "com.renretec.linkserver.plugin.context.netflow.Lres");
    addBundle("context-netmanagement", "com.renretec.linkserver.plugin.context.netmanagement.Lres");
    addBundle("context-scada", "com.renretec.linkserver.plugin.context.scada.Lres");
    addBundle("context-syslog", "com.renretec.linkserver.plugin.context.syslog.Lres");

    PREFIXES = new String[] { "Lsres", "Cres", "Wares", "Pres", "Lres" , "Res"};
    
    orphans = new TreeMap<>();
    missing = new LinkedHashMap<>();
    errors = new LinkedHashSet<>();
    valueToKey = new LinkedHashMap<>();
    duplicateValues = new LinkedHashMap<>();
  }
  
  /**
   * Adds the bin of every folder, relative to the working directory's parent, plus one extra
   * classes folder, to the system class loader. This lets ResourceBundle.getBundle find the
   * bundles by base name alone.
   */
  public static void initDirsAndClasspath() throws IOException {
    for (Map.Entry<String, String> entry : BUNDLES.entrySet()) {
      addDir(entry.getKey());
    }
    
    addDir("aggregate-commons");
    addDir("client");
    addDir("context-device-servers");
    addDir("gui-builder");
    addDir("linkserver-axis");
    addDir("widget-runtime");
    
    for (String dir : DIRS) {
      addToClasspath("../" + dir + "/bin");
    }
    
    addToClasspath("../web-desktop/Tomcat/webapps/web-desktop/WEB-INF/classes");
  }
  
  /**
   * The constructor never returns: the JVM exits with 0 only when no orphan, missing key or error
   * was found, and with 1 otherwise or on any exception. dir is the root that holds the project
   * folders.
   */
  public ResourceChecker(String dir) {
    try
    {
      String currentDir = new File(".").getCanonicalPath();
      System.out.println("Running from: " + currentDir);

      initDirsAndClasspath();
      
      checkKeys();
      
      for (String subdir : DIRS) {
        File f = new File(dir + "/" + subdir);
        // The missing folder is still passed on, and the walk does nothing with it because it is
        // not a directory.
        if (!f.exists()) {
          errors.add("Folder not found: " + f.getAbsolutePath());
        }
        visitAllDirsAndFiles(f);
      }
      
      // Counts the distinct dot-free bundle keys met while scanning, so the count is zero if no
      // file matched.
      System.out.println("Total keys found: " + orphans.size());
      System.out.println();
      
      for (String value : duplicateValues.keySet()) {
        System.out.println("Duplicate value '" + value + "', keys: " + StringUtils.print(duplicateValues.get(value)));
      }
      System.out.println();
      
      System.out.println("Orphan keys found: ");
      boolean haveOrphans = false;
      for (String key : orphans.keySet())
      {
        if (!orphans.get(key)) {
          System.out.println("Orphan key '" + key + "'");
          haveOrphans = true;
        }
      }
      boolean haveMissing = false;
      System.out.println();
      System.out.println("Missing keys found: ");
      for (String key : missing.keySet())
      {
        if (!missing.get(key))
        {
          // Suggests a value by splitting camel case, e.g. "maxValueCount" becomes "max Value
          // Count" and then "Max Value Count". The key is padded to 40 columns.
          String value = WordUtils.capitalize(key.replaceAll("([a-z])([A-Z])", "$1 $2"));
          System.out.printf("%-40s = %s\n", new Object [] {key, value});
          
          haveMissing = true;
        }
      }
      boolean haveErrors = false;
      System.out.println();
      System.out.println("Errors found: ");
      for (String error : errors) {
        System.out.println(error);
        haveErrors = true;
      }
      
      // Duplicate values are listed but do not affect the exit code.
      if ((haveOrphans) || (haveMissing) || (haveErrors)) {
        System.exit(1);
        return;
      }
      System.exit(0);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }
  }
  
  private static void addBundle(String project, String name) {
    BUNDLES.put(project, name);
  }
  
  public static void addDir(String dir) throws IOException {
    DIRS.add(dir);
  }
  
  public static void addToClasspath(String path) throws IOException
  {
    File f = new File(path);
    addToClasspath(f);
  }
  
  public static void addToClasspath(File file) throws IOException
  {
    addToClasspath(file.toURI().toURL());
  }
  
  public static void addToClasspath(URL url) throws IOException
  {
    Class[] parameters = { URL.class };
  
    URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
    Class<URLClassLoader> sysclass = URLClassLoader.class;
    try
    {
      // addURL is protected, so it is invoked reflectively
      Method method = sysclass.getDeclaredMethod("addURL", parameters);
      method.setAccessible(true);
      method.invoke(sysloader, new Object [] {url});
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      throw new IOException("Error, could not add URL to system classloader");
    }
  }
  
  /**
   * Each directory is processed once for its own files and then recursed into. A plain file passed
   * here does nothing, so files are read only through process.
   */
  public void visitAllDirsAndFiles(File dir)
  {
    if (EXCEPTIONS.contains(dir.getName())) {
      return;
    }
    if (dir.isDirectory()) {
      process(dir);
    }
    if (dir.isDirectory())
    {
      // Hidden entries are not descended into, but process still lists hidden files in a directory
      // it visits.
      String[] children = dir.list(HiddenFileFilter.VISIBLE);
      for (int i = 0; i < children.length; i++) {
        visitAllDirsAndFiles(new File(dir, children[i]));
      }
      return;
    }
  }
  
  /**
   * An exception stops the remaining files of this directory only, not the rest of the walk.
   */
  public void process(File dir)
  {
    try
    {
      File[] files = dir.listFiles();
      if (files == null)
      {
        System.out.println("Invalid file: " + dir);
        return;
      }
      
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.isFile()) {
          boolean matches = false;
          for (String ext : EXTENSIONS) {
            if (file.getAbsolutePath().endsWith(ext)) {
              matches = true;
              break;
            }
          }
                    
          if (matches) {
            String contents = FileUtils.readTextFile(file.getAbsolutePath());
            
            // Every bundle key is marked present before the prefix scan, so a used key defined in
            // any bundle never stays missing.
            for (Map.Entry<String, String> entry : BUNDLES.entrySet()) {
              checkBundle(contents, entry.getValue());
            }
            for (int j = 0; j < PREFIXES.length; j++) {
              checkMissingKeys(contents, j);
            }
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Only keys with no entry yet are added as false; an existing entry, true or false, is kept.
   */
  private void checkMissingKeys(String contents, int j) {
    List<String> keys = getUsedResources(contents, PREFIXES[j]);
    for (String key : keys) {
      if (missing.get(key) != null) {
        continue;
      }
      missing.put(key, false);
    }
  }

  /**
   * The main-language bundle is loaded again for each file; if loading fails, the failure is
   * printed and that bundle is skipped for this file.
   */
  private void checkBundle(String fileData, String name)
  {
    try
    {
      ResourceBundle rb = ResourceBundle.getBundle(name, new Locale(MAIN_LANGUAGE));
      Enumeration<String> keys = rb.getKeys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        if (key.contains(".")) {
          continue;
        }
        checkKeyOrphan(fileData, key);
        missing.put(key, true);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Only the exact form without spaces is found, e.g. Lres.get().getString("deviceName") yields
   * deviceName. Keys built at run time or containing characters other than letters and digits are
   * missed.
   */
  private List<String> getUsedResources(String fileData, String bundlePrefix) {
    List<String> keys = new LinkedList<String>();
    String regex = bundlePrefix + "\\.get\\(\\)\\.getString\\(\\\"([A-Za-z0-9]+)\\\"\\)";
    Pattern p = Pattern.compile(regex);
    Matcher m = p.matcher(fileData);
    while (m.find()) {
      keys.add(m.group(1));
    }
    return keys;
  }
  
  /**
   * Once marked used, a key stays used. Otherwise a plain substring test decides, so the key
   * "name" counts as used in a file that contains "username".
   */
  private void checkKeyOrphan(String fileData, String key) {
    if ((orphans.get(key) != null) && 
      (orphans.get(key).booleanValue())) {
      return;
    }
    if (fileData.contains(key)) {
      orphans.put(key, true);
    } else {
      orphans.put(key, false);
    }
  }
  


  private void checkKeys()
    throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    for (Map.Entry<String, String> entry : BUNDLES.entrySet())
    {
      ResourceBundle rb = ResourceBundle.getBundle(entry.getValue(), new Locale(MAIN_LANGUAGE));
      
      Enumeration<String> keys = rb.getKeys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        
        if (key.contains(".")) {
          continue;
        }
        Object value = rb.getObject(key);
        if (!(value instanceof String)) {
          continue;
        }
        String stringValue = rb.getString(key);
        // Example: if bundle A maps ok to "OK" and bundle B later maps yes to "OK", the set for
        // "OK" holds "yes (B)" and then "ok (A)".
        if (valueToKey.containsKey(stringValue)) {
          Set<String> dupes = duplicateValues.get(stringValue);
          if (dupes == null) {
            dupes = new LinkedHashSet<String>();
          }
          dupes.add(key + " (" + entry.getValue() + ")");
          dupes.add(valueToKey.get(stringValue));
          duplicateValues.put(stringValue, dupes);
        } else {
          valueToKey.put(stringValue, key + " (" + entry.getValue() + ")");
        }
        
        // The main language is the source of the keys, so only the other languages are checked,
        // each against its own bundle without falling back to the default locale or parents.
        for (String language : getAdditionalLanguages()) {
          try {
            ResourceBundle other = ResourceBundle.getBundle(entry.getValue(), new Locale(language),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
            // Even without fallback, getBundle can return the root bundle, whose language is
            // empty. Asking for "ru" and getting "" is therefore reported as a missing bundle.
            if (!language.equals(other.getLocale().getLanguage())) {
              errors.add("Missing bundle " + entry.getValue() + " for language " + language);
            } else if (!hasOwnKey(other, key)) {
              errors.add("Resouce bundle " + entry.getValue() + " for language " + language + " is missing key " + key);
            }
          }
          catch (MissingResourceException ex) {
            errors.add("Missing bundle " + entry.getValue() + " for language " + language);
          }
        }
      }
    }
  }

  /**
   * Where the bundle type allows it, only the bundle's own entries are consulted, so a key found
   * only in a parent does not count. Other bundle types use containsKey, which does search
   * parents.
   */
  private static boolean hasOwnKey(ResourceBundle bundle, String key) {
    if (bundle instanceof PropertyResourceBundle) {
      return ((PropertyResourceBundle) bundle).handleGetObject(key) != null;
    }
    if (bundle instanceof ListResourceBundle) {
      return ((ListResourceBundle) bundle).handleGetObject(key) != null;
    }
    return bundle.containsKey(key);
  }

  /**
   * Returns a copy of LANGUAGES without the main language, which with the shown list is ["ru"];
   * LANGUAGES itself is left unchanged.
   */
  private static List<String> getAdditionalLanguages() {
    List<String> additionalLanguages = new LinkedList<>(LANGUAGES);
    additionalLanguages.remove(MAIN_LANGUAGE);
    return additionalLanguages;
  }
  
  /**
   * Expects the root directory as the first argument; without one, args[0] throws before any check
   * runs.
   */
  public static void main(String[] args) {
    Log.start();
    new ResourceChecker(args[0]);
  }
}
