/*
 * Makes a scripts area available on the server. initialize adds one default permission over the
 * user scripts path pattern. install(ServerContext) gives each user context a builder that
 * attaches or detaches a ScriptsContext child. install(ContextManager) creates the root "scripts"
 * aggregation contexts and an import action limited to admins. Both install overloads do their
 * script-specific setup first and then delegate to the superclass.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

/**
 * Context Plugin for scripts
 * 
 */
public class ScriptsContextPlugin extends AbstractContextPlugin implements ContextPlugin
{

  /**
   * Plugin identifier; its text is the same as this package name.
   */
  public static final String ID = "com.renretec.linkserver.plugin.context.scripts";

  /**
   * Name of the import action definition that install(ContextManager) registers on the root.
   */
  public static final String A_IMPORT = "import";  



  // Constructors -----------------------------------------------------------------------------------------------------
  
  public ScriptsContextPlugin()
  {
    // The localized "scrScripts" string is passed to the base class, and it is also the label on
    // the default permission and the aggregation contexts.
    super(Lsres.get().getString("scrScripts"));
  }
  
  // Interface implementation -----------------------------------------------------------------------------------------

  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    
    // The path is built with "%" as the user part, the same pattern the container builder below is
    // registered with, so one default permission covers the scripts contexts under that pattern.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.scriptsContextPath("%"), Lsres.get().getString("scrScripts"), true, true)); 
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {    
    // Only user contexts get a scripts container builder; any other context type goes straight to
    // the base install.
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext)context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.scriptsContextPath("%"))
      { 
        @Override
        public void buildImpl(UserContext context) throws ContextException
        {
          // The ScriptsContext child is added first, so the visible-child entry made from the
          // owner's name points at an existing context.
          context.addChild(new ScriptsContext(context));
          context.addVisibleChild(ContextUtils.scriptsContextPath(context.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext context) throws ContextException
        {
          // Dismantling reverses build: the visible entry is removed before the "scripts" child
          // itself.
          context.removeVisibleChild("scripts", false);
          context.removeChild("scripts");
        }
      });
    }
    
    super.install(context);
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "scripts", Lsres.get().getString("scrScripts"),
        -300, "st_scripts", "ls_scripts", Lsres.get().getString("scrScriptGroups"), true);
    
    // The cast assumes the manager's root is a RootContext; any other root type throws
    // ClassCastException here.
    RootContext root = (RootContext)cm.getRoot();
    
    root.addVisibleChild("scripts");
    
    // The action runs ImportByScriptAction, and the admin permission set below controls who may
    // invoke it.
    ServerActionDefinition importAction = new ServerActionDefinition(A_IMPORT, Cres.get().getString("import"), ImportByScriptAction.class);
    
    importAction.setIconId("cm_import");
    importAction.setPermissions(ServerPermissionChecker.getAdminPermissions());
    root.addActionDefinition(importAction);
    
    // The base install runs only after the aggregation contexts and the import action exist on the
    // root.
    super.install(cm);
  }

}
