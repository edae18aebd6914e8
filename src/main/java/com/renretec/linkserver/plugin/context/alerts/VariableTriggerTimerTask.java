/*
 * Periodically checks one variable trigger against every context its mask matches, raising and
 * clearing alerts. The constructor builds one Evaluator, and its resolver is reused for
 * everything. run() sets the resolver's default context and table for each context, and for each
 * record, before any expression is evaluated, so every evaluation depends on that order. monitor
 * picks a state, state-change or baseline check by the trigger's mode, and then each processed
 * context gets a flapping check. Per-context (and per-key) status objects are fetched from the
 * trigger, and alertContext.updateStatus() follows each status transition.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class VariableTriggerTimerTask implements Runnable
{
  private final VariableTrigger trigger;
  private final AlertContext    alertContext;

  /**
   * Shared by every context and record in a run. Its resolver's default context and table are
   * overwritten before each evaluation, so a result always reflects the pair set most recently.
   */
  private final Evaluator evaluator;

  public VariableTriggerTimerTask(AlertContext alertContext, VariableTrigger trigger)
  {
    this.alertContext = alertContext;
    this.trigger = trigger;

    // References resolve through the server's context manager, under the alert context's caller
    // controller.
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setContextManager((ContextManager) Server.getContextManager());
    resolver.setCallerController(alertContext.getCallerController());

    evaluator = new Evaluator(resolver);
  }

  @Override
  public void run()
  {
    try
    {
      // The alert context's status is refreshed only when cleanupStatuses reports true.
      if (trigger.cleanupStatuses(alertContext.getCallerController()))
        alertContext.updateStatus();

      // The mask is expanded again on every run, so contexts created or removed since the previous
      // run are picked up.
      List<Context> contexts = ContextUtils.expandMaskToContexts(trigger.getMask(), alertContext.getContextManager(), alertContext.getCallerController());

      for (Context ctx : contexts)
      {
        // A context that is not a ServerContext throws here. The catch below then ends the whole
        // run, and the remaining contexts are skipped.
        ServerContext con = (ServerContext) ctx;

        VariableDefinition vd = con.getVariableDefinition(trigger.getVariable());
        DataTable value = null;

        // An empty variable name means vd and value stay null and expressions see only the
        // context. A named variable that this context lacks skips the context entirely, including
        // the flapping check.
        if (trigger.getVariable().length() > 0 && vd == null)
          continue;

        if (vd != null)
          value = con.getVariable(vd.getName(), alertContext.getCallerController());

        // This must happen before any evaluation, because the expressions, the key expression and
        // getErrorMessage all read these defaults.
        evaluator.getDefaultResolver().setDefaultContext(con);
        evaluator.getDefaultResolver().setDefaultTable(value);

        // Without a key expression there is one status per context, under key null. With one, each
        // record gets its own status. A null value with a key expression monitors nothing for this
        // context.
        if (StringUtils.isEmpty(trigger.getRecordKeyExpression()))
          monitor(con, vd, null);
        else if (value != null)
        {
          // Keys still left after the loop belong to records that vanished, and their statuses are
          // reset to inactive. Example: known keys {a, b, c} and records yielding a and c leave b,
          // which is deactivated. Records yielding the same key share one status and are checked
          // in turn.
          Set<String> keySet = new HashSet<String>(trigger.getKeys(con));
          
          for (int i = 0; i < value.getRecordCount(); i++)
          {
            // Each record is cloned into a single-record table, so both the key expression and the
            // mode check see only that record.
            evaluator.getDefaultResolver().setDefaultTable(value.getRecord(i).clone().wrap());
            String key = evaluator.evaluateToString(new Expression(trigger.getRecordKeyExpression()));
            monitor(con, vd, key);
            keySet.remove(key);
          }

          for (String removedKey : keySet)
            trigger.updateStatus(alertContext, con, removedKey, false, null, null);
        }

        // Only the null-key status is examined, so per-record statuses are not checked for
        // flapping.
        monitorFlapping(con, vd);
      }
    } catch (Exception ex)
    {
      // An exception abandons the remaining contexts for this run; the next run starts over from
      // the mask.
      Log.ALERTS.error("Error executing variable monitor timer task", ex);
    }
  }

  /**
   * Only state mode receives the key. State-change and baseline modes always use the null-key
   * status, so with a key expression every record shares one status.
   */
  private void monitor(ServerContext con, VariableDefinition vd, String key) throws ContextException
  {
    switch (trigger.getMode())
    {
      case 0: // state
        monitorState(con, vd, evaluator, key);
        break;
      case 1: // state change
        monitorStateChange(con, vd, evaluator);
        break;
      case 2: // baselines
        monitorBaselines(con, vd, evaluator);
        break;
      default:
        throw new IllegalStateException("Unknown variable trigger mode: " + trigger.getMode());
    }
  }

  /**
   * Triggers on some state defined by the expression. Supports activation and deactivation.
   */
  private void monitorState(ServerContext con, VariableDefinition vd, Evaluator evaluator, String key) throws ContextException
  {
    // A status with the active flag set and no time is fully active. A status with the flag
    // cleared and a time set is deactivating. A missing status, a cleared flag with no time, or a
    // set flag with a time (activation pending) all go to the activation branch.
    VariableTriggerStatus status = trigger.getStatus(con, key);

    // `status` is non-null whenever either flag below is true, so the first branch can dereference
    // it.
    boolean active = status != null && status.isActiveOrActivationHysteresis() && status.getTime() == null;
    boolean deactivationHysteresis = status != null && !status.isActiveOrActivationHysteresis() && status.getTime() != null;

    if (active || deactivationHysteresis)
    {
      Boolean deactivate;

      // An explicit deactivator expression takes precedence; otherwise the status deactivates when
      // the main expression turns false. A failed evaluation (null) leaves the state untouched.
      if (trigger.getDeactivator().length() > 0)
      {
        deactivate = evaluateToBoolean(evaluator, trigger.getDeactivator());

        if (deactivate == null)
          return;
      } else
      {
        deactivate = evaluateToBoolean(evaluator, trigger.getExpression());

        if (deactivate == null)
          return;

        deactivate = !deactivate;
      }

      if (deactivate)
      {
        // Entering deactivation clears the active flag and stamps the current time.
        if (status.isActiveOrActivationHysteresis())
        {
          Log.ALERTS.debug("Starting deactivation hysteresis for: " + con.getPath());
          status = trigger.updateStatus(alertContext, con, key, false, new Date(), null);

          alertContext.updateStatus();
        }

        // This is checked in the same pass, so a zero deactivation delay finishes in one run. With
        // a delay of 5000 ms started at time t, the first run at t+5000 or later deactivates.
        if (status.getTime() != null && new Date().getTime() - status.getTime().getTime() >= trigger.getDeactivationDelay())
        {
          Log.ALERTS.debug("Deactivating for: " + con.getPath());
          status = trigger.updateStatus(alertContext, con, key, false, null, null);

          alertContext.updateStatus();
        }
      } else
      {
        // The condition cleared while deactivating, so the status is reset through
        // resetHysteresisTime. A fully active status is left as is.
        if (!status.isActiveOrActivationHysteresis())
          status.resetHysteresisTime();
      }
    } else
    {
      Boolean activate = evaluateToBoolean(evaluator, trigger.getExpression());

      if (activate == null)
        return;

      if (activate)
      {
        // Reached only for a missing or inactive status, because a deactivating status is handled
        // in the first branch.
        if (status == null || !status.isActiveOrActivationHysteresis())
        {
          Log.ALERTS.debug("Starting activation hysteresis for: " + con.getPath());
          status = trigger.updateStatus(alertContext, con, key, true, new Date(), null);

          alertContext.updateStatus();
        }

        // With a delay of 0 the alert is raised in the same run that starts activation. Raising
        // the alert then sets the status to fully active (flag set, no time).
        if (status.getTime() != null && new Date().getTime() - status.getTime().getTime() >= trigger.getDelay())
        {
          Log.ALERTS.debug("Activating for: " + con.getPath());

          String cause = MessageFormat.format(Lsres.get().getString("alCauseVariableState"), vd != null ? vd.toString() : 
            trigger.getVariable(), con.toString());
          // The attached table is the current default: a single record in keyed mode, otherwise
          // the variable value or null.
          Event alert = alertContext.raiseAlert(trigger, cause, con.getPath(), trigger.getVariable(), trigger.getLevel(), null, evaluator.getDefaultResolver().getDefaultTable());

          status = trigger.updateStatus(alertContext, con, key, true, null, alert);
          alertContext.updateStatus();
        }
      } else if (status != null)
      {
        // A false result before the activation delay elapses cancels the pending activation.
        if (status.isActiveOrActivationHysteresis() && status.getTime() != null)
        {
          status = trigger.updateStatus(alertContext, con, key, false, null, null);
          alertContext.updateStatus();
        }
      }

      // Values are recorded only in this branch. Evaluations made while active or deactivating are
      // not added.
      if (status != null)
        status.addValue(activate);
    }
  }

  /**
   * Alerts on any change in the expression's result between runs. The first successful run only
   * records a value. Example: results 1, 1, 2 raise one alert on the third run, with previous 1
   * and current 2. Util.equals is used to compare the values.
   */
  private void monitorStateChange(ServerContext con, VariableDefinition vd, Evaluator evaluator) throws ContextException
  {
    VariableTriggerStatus status = trigger.getStatus(con, null);

    if (status == null)
      status = trigger.createStatus(con, null);

    Object result;

    try
    {
      result = evaluator.evaluate(new Expression(trigger.getExpression()));
    } catch (Exception ex)
    {
      // A failed evaluation records nothing, so the next comparison is against the last successful
      // result.
      EventHelper.fireInfoEvent(alertContext, EventLevel.ERROR,
                                getErrorMessage(Lsres.get().getString("alTriggerExprEvaluationFailed"), evaluator) + ex.getMessage());
      return;
    }

    if (status.hasValues())
    {
      if (!Util.equals(status.getLastValue(), result))
      {
        Object previousState = status.getLastValue();

        String cause = MessageFormat.format(Lsres.get().getString("alCauseVariableStateChange"), vd.toString(), 
          con.toString());

        Map<String, String> details = new LinkedHashMap<String, String>();
        details.put(Cres.get().getString("expression"), trigger.getExpression());
        details.put(Lsres.get().getString("alCurrentState"), result != null ? result.toString() : Cres.get().getString("none"));
        details.put(Lsres.get().getString("alPreviousState"), previousState != null ? previousState.toString() : Cres.get().getString("none"));

        alertContext.raiseAlert(trigger, cause, con.getPath(), vd.getName(), trigger.getLevel(), details, null);
      }
    }

    status.addValue(result);
  }

  /**
   * Compares the numeric expression with optional lower and upper thresholds. A null threshold
   * disables that bound. The alert is raised once on entering violation and the status is cleared
   * when the value returns to range. Example: with lower 10 and upper 50, a value of 5 gives the
   * lower cause, 60 gives the upper cause and 30 gives neither.
   */
  private void monitorBaselines(ServerContext con, VariableDefinition vd, Evaluator evaluator) throws ContextException
  {
    VariableTriggerStatus status = trigger.getStatus(con, null);

    if (status == null)
      status = trigger.createStatus(con, null);

    Number value;

    try
    {
      value = evaluator.evaluateToNumber(new Expression(trigger.getExpression()), true, false);
    } catch (Exception ex)
    {
      EventHelper.fireInfoEvent(alertContext, EventLevel.ERROR,
                                getErrorMessage(Lsres.get().getString("alTriggerExprEvaluationFailed"), evaluator) + ex.getMessage());
      return;
    }

    Number lowerThreshold;

    try
    {
      lowerThreshold = evaluator.evaluateToNumber(new Expression(trigger.getBaselining().getLowerThresholdExpression()));
    } catch (Exception ex)
    {
      EventHelper.fireInfoEvent(alertContext, EventLevel.ERROR,
                                getErrorMessage(Lsres.get().getString("alLowerThresholdExprEvaluationFailed"), evaluator) + ex.getMessage());
      return;
    }

    Number upperThreshold;

    try
    {
      upperThreshold = evaluator.evaluateToNumber(new Expression(trigger.getBaselining().getUpperThresholdExpression()));
    } catch (Exception ex)
    {
      EventHelper.fireInfoEvent(alertContext, EventLevel.ERROR,
                                getErrorMessage(Lsres.get().getString("alUpperThresholdExprEvaluationFailed"), evaluator) + ex.getMessage());
      return;
    }

    String cause = null;

    if (lowerThreshold != null && value.doubleValue() < lowerThreshold.doubleValue())
      cause = MessageFormat.format(Lsres.get().getString("alCauseLowerThresholdViolation"), vd.toString(), 
        con.toString());

    // When both bounds are violated (lower above upper), the upper cause wins because it is
    // assigned last.
    if (upperThreshold != null && value.doubleValue() > upperThreshold.doubleValue())
      cause = MessageFormat.format(Lsres.get().getString("alCauseUpperThresholdViolation"), vd.toString(), 
        con.toString());

    if (cause != null)
    {
      // An already active status suppresses repeat alerts while the violation persists.
      if (!status.isActive())
      {
        Map<String, String> details = new LinkedHashMap<String, String>();
        details.put(Cres.get().getString("value"), value != null ? String.valueOf(value.doubleValue()) : Cres.get().getString("na"));
        details.put(Lsres.get().getString("alLowerThreshold"), lowerThreshold != null ? String.valueOf(lowerThreshold.doubleValue()) : Cres.get().getString("na"));
        details.put(Lsres.get().getString("alUpperThreshold"), upperThreshold != null ? String.valueOf(upperThreshold.doubleValue()) : Cres.get().getString("na"));

        Event alert = alertContext.raiseAlert(trigger, cause, con.getPath(), vd.getName(), trigger.getLevel(), details, null);

        status.updateActivationDetails(alertContext, con, true, null, alert);

        alertContext.updateStatus();
      }
    } else if (status.isActive())
    {
      status.updateActivationDetails(alertContext, con, false, null, null);

      alertContext.updateStatus();
    }
  }

  /**
   * A non-null percentage from detectFlapping raises a flapping alert that reports the percentage,
   * the activation threshold and the sample count.
   */
  private void monitorFlapping(ServerContext con, VariableDefinition vd) throws ContextException
  {
    VariableTriggerStatus status = trigger.getStatus(con, null);

    if (status != null)
    {
      Float flapping = status.detectFlapping(alertContext, con, trigger.getFlapping());

      if (flapping != null)
      {
        String cause = MessageFormat.format(Lsres.get().getString("alCauseFlapping"), vd.toString(), 
          con.toString());

        Map<String, String> details = new LinkedHashMap<String, String>();
        details.put(Lsres.get().getString("alFlappingPercentage"), String.valueOf(flapping));
        details.put(Lsres.get().getString("alActivationThreshold"), String.valueOf(trigger.getFlapping().getActivationThreshold()));
        details.put(Lsres.get().getString("alFlappingSamples"), String.valueOf(status.getFlappingSampleCount()));

        Event flappingAlert = alertContext.raiseAlert(trigger, cause, con.getPath(), vd.getName(), trigger.getLevel(), details, null);
        status.updateFlappingDetails(alertContext, con, true, flappingAlert);
      }
    }
  }

  /**
   * Returns null after firing an error event; callers treat null as "leave state unchanged".
   */
  private Boolean evaluateToBoolean(Evaluator evaluator, String expression)
  {
    try
    {
      return evaluator.evaluateToBoolean(new Expression(expression));
    } catch (Exception ex)
    {
      EventHelper.fireInfoEvent(alertContext, EventLevel.ERROR,
                                getErrorMessage(Lsres.get().getString("alTriggerExprEvaluationFailed"), evaluator) + ex.getMessage());
      return null;
    }
  }

  /**
   * The default context is the one run() set most recently, so the message names the context being
   * evaluated. It is empty when no context is set.
   */
  private String getErrorMessage(String pattern, Evaluator evaluator)
  {
    String target = evaluator.getDefaultResolver().getDefaultContext() != null ? 
        evaluator.getDefaultResolver().getDefaultContext().toString() : new String();
    return MessageFormat.format(pattern, target);
  }
}
