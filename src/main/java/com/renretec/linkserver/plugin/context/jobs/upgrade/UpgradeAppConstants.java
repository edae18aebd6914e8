/*
 * Holds the string constants of the upgrade routine: names of backed-up data folders and files,
 * path pieces for building backup paths, the system property and substrings that tell operating
 * systems apart, process-listing commands and their column delimiter, and service-control commands
 * and service names.
 */
package com.renretec.linkserver.plugin.context.jobs.upgrade;

public abstract interface UpgradeAppConstants
{
  public static final String UPDATE_FOLDER_DATABASE = "database";
  public static final String UPDATE_FOLDER_SEARCH_INDEX = "search_index";
  public static final String UPDATE_FOLDER_NO_SQL_DATA = "nosql_data";
  public static final String UPDATE_FOLDER_KV_DATA = "key_value_data";
  public static final String UPDATE_FOLDER_STAT = "statistics";
  public static final String UPDATE_FOLDER_LOGS = "logs";
  public static final String UPDATE_FILE_CONFIG = "server.xml";
  public static final String UPDATE_FILE_LICENSE = "server.license";
  /**
   * Joined after the install folder and UPDATE_SLASH, giving paths such as
   * install/backup/database.
   */
  public static final String UPDATE_BACKUP = "backup/";
  public static final String UPDATE_SLASH = "/";
  public static final String UPDATE_OS_NAME = "os.name";
  public static final String UPDATE_WINDOWS = "windows";
  public static final String UPDATE_LINUX = "linux";
  public static final String UPDATE_TASK_LIST_WIN = "tasklist.exe";
  public static final String UPDATE_TASK_LIST_LINUX = "ps -e";
  /**
   * Regex for one or more whitespace characters, so runs of spaces in aligned process-list columns
   * count as one separator.
   */
  public static final String UPDATE_TASK_DELIMITER = "\\s+";
  public static final String UPDATE_AG_CONSOLE_WIN = "ag_server_console.exe";
  public static final String UPDATE_AG_CONSOLE_LINUX = "ag_server_console";
  public static final String UPDATE_AG_START_SERVICE = "start";
  public static final String UPDATE_AG_STOP_SERVICE = "stop";
  public static final String UPDATE_AG_NET = "net";
  public static final String UPDATE_AG_NET_START = "start";
  public static final String UPDATE_AG_NET_STOP = "stop";
  /**
   * The double quotes are part of the value itself.
   */
  public static final String UPDATE_AG_SERVICE_NAME = "\"AggreGate Server Service\"";
  public static final String SUDO = "sudo";
  public static final String UPDATE_AG_LINUX_SERVICE = "systemctl";
  public static final String UPDATE_AG_LINUX_SERVICE_NAME = "ag_server.service";
}
