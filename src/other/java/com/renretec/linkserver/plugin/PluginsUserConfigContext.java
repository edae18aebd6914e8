/*
 * User-level context named "plugins", created with engineer permissions. Unlike the global one,
 * its setup adds only a description, icon and help action, with no configure or filter actions.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.BaseServerContext;

public class PluginsUserConfigContext extends BaseServerContext {
  public PluginsUserConfigContext() {
    super("plugins", ServerPermissionChecker.getEngineerPermissions());

  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    setDescription(Lsres.get().getString("pluginDevPluginsAccCfg"));
    setIconId("st_plugins");
    
    addHelpAction("ls_conref_plugins_config");
    
    setVisibleChildrenAutoManagement(true);
  }
}
