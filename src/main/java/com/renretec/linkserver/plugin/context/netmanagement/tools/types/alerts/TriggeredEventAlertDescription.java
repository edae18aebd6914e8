/*
 * Fixed-value event alert description. The constructor stores the event name in the base class and
 * keeps the name, description, trigger expression and trigger message here, and each getter
 * returns its stored value unchanged.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts;

public class TriggeredEventAlertDescription extends AbstractEventTriggeredAlertDescription
{
  private String name;
  private String description;
  private String triggerExpression;
  private String triggerMessage;

  /**
   * The event name comes first, then name, description, expression and message. All five are
   * strings, so swapping two of them still compiles.
   */
  public TriggeredEventAlertDescription(String triggerEventNameString, String nameString, String descriptionString, String triggerExpressionString, String triggerMessageString)
  {
    super(triggerEventNameString);
    
    this.name = nameString;
    this.description = descriptionString;
    this.triggerExpression = triggerExpressionString;
    this.triggerMessage = triggerMessageString;
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getTriggerExpression()
  {
    return triggerExpression;
  }

  @Override
  public String getTriggerMessage()
  {
    return triggerMessage;
  }
}
