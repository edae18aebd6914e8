/*
 * Wraps a ready action command: the title comes from the command, and every build call, for any
 * user, reuses that same command object.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;

public class DefaultDashboardElementBuilder extends DashboardElementBuilder
{
  private final GenericActionCommand action;
  
  public DefaultDashboardElementBuilder(GenericActionCommand action)
  {
    super(action.getTitle());
    this.action = action;
  }
  
  @Override
  protected GenericActionCommand buildActionCommand(String username)
  {
    return action;
  }
}
