/*
 * Admin-only context named "plugins" that groups plugin configuration. Its setup adds a default
 * action that edits the "plugins" variable of the "config" context and then runs the root's
 * "restart" action. It also adds a search filter action.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ChainedEditPropertiesAction;
import com.renretec.linkserver.action.EditPropertiesAction;
import com.renretec.linkserver.action.SearchFilterAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.BaseServerContext;

import java.util.Collections;

public class PluginsGlobalConfigContext extends BaseServerContext {
  private final static String A_FILTER = "filter";

  public PluginsGlobalConfigContext() {
    super("plugins", ServerPermissionChecker.getAdminPermissions());
  }

  @Override
  public void setupMyself() throws ContextException {
    // Base setup runs before the description, icon, help and actions are added here.
    super.setupMyself();

    setDescription(Lsres.get().getString("pluginDevPluginsCfg"));
    setIconId("st_plugins");

    addHelpAction("ls_conref_plugins_config");
    
    setVisibleChildrenAutoManagement(true);
    
    // Edits the "config"/"plugins" entity, the same key ServerPluginDirector reads at startup to
    // find which plugins are disabled.
    EditPropertiesAction configureBeforeRestart = new EditPropertiesAction("editActivePlugins", Lsres.get().getString("srvActivePlugins"), Lsres.get().getString("pluginEditActive"), 
        "config", Collections.singletonList("plugins"));
    
    // The restart action is taken from the root context at setup time and chained after the edit.
    ServerContext root = (ServerContext)LinkServer.getContextManager().getRoot();
    ActionDefinition restartOp = root.getActionDefinition("restart");
    ChainedEditPropertiesAction configureOp = new ChainedEditPropertiesAction(this, configureBeforeRestart, root, restartOp);
    // The chained action gets admin permissions explicitly, matching those passed to this
    // context's constructor.
    configureOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    configureOp.setDefault(true);
    addActionDefinition(configureOp);
    
    ServerActionDefinition filter = new ServerActionDefinition(A_FILTER, SearchFilterAction.class);
    filter.setIcon("cm_system_tree");
    filter.setDescription(Lsres.get().getString("ecSearchFilter"));
    // The filter action gets index -300 among this context's actions.
    filter.setIndex(-300);
    addActionDefinition(filter);
  }
}
