/*
 * Builds an alert for a user that watches interface utilization on every device under every user.
 * build first creates the alert through AlertManager. Then, for each of the first 24 rows of a
 * device's interfaceTraffic table filtered to ifSpeed > 0, it adds one inbound and one outbound
 * variable trigger. Each trigger's expression first checks that the row exists and has a positive
 * speed. It then compares 1024 times the average octet statistic for that interface, divided by
 * ifSpeed, against the row's warning threshold. Each trigger's message embeds the interface
 * description and the threshold.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.text.MessageFormat;

public final class InterfaceUtilizationAlertBuilder extends DefaultResourceBuilder
{

  public InterfaceUtilizationAlertBuilder()
  {
    // getName and getDescription, used in build, return values set through this constructor.
    super(1, ContextUtils.alertsContextPath("%"), "interfaceUtilization", Cres.get().getString("alert"), Cres.get()
        .getString("rcNM"), Lres.get().getString("interfaceUtilization"), true);
  }

  @Override
  public void build(String user) throws ContextException
  {
    
    AlertManager alertManager = AlertManager.get();
    
    Alert alert = new Alert(getName(), getDescription());
    // The alert context must exist before any trigger is added, because every addVariableTrigger
    // call attaches to it.
    AlertContext alertCtx = alertManager.create(user, alert);
    
    // The wildcards make each trigger apply to every device of every user at once.
    String mask = ContextUtils.createName("users", "*", "devices", "*");
    String ifDescr;
    String threshold;
    String message;
    String expression;
    
    // The row count is fixed at 24, so interfaces past the 24th filtered row get no trigger. On a
    // device with 3 positive-speed interfaces, the records(...) > i guard keeps triggers 3 to 23
    // false.
    for (int i = 0; i < 24; i++)
    {
      // The escaped quotes close and reopen a surrounding string literal, so the cell lookup for
      // row i is spliced into the message text.
      ifDescr = "\" + cell(filter(getVariable(dc(), \"interfaceTraffic\"), \"{ifSpeed} > 0\"),\"ifDescr\", " + i + ") + \"";
      threshold = "\" + cell(filter(getVariable(dc(), \"interfaceTraffic\"), \"{ifSpeed} > 0\"),\"ifInUtilizationWarningThreshold\", " + i + ") + \"";
      // MessageFormat fills arguments 0 and 1 of the localized pattern with ifDescr and threshold.
      message = MessageFormat.format(Lres.get().getString("interfaceInUtilizationMessage"), ifDescr, threshold);
      // These guards are joined with &&, so the division by ifSpeed is reached only for an
      // existing row with a non-null, positive speed.
      expression = "hasVariable(dc(), \"interfaceTraffic\") && ";
      expression += "records(filter(getVariable(dc(), \"interfaceTraffic\"),";
      expression += "\"{ifSpeed} > 0\")) > " + i + " && ";
      expression += "cell(filter(getVariable(dc(), \"interfaceTraffic\"),";
      expression += "\"{ifSpeed} > 0\"),\"ifSpeed\"," + i + ") != null &&";
      expression += "cell(filter(getVariable(dc(), \"interfaceTraffic\"),";
      expression += "\"{ifSpeed} > 0\"),\"ifSpeed\"," + i + ") > 0 &&";
      
      // addColumns extends the (ifDescr, ifSpeed) subtable with integer columns holding the
      // averages of the ifInOctets and ifOutOctets statistics, matched by ifDescr key. For
      // example, an average of 12500 and an ifSpeed of 100000 gives 1024*12500/100000 = 128.
      expression += " (1024 * cell(addColumns(subtable(filter(getVariable(dc(), \"interfaceTraffic"
          + "\"), \"{ifSpeed} > 0\"),\"ifDescr\",\""
          + "ifSpeed\"), \"<interfaceInSpeed><I>\", \"select("
          + "{utilities:statistics(dc(), \\\"ifInOctets\\\", NULL, \\\"m\\\", "
          + "false, true)}"
          + ", \\\"average\\\", \\\"key\\\", {ifDescr})\", \"<interfaceOutSpeed"
          + "><I>\", \"select({utilities:statistics(dc(), \\\"ifOutOctets\\\", NULL, \\\"m\\\", false, true)}"
          + ", \\\"average\\\", \\\"key\\\", {ifDescr})\"),\"interfaceInSpeed\""
          + "," + i + ") / ";
      
      expression += "cell(filter(getVariable(dc(), \"interfaceTraffic\"),";
      // Here the threshold is read from the same filtered table as the speed, so both row
      // indexes refer to the same interface.
      expression += "\"{ifSpeed} > 0\"),\"ifSpeed\"," + i + "))  > "
          + "cell(filter(getVariable(dc(), \"interfaceTraffic\"), \"{ifSpeed} > 0\"),"
          + "\"ifInUtilizationWarningThreshold\", " + i + " ,0) ? true : false";
      
      // Each trigger watches the interfaceTraffic variable on every device matched by the mask.
      VariableTrigger warningInTrigger = new VariableTrigger(mask, "interfaceTraffic", expression);
      warningInTrigger.setMessage(message);
      warningInTrigger.setPeriod(60000L);
      warningInTrigger.setDelay(300000L);
      alertManager.addVariableTrigger(alertCtx, warningInTrigger);
      
      // Only threshold and message are rebuilt for the outbound trigger; ifDescr is reused because
      // it refers to the same row i.
      threshold = "\" + cell(filter(getVariable(dc(), \"interfaceTraffic\"), \"{ifSpeed} > 0\"),\"ifOutUtilizationWarningThreshold\", " + i + ") + \"";
      message = MessageFormat.format(Lres.get().getString("interfaceOutUtilizationMessage"), ifDescr, threshold);
      expression = "hasVariable(dc(), \"interfaceTraffic\") && ";
      expression += "records(filter(getVariable(dc(), \"interfaceTraffic\"),";
      expression += "\"{ifSpeed} > 0\")) > " + i + " && ";
      expression += "cell(filter(getVariable(dc(), \"interfaceTraffic\"),";
      expression += "\"{ifSpeed} > 0\"),\"ifSpeed\"," + i + ") != null &&";
      expression += "cell(filter(getVariable(dc(), \"interfaceTraffic\"),";
      expression += "\"{ifSpeed} > 0\"),\"ifSpeed\"," + i + ") > 0 &&";
      
      // This is the same table as in the inbound case, and only the column read
      // (interfaceOutSpeed) differs. Any change to the statistics call must be made in both
      // places.
      expression += " (1024 * cell(addColumns(subtable(filter(getVariable(dc(), \"interfaceTraffic"
          + "\"), \"{ifSpeed} > 0\"),\"ifDescr\",\""
          + "ifSpeed\"), \"<interfaceInSpeed><I>\", \"select("
          + "{utilities:statistics(dc(), \\\"ifInOctets\\\", NULL, \\\"m\\\", "
          + "false, true)}"
          + ", \\\"average\\\", \\\"key\\\", {ifDescr})\", \"<interfaceOutSpeed"
          + "><I>\", \"select({utilities:statistics(dc(), \\\"ifOutOctets\\\", NULL, \\\"m\\\", false, true)}"
          + ", \\\"average\\\", \\\"key\\\", {ifDescr})\"),\"interfaceOutSpeed\""
          + "," + i + ") / ";
      
      expression += "cell(filter(getVariable(dc(), \"interfaceTraffic\"),";
      // The result is compared with the ifOutUtilizationWarningThreshold of row i in the same
      // filtered table.
      expression += "\"{ifSpeed} > 0\"),\"ifSpeed\"," + i + "))  > "
          + "cell(filter(getVariable(dc(), \"interfaceTraffic\"), \"{ifSpeed} > 0\"),"
          + "\"ifOutUtilizationWarningThreshold\", " + i + " ,0) ? true : false";
      
      VariableTrigger warningOutTrigger = new VariableTrigger(mask, "interfaceTraffic", expression);
      warningOutTrigger.setMessage(message);
      // The period and delay match the inbound trigger, so change both together to keep the pair
      // consistent.
      warningOutTrigger.setPeriod(60000L);
      warningOutTrigger.setDelay(300000L);
      alertManager.addVariableTrigger(alertCtx, warningOutTrigger);
    }
  }

}
