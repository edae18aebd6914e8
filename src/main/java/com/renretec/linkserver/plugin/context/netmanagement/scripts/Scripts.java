/*
 * Defines the file name extension used for script files, as a shared constant.
 */
package com.renretec.linkserver.plugin.context.netmanagement.scripts;

public class Scripts {
  
  public static final String SCRIPT_FILE_EXTENSION = ".txt";
  
}
