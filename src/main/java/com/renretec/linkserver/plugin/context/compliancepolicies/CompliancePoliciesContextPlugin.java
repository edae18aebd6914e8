/*
 * Plugs compliance policies into the server's context tree. initialize registers a default
 * permission for the per-user policies path. install(ServerContext) gives each user context a
 * builder that adds its own CompliancePoliciesContext and can later remove it.
 * install(ContextManager) creates the aggregation contexts under the root and makes them visible
 * there.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

public class CompliancePoliciesContextPlugin extends AbstractContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.compliancepolicies";
  
  public CompliancePoliciesContextPlugin()
  {
    super(Lres.get().getString("compliancePolicies"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    
    // The permission is registered once at plugin start-up, for the policies path built with "%"
    // in the position where buildImpl passes the user's name.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.compliancePoliciesContextPath("%"), Lres.get().getString("compliancePolicies"), true, true));
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Only user contexts get the builder; any other server context goes straight to the base
    // install.
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext)context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.compliancePoliciesContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext context) throws ContextException
        {
          context.addChild(new CompliancePoliciesContext());
          // The child is added before it is made visible, under the path built from this user's
          // name.
          context.addVisibleChild(ContextUtils.compliancePoliciesContextPath(context.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext context) throws ContextException
        {
          // Dismantling reverses the build order: the visible entry is removed first, then the
          // child itself, both by the fixed name "compliance_policies".
          context.removeVisibleChild("compliance_policies", false);
          context.removeChild("compliance_policies");
        }        
      });
    }

    super.install(context);
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "compliance_policies", 
    		Lres.get().getString("compliancePolicies"), 100, 
    		"st_compliance_policies", 
    		"nm_compliance_policies", 
    		Lres.get().getString("compliancePolicyGroups"), true);
    
    // The cast requires the manager's root to be a RootContext. Any other root type fails here
    // with a ClassCastException, after the aggregation contexts have already been created.
    RootContext root = (RootContext)cm.getRoot();
    
    root.addVisibleChild("compliance_policies");
    super.install(cm);
  }
}
