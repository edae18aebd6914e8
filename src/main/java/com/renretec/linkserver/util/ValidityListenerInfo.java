/*
 * Holds one validity listener as a bean whose properties line up with the fields of the FORMAT
 * table. The FIELD_ constants name those fields, so table rows and bean properties share names.
 * getTargetExpression turns the stored expression text into an Expression.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;

/**
 * An event that makes a resource re-check its validity: the event of the contexts matching the
 * mask. The optional expression, evaluated with the event's context and data, gives the path of
 * the context to re-check instead of the event's own context.
 */
public class ValidityListenerInfo
{
  public static final String FIELD_MASK = "mask";
  public static final String FIELD_EVENT = "event";
  public static final String FIELD_EXPRESSION = "expression";
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>");
    FORMAT.addField("<" + FIELD_EVENT + "><S><D=" + Cres.get().getString("event") + ">");
    FORMAT.addField("<" + FIELD_EXPRESSION + "><S><F=N><D=" + Cres.get().getString("target") + "><E=expression>");
  }
  
  private String mask;
  private String event;
  private String expression;
  
  public ValidityListenerInfo()
  {
  }
  
  /**
   * The expression stays null here, so getTargetExpression returns null and the event's own
   * context is the one re-checked.
   */
  public ValidityListenerInfo(String mask, String event)
  {
    this.mask = mask;
    this.event = event;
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
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    this.expression = expression;
  }
  
  public Expression getTargetExpression()
  {
    // A new Expression is built from the current text on every call, so later setExpression calls
    // are seen.
    return expression != null ? new Expression(expression) : null;
  }
  
  @Override
  public String toString()
  {
    // Holds only the mask and the event: mask a.b with event changed gives a.b:changed, and the
    // expression is left out.
    return mask + ":" + event;
  }
}
