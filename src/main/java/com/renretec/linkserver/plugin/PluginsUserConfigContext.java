/*
 * User-level "plugins" context with engineer permissions; setup sets its description, icon and
 * help action and lets visible children be managed automatically, but adds no edit or restart
 * actions.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.BaseServerContext;

public class PluginsUserConfigContext extends BaseServerContext
{
  public PluginsUserConfigContext ()
  {
    super ("plugins", ServerPermissionChecker.getEngineerPermissions());
  }

  @Override
  public void setupMyself () throws ContextException
  {
    super.setupMyself();

    setDescription(Lsres.get().getString("pluginDevPluginsAccCfg"));
    setIconId("st_plugins");
    addHelpAction("ls_plugins");
    setVisibleChildrenAutoManagement(true);
  }
}
