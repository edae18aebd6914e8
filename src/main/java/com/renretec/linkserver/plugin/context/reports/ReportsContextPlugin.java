/*
 * Wires reports into the server. initialize adds a default permission on the reports path pattern.
 * install(ServerContext) gives each UserContext a builder that adds or removes its ReportsContext
 * child named reports, together with that child's visibility. install(ContextManager) creates the
 * root reports aggregation context and makes it visible. It also publishes reportForVariable for
 * variables and reportForEvent for events. Both install overloads end with the superclass call.
 */
package com.renretec.linkserver.plugin.context.reports;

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

public class ReportsContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public final static String ID = "com.renretec.linkserver.plugin.context.reports";

  public ReportsContextPlugin()
  {
    super(Cres.get().getString("reports"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    
    // Default permission on the pattern built with % in place of the user name, with two true
    // flags.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.reportsContextPath("%"), Cres.get().getString("reports"), true, true));
  }  
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Other context types get only the superclass install.
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext) context;
      
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.reportsContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext context) throws ContextException
        {
          // Adds the child first, then makes it visible under this user's reports path.
          context.addChild(new ReportsContext(context));
          
          context.addVisibleChild(ContextUtils.reportsContextPath(context.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext context) throws ContextException 
        {
          // Dismantling reverses the build: visibility is removed before the child itself.
          context.removeVisibleChild("reports", false);
          
          context.removeChild("reports");
        }        
      });
    }
    
    super.install(context);
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // Creates the root-level reports aggregation with icon st_reports, help ls_reports and the
    // report groups label.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "reports", Cres.get().getString("reports"), 
        200, "st_reports", "ls_reports", Lsres.get().getString("rptReportGroups"), true, new String[0]);
    
    // Assumes the manager's root is a RootContext; otherwise the cast throws.
    RootContext root = (RootContext) cm.getRoot();
    
    root.addVisibleChild("reports");
    
    // Offered for variables, aimed at the reports path pattern, and names the hidden
    // reportForVariable action that ReportsContext defines.
    EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.reportsContextPath("%"), "reportForVariable", Lsres.get().getString("rptCreateReport"), "st_report");
    Server.getContextManager().addVariableAction(ac);
    
    // The event counterpart, aimed at the hidden reportForEvent action.
    ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.reportsContextPath("%"), "reportForEvent", Lsres.get().getString("rptCreateReport"), "st_report");
    Server.getContextManager().addEventAction(ac);
    

    super.install(cm);
  }
}
