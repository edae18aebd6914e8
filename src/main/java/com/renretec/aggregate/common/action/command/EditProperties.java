/*
 * Builds an editProperties command that names a context and either a property group or an explicit
 * property list, plus optional slave contexts and display flags. toTable turns lists of strings
 * into one-field tables before they are stored in the parameter record, so the command stays plain
 * table data. getSlaves goes the other way: given any command and the server context, it resolves
 * the stored slave paths back into Context objects for a caller. The answer format pairs a result
 * string with a table of changed properties.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;

import java.util.LinkedList;
import java.util.List;

/**
 * Opens the properties editor of a context for a group of properties or a list of them, possibly
 * editing the same properties of other contexts (slaves) at once. The answer tells whether
 * properties were saved and which.
 */
public class EditProperties extends GenericActionCommand
{
  public static final String CMD_EDIT_PROPERTIES = "editProperties";
  
  public static final String CF_CONTEXT = "context";
  public static final String CF_PROPERTIES_GROUP = "propertiesGroup";
  public static final String CF_PROPERTIES = "properties";
  public static final String CF_PROPERTIES_PROPERTY = "property";
  public static final String CF_SLAVES = "slaves";
  /**
   * CF_SLAVES_CONTEXT and CF_CONTEXT share the text "context" but belong to different formats: one
   * sits in each slave row, the other in the main record.
   */
  public static final String CF_SLAVES_CONTEXT = "context";
  public static final String CF_READ_ONLY = "readOnly";
  public static final String CF_DYNAMIC = "dynamic";
  public static final String CF_USE_DOCKABLE_FRAME = "useDockableFrame";
  public static final String CF_SINGLE_WINDOW_MODE = "singleWindowMode";
  public static final String CF_ASYNC = "async";
  
  public static final String RF_RESULT = "result";
  public static final String RF_CHANGED_PROPERTIES = "changedProperties";
  public static final String RF_CHANGED_PROPERTIES_PROPERTY = "property";
  
  /**
   * Row format of the property list that setProperties builds.
   */
  public static final TableFormat CFT_PROPERTIES = new TableFormat(0, Integer.MAX_VALUE, "<" + CF_PROPERTIES_PROPERTY + "><S>");
  public static final TableFormat CFT_SLAVES = new TableFormat(0, Integer.MAX_VALUE, "<" + CF_SLAVES_CONTEXT + "><S>");
  
  public static final TableFormat CFT_EDIT_PROPERTIES = new TableFormat(1, 1);
  static
  {
    CFT_EDIT_PROPERTIES.addField("<" + CF_CONTEXT + "><S>");
    CFT_EDIT_PROPERTIES.addField("<" + CF_PROPERTIES_GROUP + "><S><F=N>");
    CFT_EDIT_PROPERTIES.addField("<" + CF_PROPERTIES + "><T><F=N>");
    CFT_EDIT_PROPERTIES.addField("<" + CF_SLAVES + "><T><F=N>");
    CFT_EDIT_PROPERTIES.addField("<" + CF_READ_ONLY + "><B>");
    CFT_EDIT_PROPERTIES.addField("<" + CF_DYNAMIC + "><B>");
    CFT_EDIT_PROPERTIES.addField("<" + CF_USE_DOCKABLE_FRAME + "><B>");
    CFT_EDIT_PROPERTIES.addField("<" + CF_SINGLE_WINDOW_MODE + "><B><A=1>");
    CFT_EDIT_PROPERTIES.addField("<" + CF_ASYNC + "><B>");
    CFT_EDIT_PROPERTIES.addField("<" + FIELD_LOCATION + "><T><F=N>");
    CFT_EDIT_PROPERTIES.addField("<" + FIELD_DASHBOARD + "><T><F=N>");
  }
  
  public static final TableFormat RFT_EDIT_PROPERTIES = new TableFormat(1, 1);
  static
  {
    RFT_EDIT_PROPERTIES.addField("<" + RF_RESULT + "><S>");
    RFT_EDIT_PROPERTIES.addField("<" + RF_CHANGED_PROPERTIES + "><T><F=N>");
  }
  
