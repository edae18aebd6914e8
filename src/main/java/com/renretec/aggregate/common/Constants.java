/*
 * Holds constants used across the program and cannot be instantiated.
 */
package com.renretec.aggregate.common;

/**
 * Values shared by all parts of the program. The package of this class also names the node of the
 * program's settings in the system and user preferences (java.util.prefs).
 */
public final class Constants
{
  /**
   * The package name with dots turned into slashes gives a preferences path, so a.b.c becomes
   * a/b/c.
   */
  public static final String PREFERENCES_NODE = Constants.class.getPackage().getName().replace('.', '/');
  
  private Constants()
  {
  }
}
