/*
 * A bean holding one rule's target, expression and condition, all strings, mapped to the three
 * fields of a shared FORMAT. FORMAT is built once during static initialization and passed to the
 * AggreGateBean base class by every constructor. Only the expression is required by the
 * constructors; the other two may be null. toString renders the rule as one readable line.
 */
package com.renretec.linkserver.plugin.context.models.rules;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * One step of a rule set: when its condition is empty or true, its expression is evaluated and the
 * value is stored under the target name, readable by the later steps as {env/target}. The target
 * "result" ends the rule set with the value; a rule without a target only gives the value the rule
 * set returns when no later rule runs.
 */
public class Rule extends AggreGateBean
{
  public static final String TARGET_RESULT = "result";
  
  public static final String FIELD_TARGET = "target";
  public static final String FIELD_EXPRESSION = "expression";
  public static final String FIELD_CONDITION = "condition";
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField(FieldFormat.create("<" + FIELD_TARGET + "><S><F=N><D=" + Cres.get().getString("target") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=expression>"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_CONDITION + "><S><F=N><D=" + Cres.get().getString("condition") + "><E=expression>"));
    // Rows of a rules table can be reordered; the order matters because later rules read the
    // values that earlier rules stored.
    FORMAT.setReorderable(true);
  }
  
  private String target;
  private String expression;
  private String condition;
  
  public Rule()
  {
    super(FORMAT);
  }
  
  public Rule(DataRecord data)
  {
    // The fields are filled from the given record through the base class, using FORMAT.
    super(FORMAT, data);
  }
  
  public Rule(String expression)
  {
    // Target and condition are null, so toString shows only the expression.
    this(null, expression, null);
  }
  
  public Rule(String target, String expression, String condition)
  {
    this();
    this.target = target;
    this.expression = expression;
    this.condition = condition;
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
  
  public String getCondition()
  {
    return condition;
  }
  
  public void setCondition(String condition)
  {
    this.condition = condition;
  }
  
  @Override
  public String toString()
  {
    // Example: target "x", expression "a+1", condition "y>0" gives "x = a+1 if y>0". A null target
    // gives "a+1", and an empty condition is left out. A null expression prints as "null".
    return (target != null ? target + " = " : "") + expression + (condition != null && condition.length() > 0 ? " if " + condition : "");
  }
}
