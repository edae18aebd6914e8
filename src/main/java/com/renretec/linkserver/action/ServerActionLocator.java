/*
 * Identifies an action by context path and action name, as ServerActionDirectory expects. Both
 * values are required, and a null one raises NullPointerException.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionLocator;

public class ServerActionLocator implements ActionLocator {

  /**
   * No setters exist, so both values are fixed once the constructor returns.
   */
  private String contextPath;
  private String actionName;

  public ServerActionLocator(final String contextPath, final String actionName) {
    if (contextPath == null) {
      throw new NullPointerException();
    }

    if (actionName == null) {
      throw new NullPointerException();
    }

    this.contextPath = contextPath;
    this.actionName = actionName;
  }

  public String getContextPath() {
    return contextPath;
  }

  public String getActionName() {
    return actionName;
  }

}
