/*
 * Holds the plugin's log4j loggers; SYNC, INVOCATION and CURRENT are children of GENERIC by name,
 * so they inherit its level unless given their own.
 */
package com.renretec.linkserver.plugin.device.soap;

import org.apache.log4j.Logger;

public class SoapLog {
  private static final String LOGGER_NAME = "ag.device.soap";
  public static final Logger GENERIC = Logger.getLogger(LOGGER_NAME);
  public static final Logger SYNC = Logger.getLogger("ag.device.soap.sync");
  public static final Logger INVOCATION = Logger.getLogger("ag.device.soap.invocation");
  public static final Logger CURRENT = Logger.getLogger("ag.device.soap.current");
}
