/*
 * Builds a showSystemTree command that names either a single root path or a table of root paths,
 * together with a related-actions switch and the shared location and dashboard fields. Each
 * constructor creates the parameter table through the two-argument one and then writes its own
 * field. A Context root is stored as its path.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Opens a system tree showing one context (root) or several (roots) with their children.
 */
public class ShowSystemTree extends GenericActionCommand
{
  public static final String CMD_SHOW_SYSTEM_TREE = "showSystemTree";
  
  public static final String CF_ROOT = "root";
  public static final String CF_ROOTS = "roots";
  public static final String CF_ROOTS_ROOT = "root";
  public static final String CF_RELATED_ACTIONS = "relatedActions";
  
  /**
   * Row format of the roots table, with one path per row.
   */
  public static final TableFormat CFT_ROOTS = new TableFormat(0, Integer.MAX_VALUE, "<" + CF_ROOTS_ROOT + "><S>");
  
  public static final TableFormat CFT_SHOW_SYSTEM_TREE = new TableFormat(1, 1);
  static
  {
    CFT_SHOW_SYSTEM_TREE.addField("<" + CF_ROOT + "><S><F=N>");
    CFT_SHOW_SYSTEM_TREE.addField("<" + CF_ROOTS + "><T><F=N>");
    CFT_SHOW_SYSTEM_TREE.addField("<" + CF_RELATED_ACTIONS + "><B><A=1>");
    CFT_SHOW_SYSTEM_TREE.addField("<" + FIELD_LOCATION + "><T><F=N>");
    CFT_SHOW_SYSTEM_TREE.addField("<" + FIELD_DASHBOARD + "><T><F=N>");
  }
  
  /**
   * Parameters may hold only some of the fields of CFT_SHOW_SYSTEM_TREE; the others keep their
   * defaults.
   */
  public ShowSystemTree(String title, DataTable parameters)
  {
    super(CMD_SHOW_SYSTEM_TREE, title, createParameters(CFT_SHOW_SYSTEM_TREE, parameters), null);
  }
  
  public ShowSystemTree(String title, Context root)
  {
    // The cast is required: the Context and String[] overloads also take two arguments, so a bare
    // null would be ambiguous.
    this(title, (DataTable) null);
    // A null root writes null into CF_ROOT instead of failing on getPath.
    getParameters().rec().setValue(CF_ROOT, root != null ? root.getPath() : null);
  }
  
  public ShowSystemTree(String title, String[] roots)
  {
    this(title, (DataTable) null);
    DataTable table = new SimpleDataTable(CFT_ROOTS);
    // roots must not be null, because the enhanced for loop would throw NullPointerException. {
    // "a", "b" } gives two rows in that order, and an empty array gives an empty table.
    for (String root : roots)
    {
      table.addRecord().setValue(CF_ROOTS_ROOT, root);
    }
    getParameters().rec().setValue(CF_ROOTS, table);
  }
  
  /**
   * Whether the actions related to the contexts are offered in the tree.
   */
  public void setRelatedActions(boolean relatedActions)
  {
    getParameters().rec().setValue(CF_RELATED_ACTIONS, relatedActions);
  }
}
