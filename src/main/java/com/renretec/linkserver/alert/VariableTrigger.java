/*
 * Holds one variable trigger's settings and the live state of every context it watches. The static
 * FORMAT describes the settings as a table row for the editor, with bindings that refill choices
 * and switch fields on or off as the mask, variable and monitorStateChange change. The timer task
 * in this document reads the getters on each run and records per-context results through
 * createStatus and updateStatus. The query methods check each stored context's path against the
 * caller's context manager, so a caller sees only what it can resolve. Equality covers the
 * settings only, never the statuses.
 */
package com.renretec.linkserver.alert;

import com.renretec.linkserver.plugin.context.alerts.Flapping;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * Alert trigger that evaluates an expression against a variable of contexts matching a mask,
 * keeping one status per context.
 */
public class VariableTrigger extends AlertTrigger
{
  /**
   * Field names shared by FORMAT and the binding expressions below, which refer to them as text
   * inside braces, so a rename must be made in both places.
   */
  public static final String FIELD_MASK = "mask";
  public static final String FIELD_VARIABLE = "variable";
  public static final String FIELD_EXPRESSION = "expression";
  public static final String FIELD_MONITOR_STATE_CHANGE = "monitorStateChange";
  public static final String FIELD_PERIOD = "period";
  public static final String FIELD_DELAY = "delay";
  public static final String FIELD_LEVEL = "level";
  public static final String FIELD_DEACTIVATOR = "deactivator";
  public static final String FIELD_DEACTIVATION_DELAY = "deactivationDelay";
  public static final String FIELD_FLAPPING = "flapping";
  public static final String FIELD_MESSAGE = "message";
  
  /**
   * Placed in the A= part of the period, delay and deactivation delay field formats; delays are
   * milliseconds, compared against Date differences in the timer task.
   */
  private static final long DEFAULT_CHECK_PERIOD = 10000;
  private static final long DEFAULT_DELAY = 60000;
  private static final long DEFAULT_DEACTIVATION_DELAY = 0;
  
  /**
   * Passed to AlertTrigger by the no-argument constructor, so every instance built that way shares
   * this one format, filled once by the static block.
   */
  public static TableFormat FORMAT = new TableFormat();
  
  static
  {
    // Mask, variable and expression carry the K flag; together with TableKeyFieldsValidator they
    // form the row key.
    FORMAT.addField("<" + FIELD_MASK + "><S><F=K><D=" + Cres.get().getString("conContextMask") + "><E=contextmask" +
            "><I=fi_context>");
    // Variable name must be 1 to Integer.MAX_VALUE characters.
    FORMAT.addField("<" + FIELD_VARIABLE + "><S><F=EK><D=" + Cres.get().getString("variable") + "><I=fi_variable" +
            "><V=<L=1 " + Integer.MAX_VALUE + ">>");
    FORMAT.addField("<" + FIELD_EXPRESSION + "><S><F=K><D=" + Cres.get().getString("expression") + "><E=expression><I=fi_expression>");
    
    FORMAT.addField("<" + FIELD_MONITOR_STATE_CHANGE + "><B><D=" + Lsres.get().getString("alChanges") + "><H=" + Lsres.get().getString("alMonitorStateChange") + ">");
    // Check period is validated to at least 1 ms; a zero or negative period is rejected by the
    // format.
    FORMAT.addField("<" + FIELD_PERIOD + "><L><A=" + DEFAULT_CHECK_PERIOD + "><D=" + Lsres.get().getString("alCheckPeriod") + "><V=<L=1 "
            + Long.MAX_VALUE + ">><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(0,
            4) + ">");
    // Unlike period, delay has no range validator; with a delay of 0, activation happens on the
    // first true evaluation, because the elapsed time is always at least 0.
    FORMAT.addField("<" + FIELD_DELAY + "><L><A=" + DEFAULT_DELAY + "><D=" + Lsres.get().getString("alDelay") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(0,
            4) + ">");
    
    // Level is an integer chosen from EventLevel's selection values, with 3 in its A= part.
    FieldFormat ff = FieldFormat.create("<" + FIELD_LEVEL + "><I><A=3><D=" + Cres.get().getString("level") + ">");
    ff.setSelectionValues(EventLevel.getSelectionValues());
    FORMAT.addField(ff);
    
