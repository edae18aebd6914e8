/*
 * Base for builders that turn a per-user action command into a DashboardElement. Subclasses create
 * the command, and build wraps it with a window location and this builder's validity expression,
 * which starts as the empty string.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.util.WindowLocation;

public abstract class DashboardElementBuilder
{
  private final String title;
  private WindowLocation defaultLocation;
  private String validityExpression = "";
  
  public DashboardElementBuilder(String title)
  {
    this.title = title;
  }
  
  public DashboardElementBuilder(String title, WindowLocation defaultLocation)
  {
    this(title);
    this.defaultLocation = defaultLocation;
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public String getValidityExpression()
  {
    return validityExpression;
  }
  
  public void setValidityExpression(String validityExpression)
  {
    this.validityExpression = validityExpression;
  }
  
  protected abstract GenericActionCommand buildActionCommand(String username);
  
  /**
   * Returns null when the subclass gives no command, which DashboardManager.addElement then skips;
   * the location is the constructor default, null after the one-argument constructor.
   */
  public DashboardElement build(String username)
  {
    GenericActionCommand cmd = buildActionCommand(username);
    
    if (cmd == null)
    {
      return null;
    }
    
    DashboardElement el = new DashboardElement(defaultLocation, cmd);
    el.setValidityExpression(validityExpression);
    
    return el;
  }
  
  /**
   * Same as build(username), with the given location instead of the default.
   */
  public DashboardElement build(String username, WindowLocation location)
  {
    GenericActionCommand cmd = buildActionCommand(username);
    
    if (cmd == null)
    {
      return null;
    }
    
    DashboardElement el = new DashboardElement(location, cmd);
    el.setValidityExpression(validityExpression);
    
    return el;
  }
}
