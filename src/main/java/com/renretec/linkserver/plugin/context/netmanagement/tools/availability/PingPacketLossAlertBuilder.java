/*
 * Creates a high packet loss alert under a given base context. It then attaches one variable
 * trigger that watches the ping variable of matching device contexts. The trigger fires when
 * connectionStatus equals 1 and packetLoss exceeds 50.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.availability;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

public final class PingPacketLossAlertBuilder extends DefaultResourceBuilder
{
  public PingPacketLossAlertBuilder()
  {
    super(1, ContextUtils.alertsContextName("%"), "highPacketLossRate", Cres.get().getString("alert"), Cres.get().getString("rcNM"), Lres.get().getString("highPacketLossRate"), true);
  }
  
  public void build(String baseContextName) throws ContextException
  {
    AlertManager am = AlertManager.get();
    
    Alert alert = new Alert(getName(), getDescription());
    alert.setExpressions(true);
    
    AlertContext acontext = am.create(baseContextName, alert);
    
    // This is a wildcard name pattern built from the users and devices segments, so one trigger is
    // matched against many device contexts.
    String channelsExpression = ContextUtils.createName("users", "*", "devices", "*");
    String expression = "{status$connectionStatus} == 1";
    String statePropertyExpression = "{packetLoss} > 50";
    // Both conditions must hold. With connectionStatus 1 and packetLoss 60 the trigger fires, but
    // with packetLoss exactly 50 it does not, because the comparison is strict.
    VariableTrigger vt = new VariableTrigger(channelsExpression, "ping", expression + " && " + statePropertyExpression);
    // The message is itself an expression: the packetLoss value joined to the localized suffix,
    // which is quoted as a string literal.
    vt.setMessage("{packetLoss} + '" + Lres.get().getString("percentsPacketLossRate") + "'");
    vt.setDelay(300000);
    
    // The trigger is added only after the alert context exists, because it is attached to that
    // context.
    am.addVariableTrigger(acontext, vt);
  }
}
