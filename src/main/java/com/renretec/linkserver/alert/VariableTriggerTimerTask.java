/*
 * Periodically evaluates a variable trigger against every context matched by the trigger's mask
 * and raises alerts through the AlertContext. For each context it builds an evaluator whose
 * default context and table are that context and its variable value. It then runs either a
 * level-based state machine with activation and deactivation delays or a change detector, and
 * after either one it checks for flapping. The per-context state is kept as VariableTriggerStatus
 * objects held by the trigger, and any change to them is reported through
 * alertContext.updateStatus.
 */
package com.renretec.linkserver.alert;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The {@code VariableTriggerTimerTask} monitors variables.
 */
class VariableTriggerTimerTask extends TimerTask
{
  private VariableTrigger trigger;
  private final AlertContext alertContext;

  public VariableTriggerTimerTask(AlertContext alertContext, VariableTrigger trigger)
  {
    this.alertContext = alertContext;
    this.trigger = trigger;
  }

  @Override
  public void run()
  {
    try
    {
      // Stale statuses are dropped first, and the alert context is refreshed only when
      // cleanupStatuses reports that something was removed.
      if (trigger.cleanupStatuses(alertContext.getCallerController()))
      {
        alertContext.updateStatus();
      }

      List<Context> contexts = ContextUtils.expandMaskToContexts(trigger.getMask(), LinkServer.getContextManager(), alertContext.getCallerController());

      for (Context con : contexts)
      {
        VariableDefinition vd = con.getVariableDefinition(trigger.getVariable());

        DataTable value = null;
        // A context that lacks the named variable is skipped; with an empty variable name the
        // expression is evaluated with a null default table.
        if (trigger.getVariable().length() > 0 && vd == null)
          continue;

        if (vd != null)
        {
          value = con.getVariable(vd.getName(), alertContext.getCallerController());
        }

        DefaultReferenceResolver resolver = new DefaultReferenceResolver();
        resolver.setContextManager(LinkServer.getContextManager());
        resolver.setCallerController(alertContext.getCallerController());
        resolver.setDefaultContext(con);
        resolver.setDefaultTable(value);

        Evaluator evaluator = new Evaluator(resolver);
        // State-change mode alerts on any change of the expression result, while state mode alerts
        // when a boolean condition holds for the configured delay.
        if (trigger.isMonitorStateChange())
          monitorStateChange(con, vd, evaluator);
        else
          monitorState(con, vd, value, evaluator);

        // Runs after both modes, so flapping is measured over whatever values each mode recorded.
        monitorFlapping(con, vd);
      }
    }
    catch (Exception ex)
    {
      // An exception from one context ends this pass, so the remaining contexts wait for the next
      // run.
      Logger.getLogger("ag.alerts").error("Error executing variable monitor timer task", ex);
    }
  }

  private void monitorState(Context con, VariableDefinition vd, DataTable value, Evaluator evaluator) throws ContextException
  {
    VariableTriggerStatus status = trigger.getStatus(con);

    // A missing status counts as inactive; a status with the flag set and no time is fully active.
    boolean active = (status != null && status.isActiveOrActivationHysteresis() && status.getTime() == null);
    boolean deactivationHysteresis = (status != null && !status.isActiveOrActivationHysteresis() && status.getTime() != null);
    if (active || deactivationHysteresis)
    {
      Boolean deactivate;
      // Without a deactivator expression, deactivation is the negation of the main expression; a
      // null result means evaluation failed and the status is left untouched for this run.
      if (trigger.getDeactivator().length() > 0)
      {
        deactivate = evaluateToBoolean(evaluator, trigger.getDeactivator());
        if (deactivate == null)
        {
          return;
        }
      }
      else
      {
        deactivate = evaluateToBoolean(evaluator, trigger.getExpression());
        if (deactivate == null)
        {
          return;
        }
        deactivate = !deactivate;
      }
      if (deactivate)
      {
        // Leaving the active phase starts deactivation hysteresis timestamped now; with a zero
        // deactivation delay the check below completes deactivation in the same run.
        if (status.isActiveOrActivationHysteresis())
        {
          Logger.getLogger("ag.alerts").debug("Starting deactivation hysteresis for: " + con.getPath());
          status = trigger.updateStatus(con, false, new Date());
          alertContext.updateStatus();
        }
        if (status.getTime() != null && new Date().getTime() - status.getTime().getTime() >= trigger.getDeactivationDelay())
        {
          Logger.getLogger("ag.alerts").debug("Deactivating for: " + con.getPath());
          status = trigger.updateStatus(con, false, null);
          alertContext.updateStatus();
        }
      }
      else if (!status.isActiveOrActivationHysteresis())
      {
        // If deactivation no longer holds during deactivation hysteresis, the phase stays but its
        // start time moves to now, so the deactivation delay counts again from this run.
        status.setTime(new Date());
      }
    }
    else
    {
      Boolean activate = evaluateToBoolean(evaluator, trigger.getExpression());
      if (activate == null)
      {
        return;
      }
      if (activate)
      {
        // Starts activation hysteresis only from inactive or deactivating states; an ongoing
        // hysteresis keeps its original start time so the delay accumulates.
        if (status == null || !status.isActiveOrActivationHysteresis())
        {
          Logger.getLogger("ag.alerts").debug("Starting activation hysteresis for: " + con.getPath());
          status = trigger.updateStatus(con, true, new Date());
          alertContext.updateStatus();
        }
        // Once the delay has passed since hysteresis started, the status becomes active and the
        // alert is stored on it; for example, a 5000 ms delay starting at 10:00:00 fires on the
        // first run at or after 10:00:05.
        if (status.getTime() != null && new Date().getTime() - status.getTime().getTime() >= trigger.getDelay())
        {
          Logger.getLogger("ag.alerts").debug("Activating for: " + con.getPath());
          status = trigger.updateStatus(con, true, null);

          String cause = MessageFormat.format(Lsres.get().getString("alCauseVariableState"),
                                              vd != null ? vd.toString() : trigger.getVariable(), con.toString());
          Event alert = alertContext.raiseAlert(trigger, cause, con.getPath(), trigger.getVariable(), trigger.getLevel(), null, value);
          status.setAlert(alert);
        }
      }
      else if (status != null && status.isActiveOrActivationHysteresis() && status.getTime() != null)
      {
        Logger.getLogger("ag.alerts").debug("Cancelling activation hysteresis for: " + con.getPath());
        status = trigger.updateStatus(con, false, null);
        alertContext.updateStatus();
      }

      // Only this branch records values, so the flapping history holds activation results; a
      // context that never activated and has no status records nothing.
      if (status != null)
        status.addValue(activate);
    }
  }

