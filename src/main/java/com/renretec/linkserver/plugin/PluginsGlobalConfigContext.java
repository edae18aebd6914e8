/*
 * Administrator-only "plugins" context for server-wide plugin settings. Setup gives it a
 * description, icon and help action, lets visible children be managed automatically, and adds two
 * actions: a default one that edits the "plugins" property of the "config" context and then runs
 * the root context's restart action, and a search filter action.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.SearchFilterAction;
import com.renretec.linkserver.action.common.ChainedEditPropertiesAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.BaseServerContext;

import java.util.Collections;

public class PluginsGlobalConfigContext extends BaseServerContext
{
  private static final String A_FILTER = "filter";

  public PluginsGlobalConfigContext ()
  {
    super ("plugins", ServerPermissionChecker.getAdminPermissions());
  }

  @Override
  public void setupMyself () throws ContextException
  {
    super.setupMyself();

    setDescription(Lsres.get().getString("pluginDevPluginsCfg"));
    setIconId("st_plugins");
    addHelpAction("ls_plugins");
    setVisibleChildrenAutoManagement(true);

    // Editing targets the plugins property of the "config" context, not a property of this
    // context.
    EditPropertiesAction configureBeforeRestart = new EditPropertiesAction ("editActivePlugins", Lsres.get().getString("srvActivePlugins"), Lsres.get().getString("pluginEditActive"), "config", Collections.singletonList("plugins"));

    ServerContext rootContext = Server.getContextManager().getRoot();
    // The restart definition is looked up from the root context each time setup runs.
    ActionDefinition restartOp = rootContext.getActionDefinition("restart");


    ChainedEditPropertiesAction configureOp = new ChainedEditPropertiesAction(this, configureBeforeRestart, rootContext, restartOp);
    // The chain gets admin permissions as well, matching those given to the context itself.
    configureOp.setPermissions(ServerPermissionChecker.getAdminPermissions());

    configureOp.setDefault(true);

    addActionDefinition(configureOp);

    ServerActionDefinition filter = new ServerActionDefinition(A_FILTER, SearchFilterAction.class);

    filter.setIconId("cm_system_tree");
    filter.setDescription(Lsres.get().getString("ecSearchFilter"));
    filter.setIndex(-300);

    addActionDefinition(filter);
  }

 }
