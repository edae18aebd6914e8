/*
 * Plugs the event filters feature into the server. initialize adds a default permission on the
 * filters path pattern. install for a UserContext registers a builder that adds or removes that
 * user's EventFiltersContext. install for the ContextManager creates the aggregation contexts
 * under the root and registers the filterForVariable and filterForEvent actions for variables and
 * events. Each override calls its superclass method: after its own work in both install methods,
 * and before it in initialize.
 */
package com.renretec.linkserver.plugin.context.filters;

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

public class EventFiltersContextPlugin extends AbstractContextPlugin implements ContextPlugin {

  public static final String ID = "com.renretec.linkserver.plugin.context.filters";
  
  public EventFiltersContextPlugin() {
    super(Lsres.get().getString("efEventFilters"));
  }
  
  @Override
  public void initialize() throws PluginException {
    super.initialize();
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.eventFiltersContextPath("%"), Lsres.get().getString("efEventFilters"),true,true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException {
    // Only user contexts get the container builder; any other context goes straight to the
    // superclass install.
    if (context instanceof UserContext) {
      UserContext uc = (UserContext)context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.eventFiltersContextPath("%")) {
        public void buildImpl(UserContext context) throws ContextException {
          context.addChild(new EventFiltersContext());
          // The visible child uses the concrete path built from this user's name, while the
          // builder itself is keyed to the "%" pattern.
          context.addVisibleChild(ContextUtils.eventFiltersContextPath(context.getName()));
        }

        public void dismantleImpl(UserContext context) throws ContextException {
          // Visibility is removed before the child itself, the reverse of buildImpl. "filters" is
          // the name EventFiltersContext passes to its superclass.
          context.removeVisibleChild("filters", false);
          context.removeChild("filters");
        }
      });
    }
    super.install(context);
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "filters", Lsres.get().getString("efEventFilters"), 100, "st_eventfilters", "ls_event_filters", Lsres.get().getString("efEventFilterGroups"), true);
    // The cast requires the manager's root to be a RootContext; any other root type throws
    // ClassCastException here.
    RootContext root = (RootContext)cm.getRoot();
    root.addVisibleChild("filters");
    
    // Both descriptors target the filters path pattern and name actions defined in
    // EventFiltersContext.setupMyself. The variable action carries the update-history label, and
    // the event action carries the create-filter label.
    EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.eventFiltersContextPath("%"), "filterForVariable", Lsres.get().getString("efCreateUpdateHistoryFilter"), "st_eventfilter");
    Server.getContextManager().addVariableAction(ac);
    ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.eventFiltersContextPath("%"), "filterForEvent", Lsres.get().getString("efCreateFilter"), "st_eventfilter");
    Server.getContextManager().addEventAction(ac);
    super.install(cm); 
  }

}
