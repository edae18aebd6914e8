/*
 * Identifiers of the SQL, file and NoSQL persistence plugins, plus an upper limit of 24 characters
 * for table names.
 */
package com.renretec.linkserver.dao;

public class DaoConstants {
  
  public static final String SQL_PERSISTENCE_PLUGIN_ID = "com.renretec.linkserver.plugin.persistence.sql";
  public static final String FILE_PERSISTENCE_PLUGIN_ID = "com.renretec.linkserver.plugin.persistence.file";
  public static final String NOSQL_PERSISTENCE_PLUGIN_ID = "com.renretec.linkserver.plugin.persistence.nosql";
  
  public static final int MAX_TABLE_NAME_LENGTH = 24;
  
}
