/*
 * Base class for dashboard elements whose action edits data given by an expression that each
 * subclass builds per user.
 */
package com.renretec.linkserver.plugin.context.ipsla.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;

public abstract class EditExpressionData extends DashboardElementBuilder
{
  private final String iconId;
  
  public EditExpressionData(String title, String iconId)
  {
    super(title);
    this.iconId = iconId;
  }
  
  protected GenericActionCommand buildActionCommand(final String user)
  {
    // The expression is built anew each time the command is built, so it follows the given user.
    return new EditData(getTitle(), iconId, constructExpression(user), 60000L);
  }
  
  protected abstract String constructExpression(String user);
}
