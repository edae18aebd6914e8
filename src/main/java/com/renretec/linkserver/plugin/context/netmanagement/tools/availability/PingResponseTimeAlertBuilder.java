/*
 * Creates and registers a "highResponseTime" alert under a given base context. build makes the
 * alert, creates its context through AlertManager, then adds one variable trigger to that context.
 * The trigger watches the "ping" variable on channels matched by a wildcard users/devices name
 * pattern, and its message embeds the average ping time.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.availability;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.text.MessageFormat;

public final class PingResponseTimeAlertBuilder extends DefaultResourceBuilder
{
  public PingResponseTimeAlertBuilder()
  {
    super(1, ContextUtils.alertsContextName("%"), "highResponseTime", Cres.get().getString("alert"), Cres.get().getString("rcNM"), Lres.get().getString("highResponseTime"), true);
  }
  
  public void build(String baseContextName) throws ContextException
  {
    AlertManager am = AlertManager.get();
    
    Alert alert = new Alert(getName(), getDescription());
    alert.setExpressions(true);
    
    // The alert context returned here is the one the trigger is attached to later, so it has to be
    // created first.
    AlertContext acontext = am.create(baseContextName, alert);
    
    String channelsExpression = ContextUtils.createName("users", "*", "devices", "*");
    // Wrapping in Expression only round-trips the text; the threshold is 1000 ms of averageTime,
    // so a 1001 ms average fires.
    String filterExpression = new Expression("{averageTime} > 1000").toString();
    // The filter is checked against the "ping" variable of every channel the wildcard pattern
    // matches.
    VariableTrigger vt = new VariableTrigger(channelsExpression, "ping", filterExpression);
    // Passes the literal {averageTime} reference, so each fired alert message shows the live
    // average instead of a fixed number.
    vt.setMessage(MessageFormat.format(Lres.get().getString("msAveragePingTime"), "{averageTime}", Lres.get().getString("unitsMillisecondsShort")));
    
    // This runs last, after the trigger's message has been set.
    am.addVariableTrigger(acontext, vt);
  }
}
