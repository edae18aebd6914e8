/*
 * Defines the group of alerts raised on incoming SNMP traps. Each static getter builds a
 * TriggeredEventAlertDescription bound to the "trap" event, pairing a localized title with a
 * filter expression over the trap's fields and a message expression prefixed with the sending
 * agent's address. ALERT_DESCRIPTIONS collects one of each when the class loads. The constructor
 * hands that list, the group id and its localized name to GroupedAlertBuilder.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertDescription;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.GroupedAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.TriggeredEventAlertDescription;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * A builder for the SNMP Trap alert resource.
 */
public class SnmpTrapAlertBuilder extends GroupedAlertBuilder
{
  /**
   * Group identifier passed to GroupedAlertBuilder; the group's display name is looked up
   * separately under "snmpAlertsGroup".
   */
  private static final String GROUP = "snmpAlerts";

  /**
   * Name of the trap event that every description in this class is triggered by.
   */
  static final String TRIGGER_EVENT = "trap";

  /**
   * Filled once by a double-brace initializer when the class loads, and the insertion order here
   * is the order in which the descriptions reach GroupedAlertBuilder. The field is static and not
   * final, so reassigning or mutating it changes what later constructor calls receive.
   */
  static List<AlertDescription> ALERT_DESCRIPTIONS = new LinkedList<AlertDescription>()
      {
        {
          add(getAuthenticationFailure());
          add(getCiscoConfigManagement());
          add(getCiscoFanNotification());
          add(getCiscoShutdown());
          add(getCiscoTemperatureNotification());
          add(getCiscoVoltageNotification());
          add(getCiscoRedundantSupplyNotification());
          add(getPrinterAlert());
          add(getLinkDown());
          add(getLinkUp());
          add(getColdStart());
          add(getWarmStart());
          add(getEgpNeighborLoss());
        }
      };

  /**
   * Builds expression text, not a finished string: for aString X the result is "(" +
   * {agentAddress} + ") " + X, which evaluates to the agent address in parentheses followed by X.
   * The argument must therefore already be a valid expression operand.
   */
  private static String amplifyMessage(String aString)
  {
    return "\"(\" + {agentAddress} + \") \" + " + aString;
  }

