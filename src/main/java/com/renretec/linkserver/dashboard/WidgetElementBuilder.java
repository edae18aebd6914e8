/*
 * Supplies a dashboard element that opens one named widget, whose action is a LaunchWidget aimed
 * at a context name derived from the given username and that widget name.
 */
package com.renretec.linkserver.dashboard;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.context.ContextUtils;

public class WidgetElementBuilder extends DashboardElementBuilder {
  private final String widgetName;

  public WidgetElementBuilder(String title, String widgetName) {
    super(title);
    this.widgetName = widgetName;
  }

  @Override
  protected GenericActionCommand buildActionCommand(String username) {
    return new LaunchWidget(getTitle(), ContextUtils.widgetContextName(username, widgetName), null);
  }
}
