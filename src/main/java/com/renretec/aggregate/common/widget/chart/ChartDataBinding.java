/*
 * Pairs a chart target with an expression as an AggreGateBean described by a shared two-field
 * table format, with clone copying it through the superclass clone.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.PublicCloneable;

public class ChartDataBinding extends AggreGateBean implements Cloneable, PublicCloneable
{
  /**
   * Shared by every instance built with the no-argument or two-string constructor; its fields are
   * added once in the static block below, with descriptions taken from Cres.
   */
  public static final TableFormat FORMAT = new TableFormat();
  
  public static final String F_EXPRESSION = "expression";
  public static final String F_TARGET = "target";
  
  static {
    FORMAT.addField("<" + F_TARGET + "><S><F=R><D=" + Cres.get().getString("target") + ">");
    FORMAT.addField("<" + F_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=" + F_EXPRESSION + ">");
  }
  
  private String target;
  private String expression;

  public ChartDataBinding()
  {
    super(FORMAT);
  }

  public ChartDataBinding(TableFormat tf)
  {
    super(tf);
  }

  /**
   * Chains to the no-argument constructor so the bean uses FORMAT before both strings are
   * assigned.
   */
  public ChartDataBinding(String target, String expression)
  {
    this();
    this.target = target;
    this.expression = expression;
  }

  public ChartDataBinding(DataRecord data)
  {
    super(data);
  }

  public ChartDataBinding clone()
  {
    try
    {
      return (ChartDataBinding)super.clone();
    } catch (CloneNotSupportedException e)
    {
      // The checked exception is rethrown unchecked so callers of clone need no catch block.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public String getTarget()
  {
    return target;
  }

  public void setTarget(String target)
  {
    this.target = target;
  }

  public String getExpression()
  {
    return expression;
  }

  public void setExpression(String expression)
  {
    this.expression = expression;
  }
}
