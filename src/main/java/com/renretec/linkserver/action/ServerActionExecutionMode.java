/*
 * ActionExecutionMode with two extra codes, 100 named ALERT and 101 named SCHEDULER.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionExecutionMode;

public class ServerActionExecutionMode extends ActionExecutionMode {

  public static final int ALERT = 100;
  public static final int SCHEDULER = 101;

  public ServerActionExecutionMode(int code) {
    super(code);
  }

}