    FORMAT.addField("<" + FIELD_DEACTIVATOR + "><S><D=" + Lsres.get().getString("alDeactivator") + "><H=" + Lsres.get().getString("alDeactivationExpr") + "><E=expression"
            + ">");
    // With the default deactivation delay of 0, the timer task starts hysteresis and then clears
    // the alert in the same run, since the elapsed time it checks right afterwards is at least 0.
    FORMAT.addField("<" + FIELD_DEACTIVATION_DELAY + "><L><A=" + DEFAULT_DEACTIVATION_DELAY + "><D=" + Lsres.get().getString("alDeactivationDelay") + "><E="
            + "period><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");
    
    // A nested table field, set up with the table of a Flapping built with its no-argument
    // constructor.
    ff = FieldFormat.create("<" + FIELD_FLAPPING + "><T><D=" + Lsres.get().getString("alFlapping") + ">");
    ff.setDefault(new Flapping().toDataTable());
    FORMAT.addField(ff);
    
    FORMAT.addField("<" + FIELD_MESSAGE + "><S><F=N><D=" + Cres.get().getString("message") + "><E=textarea>");
    
    // Variable choices are recomputed from the current mask.
    String ref = FIELD_VARIABLE + "#choices";
    String exp = "{utilities:variablesByMask('{" + FIELD_MASK + "}')}";
    FORMAT.addBinding(ref, exp);
    
    // The expression and deactivator editors both get options built from the current mask and
    // variable.
    ref = FIELD_EXPRESSION + "#options";
    exp = "expressionEditorOptions({" + FIELD_MASK + "}, {" + FIELD_VARIABLE + "}, 1)";
    FORMAT.addBinding(ref, exp);
    
    ref = FIELD_DEACTIVATOR + "#options";
    exp = "expressionEditorOptions({" + FIELD_MASK + "}, {" + FIELD_VARIABLE + "}, 1)";
    FORMAT.addBinding(ref, exp);
    
    // Deactivator, deactivation delay and delay are disabled in the editor while
    // monitorStateChange is on.
    ref = FIELD_DEACTIVATOR + "#enabled";
    exp = "!{" + FIELD_MONITOR_STATE_CHANGE + "}";
    FORMAT.addBinding(ref, exp);
    
    ref = FIELD_DEACTIVATION_DELAY + "#enabled";
    exp = "!{" + FIELD_MONITOR_STATE_CHANGE + "}";
    FORMAT.addBinding(ref, exp);
    
