/*
 * Builds a selectEntities command whose single constructor takes every option at once. These are
 * the context types to offer, the tree root, the default and expanded paths, which entity kinds to
 * show, whether masks are allowed and whether only one item may be picked. The types list is
 * turned into a one-field table, and all values are then written into the parameter record. The
 * answer format holds one reference string per row.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.List;

/**
 * Lets the user pick contexts (of the given types) or their entities in a tree. The answer lists
 * the references picked.
 */
public class SelectEntities extends GenericActionCommand
{
  public static final String CMD_SELECT_ENTITIES = "selectEntities";
  
  public static final String CF_TYPES = "types";
  public static final String CF_TYPES_TYPE = "type";
  public static final String CF_ROOT = "root";
  public static final String CF_DEFAULT = "default";
  public static final String CF_EXPANDED = "expanded";
  public static final String CF_SHOW_CONTEXTS = "showContexts";
  public static final String CF_SHOW_VARIABLES = "showVariables";
  public static final String CF_SHOW_FUNCTIONS = "showFunctions";
  public static final String CF_SHOW_EVENTS = "showEvents";
  public static final String CF_SHOW_FIELDS = "showFields";
  public static final String CF_ALLOW_MASKS = "allowMasks";
  public static final String CF_SINGLE_SELECTION = "singleSelection";
  
  public static final String RF_REFERENCE = "reference";
  
  /**
   * Row format of the types table, with one context type per row.
   */
  public static final TableFormat CFT_TYPES = new TableFormat(0, Integer.MAX_VALUE, "<" + CF_TYPES_TYPE + "><S>");
  
  public static final TableFormat CFT_SELECT_ENTITIES = new TableFormat(1, 1);
  static
  {
    CFT_SELECT_ENTITIES.addField("<" + CF_TYPES + "><T><F=N>");
    CFT_SELECT_ENTITIES.addField("<" + CF_ROOT + "><S><F=N>");
    CFT_SELECT_ENTITIES.addField("<" + CF_DEFAULT + "><S><F=N>");
    CFT_SELECT_ENTITIES.addField("<" + CF_EXPANDED + "><S><F=N>");
    CFT_SELECT_ENTITIES.addField("<" + CF_SHOW_CONTEXTS + "><B>");
    CFT_SELECT_ENTITIES.addField("<" + CF_SHOW_VARIABLES + "><B>");
    CFT_SELECT_ENTITIES.addField("<" + CF_SHOW_FUNCTIONS + "><B>");
    CFT_SELECT_ENTITIES.addField("<" + CF_SHOW_EVENTS + "><B>");
    CFT_SELECT_ENTITIES.addField("<" + CF_SHOW_FIELDS + "><B>");
    CFT_SELECT_ENTITIES.addField("<" + CF_ALLOW_MASKS + "><B>");
    CFT_SELECT_ENTITIES.addField("<" + CF_SINGLE_SELECTION + "><B>");
  }
  
  public static final TableFormat RFT_SELECT_ENTITIES = new TableFormat(0, Integer.MAX_VALUE, "<" + RF_REFERENCE + "><S>");
  
  public SelectEntities(String title, List<String> types, String root, String defaultContext, String expanded, boolean showContexts, boolean showVariables, boolean showFunctions,
      boolean showEvents, boolean showFields, boolean allowMasks, boolean singleSelection)
  {
    super(CMD_SELECT_ENTITIES, title, new SimpleDataTable(CFT_SELECT_ENTITIES, true), null);
    
    // Stays null when types is null, so no type table is stored, while an empty list gives an
    // empty table instead, which keeps the two cases apart.
    DataTable typesTable = null;
    if (types != null)
    {
      typesTable = new SimpleDataTable(CFT_TYPES);
      for (String type : types)
      {
        // Types are added in list order; for example, ["a", "b"] gives two rows holding "a" and
        // then "b".
        typesTable.addRecord().setValue(CF_TYPES_TYPE, type);
      }
    }
    
    // All values are written after super() because the parameter table handed to it is created
    // inline and Java allows no statements before super().
    getParameters().rec().setValue(CF_TYPES, typesTable);
    getParameters().rec().setValue(CF_ROOT, root);
    // The defaultContext argument is stored in the field named "default".
    getParameters().rec().setValue(CF_DEFAULT, defaultContext);
    getParameters().rec().setValue(CF_EXPANDED, expanded);
    getParameters().rec().setValue(CF_SHOW_CONTEXTS, showContexts);
    getParameters().rec().setValue(CF_SHOW_VARIABLES, showVariables);
    getParameters().rec().setValue(CF_SHOW_FUNCTIONS, showFunctions);
    getParameters().rec().setValue(CF_SHOW_EVENTS, showEvents);
    getParameters().rec().setValue(CF_SHOW_FIELDS, showFields);
    getParameters().rec().setValue(CF_ALLOW_MASKS, allowMasks);
    getParameters().rec().setValue(CF_SINGLE_SELECTION, singleSelection);
  }
}