  public static AlertDescription getAuthenticationFailure()
  {
    // Matches the trap by its symbolic oid or by generic trap number 4. MessageFormat inserts the
    // select(...) expression over {variableBindings}, keyed on "authAddr", into the localized
    // message as expression text, not as a computed value.
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertAuthenticationFailure",
            Lres.get().getString("snmpAlertAuthenticationFailure"),
            "{oid} == \"authenticationFailure\" || {genericTrap} == 4",
            amplifyMessage(MessageFormat.format(Lres.get().getString("snmpAlertAuthenticationFailureMessage"), "select({variableBindings}, \"value\", \"variable\", \"authAddr\")")));
  }

  public static AlertDescription getCiscoConfigManagement()
  {
    // Requires all three conditions together: generic trap 6, the enterprise given either in
    // dotted form or by name, and specific trap 1.
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertCiscoConfigManagement",
            Lres.get().getString("snmpAlertCiscoConfigManagement"),
            "{genericTrap} == 6 && "
            + "({enterprise} == \"1.3.6.1.4.1.9\" || {enterprise} == \"cisco\") &&"
            + "{specificTrap} == 1",
            amplifyMessage(Lres.get().getString("snmpAlertCiscoConfigManagementMessage")));
  }

  public static AlertDescription getCiscoFanNotification()
  {
    // Each Cisco environmental alert accepts the notification either by its dotted oid or by its
    // symbolic name, so a trap matches whichever form its oid field holds.
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertCiscoFanNotification",
            Lres.get().getString("snmpAlertCiscoFanNotification"),
            "{oid} == \"1.3.6.1.4.1.9.9.13.3.0.4\" || {oid} == \"ciscoEnvMonFanNotification\"",
            amplifyMessage(Lres.get().getString("snmpAlertCiscoFanNotificationMessage")));
  }

  public static AlertDescription getCiscoRedundantSupplyNotification()
  {
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertCiscoRedundantSupplyNotification",
            Lres.get().getString("snmpAlertCiscoRedundantSupplyNotification"),
            "{oid} == \"1.3.6.1.4.1.9.9.13.3.0.5\" || {oid} == \"ciscoEnvMonRedundantSupplyNotification\"",
            amplifyMessage(Lres.get().getString("snmpAlertCiscoRedundantSupplyNotificationMessage")));
  }

  public static AlertDescription getCiscoShutdown()
  {
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertCiscoShutdown",
            Lres.get().getString("snmpAlertCiscoShutdown"),
            "{oid} == \"1.3.6.1.4.1.9.9.13.3.0.1\" || {oid} == \"ciscoEnvMonShutdownNotification\"",
            amplifyMessage(Lres.get().getString("snmpAlertCiscoShutdownMessage")));
  }

  public static AlertDescription getCiscoTemperatureNotification()
  {
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertCiscoTemperatureNotification",
            Lres.get().getString("snmpAlertCiscoTemperatureNotification"),
            "{oid} == \"1.3.6.1.4.1.9.9.13.3.0.3\" || {oid} == \"ciscoEnvMonTemperatureNotification\"",
            amplifyMessage(Lres.get().getString("snmpAlertCiscoTemperatureNotificationMessage")));
  }

  public static AlertDescription getCiscoVoltageNotification()
  {
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertCiscoVoltageNotification",
            Lres.get().getString("snmpAlertCiscoVoltageNotification"),
            "{oid} == \"1.3.6.1.4.1.9.9.13.3.0.2\" || {oid} == \"ciscoEnvMonVoltageNotification\"",
            amplifyMessage(Lres.get().getString("snmpAlertCiscoVoltageNotificationMessage")));
  }

  public static AlertDescription getColdStart()
  {
    // The standard traps test the symbolic oid or the generic trap number; for example, a trap
    // with genericTrap 0 matches here whatever its oid field holds.
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertColdStart",
            Lres.get().getString("snmpAlertColdStart"),
            "{oid} == \"coldStart\" || {genericTrap} == 0",
            amplifyMessage(Lres.get().getString("snmpAlertColdStartMessage")));
  }

  public static AlertDescription getEgpNeighborLoss()
  {
    // The only description with no oid alternative; it matches on generic trap 5 alone.
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertEgpNeighborLoss",
            Lres.get().getString("snmpAlertEgpNeighborLoss"),
            "{genericTrap} == 5",
            amplifyMessage(Lres.get().getString("snmpAlertEgpNeighborLossMessage")));
  }

  public static AlertDescription getLinkDown()
  {
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertLinkDown",
            Lres.get().getString("snmpAlertLinkDown"),
            "{oid} == \"linkDown\" || {genericTrap} == 2",
            amplifyMessage(Lres.get().getString("snmpAlertLinkDownMessage")));
  }

  public static AlertDescription getLinkUp()
  {
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertLinkUp",
            Lres.get().getString("snmpAlertLinkUp"),
            "{oid} == \"linkUp\" || {genericTrap} == 3",
            amplifyMessage(Lres.get().getString("snmpAlertLinkUpMessage")));
  }

  public static AlertDescription getPrinterAlert()
  {
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertPrinterAlert",
            Lres.get().getString("snmpAlertPrinterAlert"),
            "{oid} == \"1.3.6.1.2.1.43.18.2.0.1\" || {oid} == \"printerV2Alert\"",
            amplifyMessage(Lres.get().getString("snmpAlertPrinterAlertMessage")));
  }

  public static AlertDescription getWarmStart()
  {
    return new TriggeredEventAlertDescription(TRIGGER_EVENT, "snmpAlertWarmStart",
            Lres.get().getString("snmpAlertWarmStart"),
            "{oid} == \"warmStart\" || {genericTrap} == 1",
            amplifyMessage(Lres.get().getString("snmpAlertWarmStartMessage")));
  }


  /**
   * Every instance is handed the same static description list.
   */
  public SnmpTrapAlertBuilder() throws DataTableException, ContextException
  {
    super(GROUP, Lres.get().getString("snmpAlertsGroup"), ALERT_DESCRIPTIONS);
  }

}