    ref = FIELD_DELAY + "#enabled";
    exp = "!{" + FIELD_MONITOR_STATE_CHANGE + "}";
    FORMAT.addBinding(ref, exp);
    
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
  }
  
  /**
   * These fields mirror the FORMAT fields and are read by the timer task on every run.
   */
  private String mask;
  private String variable;
  private String expression;
  private boolean monitorStateChange;
  private long period;
  private long delay;
  private int level;
  private String deactivator;
  private long deactivationDelay;
  /**
   * Passed to status.detectFlapping by the timer task after each evaluation.
   */
  private Flapping flapping;
  private String message;
  
  /**
   * Only stored and returned here; this class never runs or cancels it.
   */
  private TimerTask timerTask;
  
  /**
   * Weak keys let statuses of discarded contexts drop out without explicit cleanup.
   */
  private final Map<Context, VariableTriggerStatus> statuses = new WeakHashMap<Context, VariableTriggerStatus>();
  
  public VariableTrigger()
  {
    super(FORMAT);
  }
  
  /**
   * Delegates entirely to AlertTrigger with the given record; no field of this class is set here.
   */
  public VariableTrigger(DataRecord data)
  {
    super(data);
  }
  
  /**
   * Only mask, variable and expression are set; the rest keep Java defaults (period 0, delay 0,
   * flapping null, deactivator null), not the FORMAT defaults, so callers such as the tests set
   * them explicitly.
   */
  public VariableTrigger(String mask, String variable, String expression)
  {
    this();
    
    this.mask = mask;
    this.variable = variable;
    this.expression = expression;
  }
  
  /**
   * True if any context visible to caller has an active status; contexts the caller cannot get are
   * skipped.
   */
  public boolean isActive(CallerController caller)
  {
    for (Map.Entry<Context, VariableTriggerStatus> entry : statuses.entrySet())
    {
      
      // The visibility lookup runs first, so a status that is active but belongs to a context the
      // caller cannot resolve does not count.
      if (Server.getContextManager().get(entry.getKey().getPath(), caller) != null && entry.getValue().isActive())
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Unlike isActive, no caller visibility check is made; a context with no status yields false.
   */
  public boolean isActiveFor(Context con)
  {
    VariableTriggerStatus st = statuses.get(con);
    
    return st != null ? st.isActive() : false;
  }
  
  /**
   * Milliseconds since the status time, or null if there is no status or no time recorded.
   */
  public Long getElapsedTime(Context con)
  {
    VariableTriggerStatus st = statuses.get(con);
    if (st == null)
      return null;
    
    // The timer task keeps the time non-null only during activation or deactivation hysteresis, so
    // this returns a number then; for example, a time set 1500 ms ago yields 1500, while a settled
    // active or inactive status yields null.
    Date lastTime = st.getTime();
    return lastTime != null ? new Date().getTime() - lastTime.getTime() : null;
  }
  
  public boolean isFlappingFor(Context con)
  {
    VariableTriggerStatus st = statuses.get(con);
    
    return st != null ? st.isFlapping() : false;
  }
  
  /**
   * One entry per active visible context, plus a separate flapping entry; a context can appear
   * twice.
   */
  public List<String> getActivationDetails(CallerController caller)
  {
    List<String> list = new LinkedList<String>();
    
    // Only contexts the caller can resolve by path are listed.
    for (Map.Entry<Context, VariableTriggerStatus> entry : statuses.entrySet())
    {
      if (Server.getContextManager().get(entry.getKey().getPath(), caller) != null)
      {
        
        if (entry.getValue().isActive())
        {
          list.add(entry.getKey().toString());
        }
        
        if (entry.getValue().isFlapping())
        {
          // For example, a flapping context yields the localized flapping text, a colon and the
          // context's string form.
          list.add(Lsres.get().getString("alFlapping") + ": " + entry.getKey().toString());
        }
      }
    }
    
    return list;
  }
  
  /**
   * Removes statuses whose context path the caller can no longer resolve; returns true if any were
   * removed.
   */
  public boolean cleanupStatuses(CallerController caller)
  {
    boolean found = false;
    
    // Removal goes through the iterator, so the map is not modified behind the loop.
    for (Iterator<Map.Entry<Context, VariableTriggerStatus>> iterator = statuses.entrySet().iterator(); iterator.hasNext();)
    {
      Map.Entry<Context, VariableTriggerStatus> entry = iterator.next();
      // A failed lookup counts as gone, whether the context was removed or the caller simply lost
      // access to it.
      if (Server.getContextManager().get(entry.getKey().getPath(), caller) == null)
      {
        iterator.remove();
        found = true;
      }
    }
    
    return found;
  }
  
  /**
   * No status is created here; null means the timer task has not yet recorded anything for this
   * context.
   */
  public VariableTriggerStatus getStatus(Context con)
  {
    return statuses.get(con);
  }
  
  /**
   * Returns the existing status unchanged, creating an empty one only for a new context.
   */
  public VariableTriggerStatus createStatus(Context context)
  {
    // Used by state-change monitoring, which needs a status to exist before its first value is
    // added.
    VariableTriggerStatus status = statuses.get(context);
    
    if (status == null)
    {
      status = new VariableTriggerStatus();
      statuses.put(context, status);
    }
    
    return status;
  }
  
  /**
   * A new context gets its state set directly; an existing one goes through
   * setActiveOrActivationHysteresis instead.
   */
  public VariableTriggerStatus updateStatus(Context context, boolean active, Date time)
  {
    // By the timer task's convention, a null time marks a settled state and a non-null time marks
    // when hysteresis started.
    VariableTriggerStatus status = statuses.get(context);
    
    if (status == null)
    {
      status = new VariableTriggerStatus(active, time);
      statuses.put(context, status);
    } else
    {
      // The existing object is updated in place, so the values it has gathered for flapping
      // detection are kept across state changes.
      status.setActiveOrActivationHysteresis(active);
      status.setTime(time);
    }
    
    return status;
  }
  
  public long getDelay()
  {
    return delay;
  }
  
  public void setDelay(long delay)
  {
    this.delay = delay;
  }
  
  public String getMask()
  {
    return mask;
  }
  
  public void setMask(String mask)
  {
    this.mask = mask;
  }
  
  public String getVariable()
  {
    return variable;
  }
  
  public void setVariable(String variable)
  {
    this.variable = variable;
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    this.expression = expression;
  }
  
  public String getDeactivator()
  {
    return deactivator;
  }
  
  /**
   * An empty deactivator makes the timer task deactivate when the main expression becomes false
   * instead.
   */
  public void setDeactivator(String desactivation)
  {
    this.deactivator = desactivation;
  }
  
  public long getDeactivationDelay()
  {
    return deactivationDelay;
  }
  
  public void setDeactivationDelay(long deactivationDelay)
  {
    this.deactivationDelay = deactivationDelay;
  }
  
  public boolean isMonitorStateChange()
  {
    return monitorStateChange;
  }
  
  public void setMonitorStateChange(boolean monitorStateChange)
  {
    this.monitorStateChange = monitorStateChange;
  }
  
  /**
   * Not read anywhere in this document; only stored and returned.
   */
  public long getPeriod()
  {
    return period;
  }
  
  public void setPeriod(long period)
  {
    this.period = period;
  }
  
  public int getLevel()
  {
    return level;
  }
  
  public void setLevel(int level)
  {
    this.level = level;
  }
  
  public TimerTask getTimerTask()
  {
    return timerTask;
  }
  
  public void setTimerTask(TimerTask timerTask)
  {
    this.timerTask = timerTask;
  }
  
  public Flapping getFlapping()
  {
    return flapping;
  }
  
  public void setFlapping(Flapping flapping)
  {
    this.flapping = flapping;
  }
  
  @Override
  public String getMessage()
  {
    return message;
  }
  
  public void setMessage(String message)
  {
    this.message = message;
  }
  
  /**
   * Returns the map itself rather than a copy, so removals made through it change this trigger's
   * statuses.
   */
  public Map<Context, VariableTriggerStatus> getStatuses()
  {
    return statuses;
  }
  
  /**
   * flapping and timer task are excluded, matching equals, so triggers differing only in them
   * compare equal.
   */
  @Override
  public int hashCode()
  {
    // Uses the same fields that equals compares, so equal triggers always have equal hash codes.
    final int prime = 31;
    int result = 1;
    // Folds the long into an int by XOR of its high and low halves.
    result = prime * result + (int) (deactivationDelay ^ (deactivationDelay >>> 32));
    result = prime * result + ((deactivator == null) ? 0 : deactivator.hashCode());
    result = prime * result + (int) (delay ^ (delay >>> 32));
    result = prime * result + ((expression == null) ? 0 : expression.hashCode());
    result = prime * result + level;
    result = prime * result + ((mask == null) ? 0 : mask.hashCode());
    result = prime * result + ((message == null) ? 0 : message.hashCode());
    // 1231 and 1237 are the hash values Boolean uses for true and false.
    result = prime * result + (monitorStateChange ? 1231 : 1237);
    result = prime * result + (int) (period ^ (period >>> 32));
    result = prime * result + ((variable == null) ? 0 : variable.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class comparison means an instance of a subclass never equals a plain VariableTrigger,
    // even with identical settings.
    if (getClass() != obj.getClass())
      return false;
    final VariableTrigger other = (VariableTrigger) obj;
    if (deactivationDelay != other.deactivationDelay)
      return false;
    // Two null deactivators compare equal; a null one never equals an empty string.
    if (deactivator == null)
    {
      if (other.deactivator != null)
        return false;
    } else if (!deactivator.equals(other.deactivator))
      return false;
    if (delay != other.delay)
      return false;
    if (expression == null)
    {
      if (other.expression != null)
        return false;
    } else if (!expression.equals(other.expression))
      return false;
    if (level != other.level)
      return false;
    if (mask == null)
    {
      if (other.mask != null)
        return false;
    } else if (!mask.equals(other.mask))
      return false;
    if (message == null)
    {
      if (other.message != null)
        return false;
    } else if (!message.equals(other.message))
      return false;
    if (monitorStateChange != other.monitorStateChange)
      return false;
    if (period != other.period)
      return false;
    if (variable == null)
    {
      if (other.variable != null)
        return false;
    } else if (!variable.equals(other.variable))
      return false;
    // Statuses are not compared, so two triggers with the same settings are equal whatever
    // contexts they currently track.
    return true;
  }
  
}