  private void monitorStateChange(Context con, VariableDefinition vd, Evaluator evaluator) throws ContextException
  {
    VariableTriggerStatus status = trigger.getStatus(con);
    // State-change mode creates the status on first use, so every matched context gets a history.
    if (status == null)
    {
      status = trigger.createStatus(con);
    }

    Object result;
    try
    {
      result = evaluator.evaluate(new Expression(trigger.getExpression()));
    }
    catch (Exception ex)
    {
      EventHelper.fireInfoEvent(alertContext, 4, Lsres.get().getString("alTriggerExprEvaluationFailed") + ex.getMessage());
      return;
    }

    // The first result only seeds the history; later results raise an alert only when they differ
    // from the previous one, with null compared through Util.equals.
    if (status.hasValues() && !Util.equals(status.getLastValue(), result))
    {
      Object previousState = status.getLastValue();
      String cause = MessageFormat.format(Lsres.get().getString("alCauseVariableStateChange"),
                                          vd != null ? vd.toString() : trigger.getVariable(), con.toString());

      Map<String, String> details = new LinkedHashMap<String, String>();
      details.put(Cres.get().getString("expression"), trigger.getExpression());
      details.put(Lsres.get().getString("alCurrentState"), result != null ? result.toString() : Cres.get().getString("none"));
      details.put(Lsres.get().getString("alPreviousState"), previousState != null ? previousState.toString() : Cres.get().getString("none"));

      Event alert = alertContext.raiseAlert(trigger, cause, con.getPath(), vd != null ? vd.getName() : trigger.getVariable(), trigger.getLevel(), details, null);
      status.setAlert(alert);
    }

    status.addValue(result);
  }

  private void monitorFlapping(Context con, VariableDefinition vd) throws ContextException
  {
    VariableTriggerStatus status = trigger.getStatus(con);
    if (status != null)
    {
      // A non-null result arrives only on the step into flapping, so one alert is raised per
      // flapping episode.
      Float flapping = status.detectFlapping(trigger.getFlapping());
      if (flapping != null)
      {
        String cause = MessageFormat.format(Lsres.get().getString("alCauseFlapping"), vd != null ? vd.toString() : trigger.getVariable(), con.toString());

        Map<String, String> details = new LinkedHashMap<String, String>();
        details.put(Lsres.get().getString("alFlappingPercentage"), String.valueOf(flapping));
        details.put(Lsres.get().getString("alActivationThreshold"), String.valueOf(trigger.getFlapping().getActivationThreshold()));
        details.put(Lsres.get().getString("alFlappingSamples"), String.valueOf(status.getFlappingSampleCount()));

        Event flappingAlert = alertContext.raiseAlert(trigger, cause, con.getPath(), vd != null ? vd.getName() : trigger.getVariable(), trigger.getLevel(), details, null);
        status.setFlappingAlert(flappingAlert);
      }
    }
  }

  private Boolean evaluateToBoolean(Evaluator evaluator, String expression)
  {
    try
    {
      // Returns null instead of throwing when evaluation fails, after firing an info event with
      // the error message; callers treat null as "skip this run".
      return evaluator.evaluateToBoolean(new Expression(expression));
    }
    catch (Exception ex)
    {
      EventHelper.fireInfoEvent(alertContext, 4, Lsres.get().getString("alTriggerExprEvaluationFailed") + ex.getMessage());
      return null;
    }
  }

}
