/*
 * Builds a launchWidget command whose parameter record names the widget context, the default
 * context, the template and the input data, plus the shared location and dashboard fields. The
 * three-argument constructor sets the two contexts, and the setters can fill or change the
 * remaining fields at any time afterwards.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Runs a widget: its template bound to a default context, with optional input data.
 */
public class LaunchWidget extends GenericActionCommand
{
  public static final String CMD_LAUNCH_WIDGET = "launchWidget";
  
  public static final String CF_WIDGET_CONTEXT = "widgetContext";
  public static final String CF_DEFAULT_CONTEXT = "defaultContext";
  public static final String CF_TEMPLATE = "template";
  public static final String CF_INPUT = "input";
  
  public static final TableFormat CFT_LAUNCH_WIDGET = new TableFormat(1, 1);
  static
  {
    CFT_LAUNCH_WIDGET.addField("<" + CF_WIDGET_CONTEXT + "><S><F=N>");
    CFT_LAUNCH_WIDGET.addField("<" + CF_DEFAULT_CONTEXT + "><S><F=N>");
    CFT_LAUNCH_WIDGET.addField("<" + CF_TEMPLATE + "><S><F=N>");
    CFT_LAUNCH_WIDGET.addField("<" + FIELD_LOCATION + "><T><F=N>");
    CFT_LAUNCH_WIDGET.addField("<" + FIELD_DASHBOARD + "><T><F=N>");
    CFT_LAUNCH_WIDGET.addField("<" + CF_INPUT + "><T><F=N>");
  }
  
  /**
   * Parameters may hold only some of the fields of CFT_LAUNCH_WIDGET; the others keep their
   * defaults.
   */
  public LaunchWidget(String title, DataTable parameters)
  {
    super(CMD_LAUNCH_WIDGET, title, createParameters(CFT_LAUNCH_WIDGET, parameters), null);
  }
  
  public LaunchWidget(String title, String widgetContext, String defaultContext)
  {
    this(title, (DataTable) null);
    // Written after this() has created the parameter table, and set directly because the widget
    // context has no setter.
    getParameters().rec().setValue(CF_WIDGET_CONTEXT, widgetContext);
    setDefaultContext(defaultContext);
  }
  
  public String getWidgetContext()
  {
    // The only getter in the class, and it returns whatever was last written to CF_WIDGET_CONTEXT.
    return getParameters().rec().getString(CF_WIDGET_CONTEXT);
  }
  
  public void setDefaultContext(String defaultContext)
  {
    getParameters().rec().setValue(CF_DEFAULT_CONTEXT, defaultContext);
  }
  
  public void setTemplate(String template)
  {
    getParameters().rec().setValue(CF_TEMPLATE, template);
  }
  
  public void setInput(DataTable input)
  {
    // Replaces any input table set earlier.
    getParameters().rec().setValue(CF_INPUT, input);
  }
}
