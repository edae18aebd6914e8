/*
 * Plugs alerts into the server in three places. On initialization it adds a default permission for
 * the alerts path pattern. On each user context it registers a builder that adds and removes that
 * user's alerts context and alertsConfig variable. On the context manager it creates root-level
 * aggregation contexts and registers the create-alert actions for variables and events. Each
 * install override does its own registration before calling the superclass.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.AlertConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

public class AlertsContextPlugin extends AbstractContextPlugin implements ContextPlugin, AlertConstants {

  public static final String ID = "com.renretec.linkserver.plugin.context.alerts";
  /**
   * Format of the alertsConfig variable: a single mode field whose selection values 0 and 1 carry
   * the localized own and all popup-mode labels.
   */
  public static final TableFormat VFT_ALERTS_CONFIG = new TableFormat(1, 1);

  static {
    FieldFormat ff = FieldFormat.create("<mode><I><A=0><D=" + Lsres.get().getString(
            "alPopupMode") + "><E=" + "list" + ">");
    ff.addSelectionValue(0, Lsres.get().getString("alPopupModeOwn"));
    ff.addSelectionValue(1, Lsres.get().getString("alPopupModeAll"));
    VFT_ALERTS_CONFIG.addField(ff);
  }

  public AlertsContextPlugin() {
    super(Cres.get().getString("alerts"));
  }

  @Override
  public void initialize() throws PluginException {
    super.initialize();

    // The permission applies to the alerts path built with % in place of a user name.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.alertsContextPath("%"), Cres.get().getString("alerts"), true, true));
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException {
    // Only user contexts get an alerts container; any other context goes straight to the
    // superclass install.
    if (context instanceof UserContext) {
      UserContext uc = (UserContext) context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.alertsContextPath("%")) {

        @Override
        public void buildImpl(UserContext uc) throws ContextException {
          // The child is added before it is made visible and before the alertsConfig variable is
          // defined. dismantleImpl undoes these three steps in reverse order.
          uc.addChild(new AlertsContext(uc));

          uc.addVisibleChild(ContextUtils.alertsContextPath(uc.getName()));

          // Defines the per-user alertsConfig variable with the format built in the static block.
          VariableDefinition vd = new VariableDefinition("alertsConfig", VFT_ALERTS_CONFIG, true, true, Cres.get().getString("alerts"),
                                                         "default");
          vd.setIconId("st_alert");
          uc.addVariableDefinition(vd);
        }

        @Override
        public void dismantleImpl(UserContext uc) throws ContextException {
          uc.removeVariableDefinition("alertsConfig");
          // The visible child is removed by the bare name alerts, whereas buildImpl registered it
          // through the user's full alerts path.
          uc.removeVisibleChild("alerts", false);
          uc.removeChild("alerts");
        }
      });
    }

    super.install(context);
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
    // Creates the root-level aggregation contexts named alerts, with the alerts icon, help and
    // group label.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "alerts", Cres.get().getString(
            "alerts"), 200,
                                                 "st_alerts", "ls_alerts", Lsres.get().getString("alAlertGroups"), true);

    RootContext root = (RootContext) cm.getRoot();

    root.addVisibleChild("alerts");

    // These action names must match the hidden action definitions that AlertsContext.setupMyself
    // adds. This descriptor is registered for variables and the next one for events.
    EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.alertsContextPath("%"),
                                                                         "createForVariable", Lsres.get().getString(
                                                                                 "alCreateAlert"), "st_alert");
    Server.getContextManager().addVariableAction(ac);

    ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.alertsContextPath("%"), "createForEvent", Lsres.get().getString(
            "alCreateAlert"), "st_alert");
    Server.getContextManager().addEventAction(ac);

    // The superclass install runs after the root-level registrations.
    super.install(cm);
  }
}
