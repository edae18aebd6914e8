/*
 * Classifies the running system by the os.name property, which is read and lower-cased once when
 * the class loads; without that property both checks are false.
 */
package com.renretec.aggregate.common.util;

public class OSDetector
{
  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
  
  public static boolean isWindows()
  {
    return OS_NAME.startsWith("windows");
  }
  
  /**
   * Linux, the BSDs, Solaris, AIX and other Unix-like systems (macOS not included).
   */
  public static boolean isUnix()
  {
    return OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix") || OS_NAME.contains("bsd") || OS_NAME.contains("sunos") || OS_NAME.contains("solaris");
  }
}
