/*
 * Declares the record formats of the storage view functions in one static block. At the end of
 * that block, the get, update, delete and insert format pairs are bound into FunctionDefinitions.
 * The open pair and the row list, columns and sorting formats are declared but tied to no
 * definition here. Every function input carries a long id field that names the view session.
 * generateViewSessionId hands those ids out from one counter shared by all threads.
 */
package com.renretec.aggregate.common.view;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The formats and functions of storage views: opening a view over a table (with columns, filter
 * and sorting), reading rows of it and changing, deleting and inserting rows.
 */
public class StorageHelper
{
  public static final String F_STORAGE_GET = "storageGet";
  public static final String F_STORAGE_UPDATE = "storageUpdate";
  public static final String F_STORAGE_DELETE = "storageDelete";
  public static final String F_STORAGE_INSERT = "storageInsert";
  
  /**
   * A list of row numbers, one integer field per record.
   */
  public static final TableFormat FORMAT_ROWLIST = new TableFormat();
  public static final TableFormat FORMAT_COLUMNS = new TableFormat();
  public static final TableFormat FORMAT_SORTING = new TableFormat();
  
  /**
   * Each FIFT_ format is passed to FunctionDefinition before the FOFT_ format of the same suffix,
   * as the calls at the end of the static block show.
   */
  public static final TableFormat FIFT_STORAGE_OPEN = new TableFormat(1, 1);
  public static final TableFormat FOFT_STORAGE_OPEN = new TableFormat(1, 1);
  public static final TableFormat FIFT_STORAGE_GET = new TableFormat(1, 1);
  public static final TableFormat FOFT_STORAGE_GET = new TableFormat(1, 1);
  public static final TableFormat FIFT_STORAGE_UPDATE = new TableFormat(1, 1);
  public static final TableFormat FOFT_STORAGE_UPDATE = new TableFormat(1, 1);
  public static final TableFormat FIFT_STORAGE_DELETE = new TableFormat(1, 1);
  public static final TableFormat FOFT_STORAGE_DELETE = new TableFormat(1, 1);
  public static final TableFormat FIFT_STORAGE_INSERT = new TableFormat(1, 1);
  public static final TableFormat FOFT_STORAGE_INSERT = new TableFormat();
  
  public static final FunctionDefinition FD_STORAGE_GET;
  public static final FunctionDefinition FD_STORAGE_UPDATE;
  public static final FunctionDefinition FD_STORAGE_DELETE;
  public static final FunctionDefinition FD_STORAGE_INSERT;
  
  /**
   * Starts at 0 and is only ever incremented, so the first id is 1 and no two calls return the
   * same id until the long wraps.
   */
  private static final AtomicLong LAST_SESSION_ID = new AtomicLong();
  
