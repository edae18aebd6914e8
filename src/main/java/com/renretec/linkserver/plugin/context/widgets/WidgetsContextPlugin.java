/*
 * Adds per-user widget contexts and their related actions to the server. At initialization it
 * registers a default permission on the widgets context path, built with "%" in place of a user
 * name. When installed into a server context, only user contexts get a container builder that adds
 * and removes a WidgetsContext child. When installed into the context manager, it creates the
 * "widgets" aggregation contexts under the root and registers three entity-related actions on the
 * same "%" widgets path: two for variables and one for events. Both install overloads do their own
 * work first and call the superclass install last.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

public class WidgetsContextPlugin extends AbstractContextPlugin implements ContextPlugin {

  public static final String ID = "com.renretec.linkserver.plugin.context.widgets";

  public WidgetsContextPlugin() {
    super(Cres.get().getString("widgets"));
  }

  public void initialize() throws PluginException {
    super.initialize();

    // The path uses the same "%" pattern as the container builder and the action descriptors
    // below, so all three refer to one widgets path form.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.widgetsContextPath("%"), Cres.get().getString("widgets"), true, true));
  }

  public void install(ServerContext context) throws ContextException, PluginException {
    // Other context types skip builder registration and go straight to the superclass install.
    if (context instanceof UserContext) {
      UserContext uc = (UserContext) context;
      
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.widgetsContextPath("%")) {
        
        @Override
        public void buildImpl(UserContext context) throws ContextException {
          // The child context is added before its path is made visible, because the visible entry
          // refers to a child that must already exist.
          context.addChild(new WidgetsContext(context));
          context.addVisibleChild(ContextUtils.widgetsContextPath(context.getName()));
        }
  
        @Override
        public void dismantleImpl(UserContext context) throws ContextException {
          // Dismantling undoes the build in reverse order: the visible entry is removed first,
          // then the child itself, both by the short name "widgets".
          context.removeVisibleChild("widgets", false);
          context.removeChild("widgets");
        }
      });
    }

    super.install(context);
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
    // Builds the "widgets" aggregation contexts under the root, with their title, icons and group
    // description taken from the resource bundles.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "widgets", Cres.get().getString("widgets"), -100, "st_widgets", "ls_widgets", Lsres.get().getString("widWidgetGroups"), true, new String[0]);
    
    // The cast assumes the manager's root is a RootContext and fails with ClassCastException
    // otherwise.
    RootContext root = (RootContext) cm.getRoot();

    root.addVisibleChild("widgets");
    
    // "chartForVariable" and "chartForEvent" share a label and an icon but are registered through
    // different methods, one for variables and one for events.
    EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.widgetsContextPath("%"), "chartForVariable", Lsres.get().getString("widCreateChart"), "cm_chart");
    
    Server.getContextManager().addVariableAction(ac);  
    
    ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.widgetsContextPath("%"), "widgetForVariable", Lsres.get().getString("widCreateWidget"), "st_widget");
    
    Server.getContextManager().addVariableAction(ac);
    
    ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.widgetsContextPath("%"), "chartForEvent", Lsres.get().getString("widCreateChart"), "cm_chart");    
    
    Server.getContextManager().addEventAction(ac);

    super.install(cm);
  }
  
}
