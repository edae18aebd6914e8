/*
 * A per-plugin configuration context whose setup adds a default "configure" action. That action
 * edits this context's "default" properties and then chains to the root context's "restart"
 * action. Setup also sets the plugin icon and a help action.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ChainedEditPropertiesAction;
import com.renretec.linkserver.action.EditPropertiesAction;
import com.renretec.linkserver.context.BaseServerContext;

public class PluginConfigContext extends BaseServerContext {

  private final static String A_CONFIGURE = "configure";

  public PluginConfigContext(String name, Permissions permissions, VariableDefinition... properties) {
    super(name, permissions, properties);
  }

  public PluginConfigContext(String name, VariableDefinition[] properties) {
    super(name, properties);
  }
  
  @Override
  public void setupMyself() throws ContextException {
    // Base setup runs first, before this context's own action, icon and help are added.
    super.setupMyself();
    
    addActionDefinition(createEditPluginPropertiesDefinition(A_CONFIGURE));
    
    setIconId("st_plugin");
    addHelpAction("ls_conref_plugin_config");
  }
  
  private ChainedEditPropertiesAction createEditPluginPropertiesDefinition(String name) {
    // The inner edit action targets this context and its "default" group, with localized title and
    // description.
    EditPropertiesAction conf = new EditPropertiesAction(name, Lsres.get().getString("pluginPluginProperties"), Lsres
            .get().getString("pluginEditPluginProperties"), this, "default");
    conf.setIcon("cm_properties");
    
    // The root context and its "restart" action definition are looked up when this context is set
    // up, not when the action runs.
    ServerContext root = (ServerContext) LinkServer.getContextManager().getRoot();
    ChainedEditPropertiesAction ad = new ChainedEditPropertiesAction(this, conf, root, root.getActionDefinition("restart"));
    // Marked default so this chained action is the one the context runs by default.
    ad.setDefault(true);
    
    return ad;
  }
}
