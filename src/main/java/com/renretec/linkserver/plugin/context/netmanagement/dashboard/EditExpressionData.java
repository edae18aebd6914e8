/*
 * Adapts an expression into a dashboard element: buildActionCommand wraps the title, the icon id
 * and the per-user text from constructExpression into an EditData command.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;

public abstract class EditExpressionData extends DashboardElementBuilder {

  private String iconId;

  public EditExpressionData(String title, String iconId) {
    super(title);
    this.iconId = iconId;
  }

  @Override
  protected GenericActionCommand buildActionCommand(String username) {
    return new EditData(getTitle(), iconId, constructExpression(username), 60000L);
  }

  /**
   * Returns the expression text for the given user and is called each time buildActionCommand
   * runs.
   */
  protected abstract String constructExpression(String username);
}