  /**
   * Parameters may hold only some of the fields of CFT_EDIT_PROPERTIES; the others keep their
   * defaults.
   */
  public EditProperties(String title, DataTable parameters)
  {
    super(CMD_EDIT_PROPERTIES, title, createParameters(CFT_EDIT_PROPERTIES, parameters), null);
  }
  
  public EditProperties(String title, String context, String propertiesGroup)
  {
    // The group and the list are alternatives chosen by constructor, and this constructor leaves
    // CF_PROPERTIES unwritten.
    this(title, null);
    getParameters().rec().setValue(CF_CONTEXT, context);
    getParameters().rec().setValue(CF_PROPERTIES_GROUP, propertiesGroup);
  }
  
  public EditProperties(String title, String context, List<String> properties)
  {
    this(title, null);
    getParameters().rec().setValue(CF_CONTEXT, context);
    // The list goes through setProperties, so a null list stores null rather than an empty table.
    setProperties(properties);
  }
  
  public void setProperties(List<String> properties)
  {
    getParameters().rec().setValue(CF_PROPERTIES, toTable(CFT_PROPERTIES, CF_PROPERTIES_PROPERTY, properties));
  }
  
  /**
   * Paths of other contexts whose properties are edited together with those of the context.
   */
  public void setSlaves(List<String> slaves)
  {
    // Replaces any slave table set earlier, and a null argument sets the field to null.
    getParameters().rec().setValue(CF_SLAVES, toTable(CFT_SLAVES, CF_SLAVES_CONTEXT, slaves));
  }
  
  public void setReadOnly(boolean readOnly)
  {
    getParameters().rec().setValue(CF_READ_ONLY, readOnly);
  }
  
  /**
   * Whether the editor follows changes of the properties while it is open.
   */
  public void setDynamic(boolean dynamic)
  {
    getParameters().rec().setValue(CF_DYNAMIC, dynamic);
  }
  
  public void setUseDockableFrame(boolean useDockableFrame)
  {
    getParameters().rec().setValue(CF_USE_DOCKABLE_FRAME, useDockableFrame);
  }
  
  public void setSingleWindowMode(boolean singleWindowMode)
  {
    getParameters().rec().setValue(CF_SINGLE_WINDOW_MODE, singleWindowMode);
  }
  
  /**
   * Whether the caller answers at once, leaving the editor open, instead of when it is closed.
   */
  public void setAsync(boolean async)
  {
    getParameters().rec().setValue(CF_ASYNC, async);
  }
  
  /**
   * The slave contexts of the command that are available to the caller.
   */
  public static List<Context> getSlaves(GenericActionCommand command, ServerContext context, CallerController caller)
  {
    List<Context> res = new LinkedList<Context>();
    // The format is checked first because any command may be passed in; one whose parameters lack
    // CF_SLAVES yields an empty list instead of failing.
    DataTable slaves = command.getParameters().getFormat().hasField(CF_SLAVES) ? command.getParameters().rec().getDataTable(CF_SLAVES) : null;
    if (slaves != null)
    {
      for (DataRecord rec : slaves)
      {
        // Each path is resolved for the given caller, and a path for which get returns null is
        // dropped silently. With three stored paths of which one yields null, the list holds two
        // contexts, in table order.
        Context slave = context.getContextManager().get(rec.getString(CF_SLAVES_CONTEXT), caller);
        if (slave != null)
        {
          res.add(slave);
        }
      }
    }
    // Never null, and empty when no slaves are stored or none resolve.
    return res;
  }
  
  private static DataTable toTable(TableFormat format, String field, List<String> values)
  {
    // A null list maps to a null field while an empty list gives an empty table, so the two cases
    // stay apart.
    if (values == null)
    {
      return null;
    }
    DataTable table = new SimpleDataTable(format);
    for (String value : values)
    {
      // One record is added per value, in list order: ["a", "b"] gives two records whose field
      // holds "a" and then "b".
      DataRecord rec = table.addRecord();
      rec.setValue(field, value);
    }
    return table;
  }
}