  static
  {
    FORMAT_ROWLIST.addField("<row><I>");
    
    FORMAT_COLUMNS.addField("<name><S><F=R><D=" + Cres.get().getString("name") + ">");
    FORMAT_COLUMNS.addField("<title><S><F=N><D=" + Cres.get().getString("description") + ">");
    FORMAT_COLUMNS.addField("<editor><S><F=N><D=" + Cres.get().getString("editor") + ">");
    FORMAT_COLUMNS.addField("<width><I><A=1><D=" + Cres.get().getString("width") + ">");
    FORMAT_COLUMNS.addField("<hidden><B><A=0><D=" + Cres.get().getString("hidden") + ">");
    FORMAT_COLUMNS.addField("<primaryKey><B><A=0><F=R><D=" + Cres.get().getString("primaryKey") + ">");
    
    FORMAT_SORTING.addField("<column><S><D=" + Cres.get().getString("column") + ">");
    FORMAT_SORTING.addField("<ascending><B><A=1><D=" + Cres.get().getString("ascending") + ">");
    
    // A view can be described by view, query or table, with columns, filter and sorting tables and
    // limit and offSet values alongside.
    FIFT_STORAGE_OPEN.addField("<id><L><F=N>");
    FIFT_STORAGE_OPEN.addField("<view><S><F=N>");
    FIFT_STORAGE_OPEN.addField("<query><S><F=N>");
    FIFT_STORAGE_OPEN.addField("<table><S><F=N>");
    FIFT_STORAGE_OPEN.addField("<columns><T><F=N>");
    FIFT_STORAGE_OPEN.addField("<filter><T><F=N>");
    FIFT_STORAGE_OPEN.addField("<sorting><T><F=N>");
    FIFT_STORAGE_OPEN.addField("<getData><B><A=0>");
    FIFT_STORAGE_OPEN.addField("<limit><I><F=N>");
    FIFT_STORAGE_OPEN.addField("<offSet><I><F=N>");
    
    // The output returns the session id, plus a count and a data table.
    FOFT_STORAGE_OPEN.addField("<id><L>");
    FOFT_STORAGE_OPEN.addField("<count><I><F=N>");
    FOFT_STORAGE_OPEN.addField("<data><T><F=N>");
    
    // A read names the session by id and a range of rows by first and count.
    FIFT_STORAGE_GET.addField("<id><L>");
    FIFT_STORAGE_GET.addField("<first><I>");
    FIFT_STORAGE_GET.addField("<count><I>");
    
    FOFT_STORAGE_GET.addField("<size><I><F=N>");
    FOFT_STORAGE_GET.addField("<data><T><F=N>");
    
    // An update sets one column to value and locates its rows through id and row, or through table
    // and filter.
    FIFT_STORAGE_UPDATE.addField("<id><L><F=N>");
    FIFT_STORAGE_UPDATE.addField("<row><I><F=N>");
    FIFT_STORAGE_UPDATE.addField("<column><S>");
    FIFT_STORAGE_UPDATE.addField("<value><T><F=N>");
    FIFT_STORAGE_UPDATE.addField("<table><S><F=N>");
    FIFT_STORAGE_UPDATE.addField("<filter><T><F=N>");
    
    FOFT_STORAGE_UPDATE.addField("<count><I>");
    
    FIFT_STORAGE_DELETE.addField("<id><L><F=N>");
    FIFT_STORAGE_DELETE.addField("<rowList><T><F=N>");
    FIFT_STORAGE_DELETE.addField("<table><S><F=N>");
    FIFT_STORAGE_DELETE.addField("<filter><T><F=N>");
    
    FOFT_STORAGE_DELETE.addField("<count><I>");
    
    FIFT_STORAGE_INSERT.addField("<id><L><F=N>");
    FIFT_STORAGE_INSERT.addField("<values><T>");
    FIFT_STORAGE_INSERT.addField("<table><S><F=N>");
    
    // Update and delete both answer with a count, while insert answers with an instanceId string.
    FOFT_STORAGE_INSERT.addField("<instanceId><S>");
    
    // Only these four get definitions; the open formats stay plain formats for callers to build
    // on.
    FD_STORAGE_GET = new FunctionDefinition(F_STORAGE_GET, FIFT_STORAGE_GET, FOFT_STORAGE_GET);
    FD_STORAGE_UPDATE = new FunctionDefinition(F_STORAGE_UPDATE, FIFT_STORAGE_UPDATE, FOFT_STORAGE_UPDATE);
    FD_STORAGE_DELETE = new FunctionDefinition(F_STORAGE_DELETE, FIFT_STORAGE_DELETE, FOFT_STORAGE_DELETE);
    FD_STORAGE_INSERT = new FunctionDefinition(F_STORAGE_INSERT, FIFT_STORAGE_INSERT, FOFT_STORAGE_INSERT);
  }
  
  /**
   * A new id for a view session, unique in this process.
   */
  public static long generateViewSessionId()
  {
    // incrementAndGet is atomic, so concurrent callers always receive distinct ids.
    return LAST_SESSION_ID.incrementAndGet();
  }
}
