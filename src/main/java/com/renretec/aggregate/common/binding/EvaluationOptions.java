/*
 * Holds a bit pattern of STARTUP, EVENT and PERIODIC, plus a period that is handed to the timer as
 * milliseconds, an optional activator reference and an optional condition expression. The string
 * constructors parse activator and condition text and treat null or empty as absent.
 * DefaultBindingProcessor reads the flags, period, activator and condition to decide where and
 * when to evaluate. Value equality and a deep clone let options be compared and copied together
 * with their bindings.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;

/**
 * When a binding is evaluated: on startup, on events (changes of the references its expression
 * reads, or only of its activator if it has one) and periodically. A condition, if set, must hold
 * for the binding to be written. The pattern bits are also the method codes the binding processor
 * reports to its provider.
 */
public class EvaluationOptions implements Cloneable
{
  /**
   * Powers of two, so they combine with |; for example STARTUP | PERIODIC is 5.
   */
  public static final int STARTUP = 1;
  public static final int EVENT = 2;
  public static final int PERIODIC = 4;
  
  private int pattern;
  private long period;
  private Reference activator;
  private Expression condition;
  
  /**
   * On startup and on events.
   */
  public EvaluationOptions()
  {
    this(STARTUP | EVENT);
  }
  
  /**
   * Takes the bits as given and leaves the period at 0, so a PERIODIC bit set only here never
   * fires, because isProcessPeriodically() also needs a period above zero.
   */
  public EvaluationOptions(int pattern)
  {
    this.pattern = pattern;
  }
  
  public EvaluationOptions(boolean startup, boolean event)
  {
    this(startup, event, 0);
  }
  
  /**
   * A period above zero adds periodic evaluation.
   */
  public EvaluationOptions(boolean startup, boolean event, long period)
  {
    // For example, (true, false, 1000) gives 1 | 0 | 4 = 5 with period 1000, while (true, true, 0)
    // gives 3 with no periodic bit.
    this((startup ? STARTUP : 0) | (event ? EVENT : 0) | (period > 0 ? PERIODIC : 0));
    this.period = period;
  }
  
  /**
   * Evaluated on events of the activator only (if one is given).
   */
  public EvaluationOptions(boolean startup, String activator)
  {
    this(startup, activator, null);
  }
  
  public EvaluationOptions(boolean startup, String activator, String condition)
  {
    // Event processing is always on here, so without an activator the binding reacts to every
    // reference its expression reads.
    this(startup, true);
    this.activator = activator != null && activator.length() > 0 ? new Reference(activator) : null;
    this.condition = condition != null && condition.length() > 0 ? new Expression(condition) : null;
  }
  
  public boolean isProcessOnStartup()
  {
    return (pattern & STARTUP) != 0;
  }
  
  public boolean isProcessOnEvent()
  {
    return (pattern & EVENT) != 0;
  }
  
  public boolean isProcessPeriodically()
  {
    return (pattern & PERIODIC) != 0 && period > 0;
  }
  
  public long getPeriod()
  {
    return period;
  }
  
  public Reference getActivator()
  {
    return activator;
  }
  
  public void setActivator(Reference activator)
  {
    this.activator = activator;
  }
  
  public Expression getCondition()
  {
    return condition;
  }
  
  public void setCondition(Expression condition)
  {
    this.condition = condition;
  }
  
  @Override
  public EvaluationOptions clone()
  {
    try
    {
      // super.clone() copies the pattern and period; the activator and condition are cloned too,
      // so the copy shares no Reference or Expression object with this one.
      EvaluationOptions clone = (EvaluationOptions) super.clone();
      clone.activator = activator != null ? activator.clone() : null;
      clone.condition = condition != null ? condition.clone() : null;
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      // Cannot happen, because the class implements Cloneable.
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof EvaluationOptions))
    {
      return false;
    }
    EvaluationOptions other = (EvaluationOptions) obj;
    return pattern == other.pattern && period == other.period && (activator == null ? other.activator == null : activator.equals(other.activator))
        && (condition == null ? other.condition == null : condition.equals(other.condition));
  }
  
  @Override
  public int hashCode()
  {
    // Uses only the fields equals() compares, so equal options hash alike; the period is simply
    // cast to int.
    return pattern * 31 + (int) period + (activator != null ? activator.hashCode() : 0) + (condition != null ? condition.hashCode() : 0);
  }
  
  @Override
  public String toString()
  {
    return "pattern " + pattern + (period > 0 ? ", period " + period : "") + (activator != null ? ", activator " + activator : "") + (condition != null ? ", condition " + condition : "");
  }
}
