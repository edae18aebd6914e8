/*
 * Holds one user's alerts as editable children built as AlertContext instances, and registers two
 * ready-made alert templates for the alerts path pattern. When a template is built for a user, it
 * creates the alert through AlertManager and only then adds its triggers, so the alert exists
 * before any trigger is attached. Setup adds create and grouping actions plus two hidden actions,
 * createForVariable and createForEvent, which AlertsContextPlugin exposes on variables and events.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.AlertsContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

public class AlertsContext extends EditableChildrenContext implements AlertsContextConstants {

  private final UserContext userContext;

  static {
    // The pattern is built with % in place of the user name.
    String pattern = ContextUtils.alertsContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "deviceOffline", Cres.get().getString("alert"), Cres.get().getString("rcCore"), Lsres.get().getString("alDeviceOffline"), true) {

      @Override
      public void build(String username) throws ContextException {
        AlertManager alertManager = AlertManager.get();
        Alert alert = new Alert(getName(), getDescription());
        // The message is an expression: the info$description reference joined with a quoted
        // literal.
        alert.setMessage("{info$description} + ' is offline'");

        AlertContext ac = alertManager.create(username, alert);
        // The mask is built with * in both the user position and the device position.
        String mask = ContextUtils.createName("users", "*", "devices", "*");
        alertManager.addVariableTrigger(ac, createOfflineTrigger(mask));
      }
    });

    pattern = ContextUtils.alertsContextPath("%");
    DefaultResourceBuilder builder = new DefaultResourceBuilder(2, pattern, "failover", Cres.get().getString("alert"), Cres.get().getString("rcCore"),
                                                                Lsres.get().getString("alFailoverWarning"), true) {

      @Override
      public void build(String username) throws ContextException {
        AlertManager alertManager = AlertManager.get();
        Alert alert = new Alert(getName(), getDescription());

        AlertContext ac = alertManager.create(username, alert);

        EventTrigger et = new EventTrigger();
        et.setMask("administration");
        et.setEvent("failover");
        et.setLevel(EventLevel.FATAL);
        // The localized text is wrapped in quotes so it acts as a string literal inside the
        // message expression.
        et.setMessage("'" + Lsres.get().getString("alFailoverMessage") + "'");
        alertManager.addEventTrigger(ac, et);

        VariableTrigger vt = new VariableTrigger();
        vt.setMask("");
        vt.setVariable("databaseCluster");
        // The per-row part keeps the previous total while {active} is true and adds 1 otherwise,
        // starting from 0. Example: rows with active true, false, false give 2, which is greater
        // than 0.
        vt.setExpression("aggregate(dt(), '{active} ? {env/previous} : {env/previous} + 1', 0) > 0");
        vt.setLevel(EventLevel.ERROR);
        // The period is 60000 and the delay is 600000; the delay matches the one the offline
        // trigger uses.
        vt.setPeriod(60 * 1000L);
        vt.setDelay(10 * 60 * 1000L);
        vt.setMessage("'" + Lsres.get().getString("alDbClusterDegradationMessage") + "'");
        alertManager.addVariableTrigger(ac, vt);

        // The failover template also turns on mail to the alert owner.
        ac.setVariableField("notifications", "mailToOwner", true, Server.getCallerController());
      }
    };
    // This version number matches the 2 passed to the builder above.
    builder.describeVersion(2, "Added database cluster degradation trigger");
    RepositoryManager.get().add(builder);
  }

  /**
   * The user context is kept only to hand to each AlertContext built in buildChild.
   */
  public AlertsContext(UserContext userContext) {
    super("alerts", Cres.get().getString("alert"), AlertContext.class, Alert.FORMAT);

    this.userContext = userContext;
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    setDescription(Cres.get().getString("alerts"));
    addCreateAction(true, Lsres.get().getString("alCreateAlert"), "ls_alerts_properties");

    // These action names must match the ones AlertsContextPlugin registers in its entity-related
    // action descriptors. Both actions are hidden and limited to manager permissions.
    ServerActionDefinition afv = new ServerActionDefinition("createForVariable", AlertForVariableAction.class);
    afv.setHidden(true);
    afv.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(afv);

    ServerActionDefinition afe = new ServerActionDefinition("createForEvent", AlertForEventAction.class);
    afe.setHidden(true);
    afe.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(afe);

    allowGrouping(Lsres.get().getString("alAlertGroups"));

    setIconId("st_alerts");

    addHelpAction("ls_alerts");
  }

  private static VariableTrigger createOfflineTrigger(String mask) {
    VariableTrigger trigger = new VariableTrigger();
    trigger.setMask(mask);
    // The trigger is checked every 30000 with a delay of 600000.
    trigger.setPeriod(30000L);
    trigger.setDelay(600000L);
    trigger.setLevel(EventLevel.WARNING);
    trigger.setVariable("status");

    Reference enabled = new Reference(null, "genericProperties", Reference.ET_VARIABLE, "offlineAlert");

    // The enabled reference points at the offlineAlert field of genericProperties, so the
    // expression needs both a connection status of 0 and that flag.
    trigger.setExpression("{connectionStatus}" + " == 0" + " && " + "{" + enabled.toString() + "}");
    return trigger;
  }

  /**
   * readOnly and type are ignored, so every child is an AlertContext for the stored user.
   */
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException {
    return new AlertContext(userContext, cname);
  }
}
