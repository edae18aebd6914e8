/*
 * Describes an editData command. A parameter table built from CFT_EDIT_DATA carries the data, the
 * display flags, the help and icon texts, and an optional expression with its refresh period, and
 * every getter and setter reads or writes the record of that table. The constructors build the
 * table first and then write the chosen fields through the setters, so each value is kept in one
 * place. A merger is kept in a plain field outside the table. When nobody is asked, the answer is
 * the data currently held in the parameters.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.EditDataMerger;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Shows a data table to be viewed or edited. The answer is the edited table, or no table when the
 * editor was cancelled. Data may also be given as an expression (with a refresh period) that the
 * caller evaluates.
 */
public class EditData extends GenericActionCommand
{
  public static final String CMD_EDIT_DATA = "editData";
  
  public static final String CF_DATA = "data";
  public static final String CF_USE_DOCKABLE_FRAME = "useDockableFrame";
  public static final String CF_READ_ONLY = "readOnly";
  public static final String CF_ICON_ID = "iconId";
  public static final String CF_HELP_ID = "helpId";
  public static final String CF_HELP = "help";
  public static final String CF_DEFAULT_CONTEXT = "defaultContext";
  public static final String CF_EXPRESSION = "expression";
  public static final String CF_PERIOD = "period";
  
  public static final TableFormat CFT_EDIT_DATA = new TableFormat(1, 1);
  /**
   * Runs once, when the class is initialized, and reads the icon, help, expression and refresh
   * period resource strings from Cres.get() at that moment, so Cres must be usable before EditData
   * is first touched.
   */
  static
  {
    CFT_EDIT_DATA.addField("<" + CF_DATA + "><T><F=N>");
    CFT_EDIT_DATA.addField("<" + CF_USE_DOCKABLE_FRAME + "><B>");
    CFT_EDIT_DATA.addField("<" + CF_READ_ONLY + "><B>");
    CFT_EDIT_DATA.addField("<" + CF_ICON_ID + "><S><F=N><D=" + Cres.get().getString("icon") + ">");
    CFT_EDIT_DATA.addField("<" + CF_HELP_ID + "><S><F=N>");
    CFT_EDIT_DATA.addField("<" + CF_HELP + "><S><F=N><D=" + Cres.get().getString("help") + ">");
    CFT_EDIT_DATA.addField("<" + CF_DEFAULT_CONTEXT + "><S><F=N>");
    // FIELD_LOCATION and FIELD_DASHBOARD are inherited names that several other command formats
    // also include.
    CFT_EDIT_DATA.addField("<" + FIELD_LOCATION + "><T><F=N>");
    CFT_EDIT_DATA.addField("<" + FIELD_DASHBOARD + "><T><F=N>");
    CFT_EDIT_DATA.addField("<" + CF_EXPRESSION + "><S><F=N><D=" + Cres.get().getString("expression") + "><E=" + CF_EXPRESSION + ">");
    CFT_EDIT_DATA.addField("<" + CF_PERIOD + "><L><F=N><D=" + Cres.get().getString("acRefreshPeriod") + "><E=" + CF_PERIOD + ">");
  }
  
  /**
   * Kept outside the parameter table, so it is not among the values reached through
   * getParameters().
   */
  private EditDataMerger merger;
  
  /**
   * Parameters may hold only some of the fields of CFT_EDIT_DATA; the others keep their defaults.
   */
  public EditData(String title, DataTable parameters)
  {
    super(CMD_EDIT_DATA, title, createParameters(CFT_EDIT_DATA, parameters), null);
  }
  
  public EditData(String title, DataTable data, boolean readOnly)
  {
    // this(title, null) has to come first, because the setters below write into the record of the
    // table it builds.
    this(title, null);
    setData(data);
    setReadOnly(readOnly);
  }
  
  /**
   * Read-only data shown in a docked window and taken by the caller from the expression every
   * period milliseconds.
   */
  public EditData(String title, String iconId, String expression, long period)
  {
    // Only the title, icon, expression and period come from the arguments; CF_DATA is not written
    // here.
    this(title, null);
    setIconId(iconId);
    setExpression(expression);
    // The primitive period is boxed into a Long for setPeriod.
    setPeriod(period);
    setReadOnly(true);
    setUseDockableFrame(true);
  }
  
  /**
   * The data as it is, when nobody is asked.
   */
  @Override
  public GenericActionResponse createDefaultResponse()
  {
    // Reads CF_DATA at the time of the call, so the answer reflects the latest setData.
    return new GenericActionResponse(getData(), false, getRequestId());
  }
  
  public DataTable getData()
  {
    // All accessors go through getParameters().rec(), so a value changed directly in the parameter
    // table is seen here as well.
    return getParameters().rec().getDataTable(CF_DATA);
  }
  
  public void setData(DataTable data)
  {
    getParameters().rec().setValue(CF_DATA, data);
  }
  
  public boolean isUseDockableFrame()
  {
    return getParameters().rec().getBoolean(CF_USE_DOCKABLE_FRAME);
  }
  
  public void setUseDockableFrame(boolean useDockableFrame)
  {
    getParameters().rec().setValue(CF_USE_DOCKABLE_FRAME, useDockableFrame);
  }
  
  public boolean isReadOnly()
  {
    return getParameters().rec().getBoolean(CF_READ_ONLY);
  }
  
  public void setReadOnly(boolean readOnly)
  {
    getParameters().rec().setValue(CF_READ_ONLY, readOnly);
  }
  
  public String getIconId()
  {
    return getParameters().rec().getString(CF_ICON_ID);
  }
  
  public void setIconId(String iconId)
  {
    getParameters().rec().setValue(CF_ICON_ID, iconId);
  }
  
  public String getHelpId()
  {
    return getParameters().rec().getString(CF_HELP_ID);
  }
  
  public void setHelpId(String helpId)
  {
    getParameters().rec().setValue(CF_HELP_ID, helpId);
  }
  
  public String getHelp()
  {
    return getParameters().rec().getString(CF_HELP);
  }
  
  public void setHelp(String help)
  {
    getParameters().rec().setValue(CF_HELP, help);
  }
  
  /**
   * Path of the context that the references in the data are resolved against.
   */
  public String getDefaultContext()
  {
    return getParameters().rec().getString(CF_DEFAULT_CONTEXT);
  }
  
  public void setDefaultContext(String defaultContext)
  {
    getParameters().rec().setValue(CF_DEFAULT_CONTEXT, defaultContext);
  }
  
  public String getExpression()
  {
    return getParameters().rec().getString(CF_EXPRESSION);
  }
  
  public void setExpression(String expression)
  {
    getParameters().rec().setValue(CF_EXPRESSION, expression);
  }
  
  public Long getPeriod()
  {
    return getParameters().rec().getLong(CF_PERIOD);
  }
  
  public void setPeriod(Long period)
  {
    getParameters().rec().setValue(CF_PERIOD, period);
  }
  
  /**
   * How an answer supplied in advance is combined with the data of the command; without a merger the
   * supplied answer is used as it is.
   */
  public EditDataMerger getMerger()
  {
    return merger;
  }
  
  public void setMerger(EditDataMerger merger)
  {
    this.merger = merger;
  }
}
