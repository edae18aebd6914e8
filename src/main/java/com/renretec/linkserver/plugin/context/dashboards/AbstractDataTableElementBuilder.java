/*
 * Builds dashboard elements that edit a data table: subclasses supply an expression for each user,
 * and the command wraps it with this builder's title and icon.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;

public abstract class AbstractDataTableElementBuilder extends DashboardElementBuilder
{
  private final String iconId;
  
  public AbstractDataTableElementBuilder(String title, String iconId)
  {
    super(title);
    this.iconId = iconId;
  }
  
  @Override
  protected GenericActionCommand buildActionCommand(String username)
  {
    // The last argument is 60 * 1000 = 60000, and the l suffix makes the product a long.
    return new EditData(getTitle(), iconId, constructExpression(username), 60 * 1000l);
  }
  
  protected abstract String constructExpression(String username);
}
