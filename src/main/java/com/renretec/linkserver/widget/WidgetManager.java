/*
 * Single shared entry point for finding and creating widgets by user name. Each lookup goes
 * through the server context manager with the server's caller controller, so results do not depend
 * on the rights of the user a widget belongs to.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class WidgetManager
{
  private static WidgetManager INSTANCE = new WidgetManager();
  
  private WidgetManager()
  {
  }
  
  public static WidgetManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String user, String widget)
  {
    // A widget exists when its context, named from the user and widget names, can be found.
    if (Server.getContextManager().get(ContextUtils.widgetContextName(user, widget), Server.getCallerController()) != null)
    {
      return true;
    }
    
    return false;
  }
  
  public WidgetContext create(String username, Widget widget) throws ContextException
  {
    WidgetsContext widgetsContext = getWidgetsContext(username);
    
    if (widgetsContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.widgetsContextName(username));
    }
    
    // Creation runs the create function of the widgets context with the bean turned into a table;
    // the new child is then fetched by the widget's name, so the create function must register it
    // under that name.
    widgetsContext.callFunction(WidgetsContext.A_CREATE, Server.getCallerController(), DataTableConversion.beanToTable(widget, Widget.FORMAT, true));
    
    return (WidgetContext) widgetsContext.getChild(widget.getName(), Server.getCallerController());
  }
  
  public WidgetsContext getWidgetsContext(String username)
  {
    // Can return null, which create checks for before using the result.
    return (WidgetsContext) Server.getContextManager().get(ContextUtils.widgetsContextName(username), Server.getCallerController());
  }
}
