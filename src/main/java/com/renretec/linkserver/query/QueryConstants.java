/*
 * Shared string constants: a separator and column names for the context id, parent id and record
 * index.
 */
package com.renretec.linkserver.query;

public class QueryConstants {

  public final static String SEPARATOR = "$";
  public final static String CONTEXT_ID_COLUMN = "CONTEXT_ID";
  public final static String PARENT_ID_COLUMN = "PARENT_ID";
  public final static String RECORD_INDEX_COLUMN = "RECORD_INDEX";

}
