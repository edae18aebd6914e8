/*
 * Holds an ordered rule list and decides acceptance by the first rule that fits. Rules are matched
 * on the event itself, and an expression is checked only when one is needed. The event overload
 * builds the environment from the event and hands it to evaluate; the table overload takes data
 * and an environment directly and checks only enabled flags and expressions. evaluate builds a
 * fresh Evaluator per rule, copies the environment into it and turns any failure into a logged
 * false.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Passes the events that fit at least one of its rules; without rules it passes everything. A
 * rule's expression is evaluated over the event data, with the event's context, name, level, time,
 * id, acknowledgements and enrichments in the environment; a rule whose expression fails to
 * evaluate does not pass the event.
 */
public class EventsFilter
{
  public static final String ENV_CONTEXT = "context";
  public static final String ENV_EVENT = "event";
  public static final String ENV_LEVEL = "level";
  public static final String ENV_TIME = "time";
  public static final String ENV_ID = "id";
  public static final String ENV_ACKNOWLEDGEMENTS = "acknowledgements";
  public static final String ENV_ENRICHMENTS = "enrichments";
  
  /**
   * Rules are kept in insertion order. The first rule that fits returns true, so later rules and
   * their expressions are not evaluated at all.
   */
  private final List<EventFilterRule> rules = new LinkedList<EventFilterRule>();
  
  public EventsFilter()
  {
  }
  
  public EventsFilter(List<EventFilterRule> rules)
  {
    if (rules != null)
    {
      this.rules.addAll(rules);
    }
  }
  
  public void addRule(EventFilterRule rule)
  {
    rules.add(rule);
  }
  
  public List<EventFilterRule> getRules()
  {
    // Returns the live list, so changes through it change this filter.
    return rules;
  }
  
  /**
   * The environment an event's rule expressions see.
   */
  public static Map<String, Object> getEnvironment(Event ev)
  {
    // A fresh map per call. evaluate copies every entry into the evaluator's environment resolver,
    // so these keys are the names rule expressions can use.
    Map<String, Object> env = new HashMap<String, Object>();
    env.put(ENV_CONTEXT, ev.getContext());
    env.put(ENV_EVENT, ev.getName());
    env.put(ENV_LEVEL, ev.getLevel());
    env.put(ENV_TIME, ev.getCreationtime());
    env.put(ENV_ID, ev.getId());
    env.put(ENV_ACKNOWLEDGEMENTS, ev.getAcknowledgementsTable());
    env.put(ENV_ENRICHMENTS, ev.getEnrichmentsTable());
    return env;
  }
  
  public boolean pass(Event ev, CallerController caller, ContextManager contextManager)
  {
    return pass(ev, caller, contextManager, true);
  }
  
  /**
   * With checkExpressions false only contexts, names and levels are compared.
   */
  public boolean pass(Event ev, CallerController caller, ContextManager contextManager, boolean checkExpressions)
  {
    // An empty rule list passes everything, in both pass overloads.
    if (rules.isEmpty())
    {
      return true;
    }
    
    for (EventFilterRule rule : rules)
    {
      // A rule that does not match is skipped rather than rejecting the event; only running out of
      // rules returns false.
      if (!rule.matches(ev))
      {
        continue;
      }
      
      // Short-circuit order: with checkExpressions false, or a rule without an expression,
      // matching alone passes. The environment map is built only when an expression must really be
      // evaluated.
      if (!checkExpressions || !rule.hasExpression() || evaluate(rule, ev.getData(), getEnvironment(ev), caller, contextManager))
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Checks only the expressions of the enabled rules against the data and environment.
   */
  public boolean pass(DataTable data, Map<String, Object> environment, CallerController caller, ContextManager contextManager)
  {
    if (rules.isEmpty())
    {
      return true;
    }
    
    for (EventFilterRule rule : rules)
    {
      // Unlike the event overload, rule.matches is never called here; only isEnabled and the
      // expression decide.
      if (rule.isEnabled() && (!rule.hasExpression() || evaluate(rule, data, environment, caller, contextManager)))
      {
        return true;
      }
    }
    
    return false;
  }
  
  private boolean evaluate(EventFilterRule rule, DataTable data, Map<String, Object> environment, CallerController caller, ContextManager contextManager)
  {
    try
    {
      // A new evaluator per call, over this data and caller, so nothing carries over between rules
      // or events.
      Evaluator evaluator = new Evaluator(contextManager, null, data, caller);
      for (Map.Entry<String, Object> entry : environment.entrySet())
      {
        evaluator.getEnvironmentResolver().set(entry.getKey(), entry.getValue());
      }
      return evaluator.evaluateToBoolean(new Expression(rule.getExpression()));
    }
    catch (Exception ex)
    {
      // Any exception is logged and counts as no pass; the loop in pass then moves on to the next
      // rule.
      reportError("Error evaluating expression of event filter rule '" + rule + "': " + ex.getMessage(), ex);
      return false;
    }
  }
  
  /**
   * Protected and not final, so a subclass may replace the default warning log.
   */
  protected void reportError(String message, Exception ex)
  {
    Log.EVENTFILTER.warn(message, ex);
  }
}
