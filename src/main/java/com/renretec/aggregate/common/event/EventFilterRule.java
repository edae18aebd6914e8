/*
 * A mutable bean for one filter rule, with a shared table format whose field names match the bean
 * properties. matches checks, in order, the enabled flag, the context mask, the event name and the
 * minimum level, and stops at the first failure. The expression and the parameterization settings
 * are only held here, for callers to use. The level defaults to NOTICE and enabled defaults to
 * true.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * One rule of an event filter: events of a name (or any, "*") fired in contexts fitting a mask,
 * at or above a level, for which the expression, when given, holds.
 */
public class EventFilterRule
{
  public static final String ANY_EVENT = "*";
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");
    FORMAT.addField("<mask><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>");
    FORMAT.addField("<event><S><D=" + Cres.get().getString("efEventName") + ">");
    // The level field is built on its own so that its selection values can list the EventLevel
    // names.
    FieldFormat level = FieldFormat.create("<level><I><A=0><D=" + Cres.get().getString("efEventLevel") + ">");
    level.setSelectionValues(EventLevel.getSelectionValues());
    FORMAT.addField(level);
    FORMAT.addField("<expression><S><F=N><D=" + Cres.get().getString("efFilterExpr") + "><E=expression>");
    FORMAT.addField("<enabled><B><A=1><D=" + Cres.get().getString("enabled") + ">");
    FORMAT.addField("<parameterized><B><A=0><D=" + Cres.get().getString("efParameterized") + ">");
    FORMAT.addField("<parameterizer><S><F=N><D=" + Cres.get().getString("efParameterizer") + ">");
  }
  
  private String description;
  private String mask;
  private String event;
  /**
   * Used by the no-argument and three-argument constructors; the five-argument constructor
   * replaces it and uses NONE when given null.
   */
  private int level = EventLevel.NOTICE;
  private String expression;
  private boolean enabled = true;
  private boolean parameterized;
  private String parameterizer;
  
  public EventFilterRule()
  {
  }
  
  public EventFilterRule(String description, String mask, String event)
  {
    this.description = description;
    this.mask = mask;
    this.event = event;
  }
  
  /**
   * A rule without a description.
   */
  public EventFilterRule(String mask, String event, Integer level, String expression)
  {
    // Delegates with a null description, so toString falls back to mask:event.
    this(null, mask, event, level, expression);
  }
  
  public EventFilterRule(String description, String mask, String event, Integer level, String expression)
  {
    this(description, mask, event);
    // A null level becomes NONE (0), so every event of level 0 or higher passes the level check.
    this.level = level != null ? level : EventLevel.NONE;
    this.expression = expression;
  }
  
  /**
   * True when the event's context, name and level fit the rule; the expression is checked
   * separately.
   */
  public boolean matches(Event ev)
  {
    // A disabled rule matches nothing, and this is checked before everything else.
    if (!enabled)
    {
      return false;
    }
    
    // A null mask leaves the context open; otherwise the event's context path must fit the mask.
    if (mask != null && !ContextUtils.matchesToMask(mask, ev.getContext()))
    {
      return false;
    }
    
    // Null and ANY_EVENT both accept every name; for example, event "alarm" accepts only events
    // named exactly alarm.
    if (event != null && !ANY_EVENT.equals(event) && !event.equals(ev.getName()))
    {
      return false;
    }
    
    // For example, level WARNING (3) accepts WARNING, ERROR and FATAL and rejects INFO (2).
    return ev.getLevel() >= level;
  }
  
  public boolean hasExpression()
  {
    // An expression that is only whitespace counts as absent.
    return expression != null && expression.trim().length() > 0;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public String getMask()
  {
    return mask;
  }
  
  public void setMask(String mask)
  {
    this.mask = mask;
  }
  
  public String getEvent()
  {
    return event;
  }
  
  public void setEvent(String event)
  {
    this.event = event;
  }
  
  public int getLevel()
  {
    return level;
  }
  
  public void setLevel(int level)
  {
    this.level = level;
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    this.expression = expression;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public boolean isParameterized()
  {
    return parameterized;
  }
  
  public void setParameterized(boolean parameterized)
  {
    this.parameterized = parameterized;
  }
  
  public String getParameterizer()
  {
    return parameterizer;
  }
  
  public void setParameterizer(String parameterizer)
  {
    this.parameterizer = parameterizer;
  }
  
  @Override
  public String toString()
  {
    // Without a description, mask "users.*" and event "alarm" give "users.*:alarm"; a null part
    // prints as null.
    return description != null ? description : mask + ":" + event;
  }
}
