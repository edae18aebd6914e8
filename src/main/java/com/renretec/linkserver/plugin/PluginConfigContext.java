/*
 * Server context for one plugin's configuration: during setup it adds a default action that edits
 * its properties and then runs the root context's restart action, and it registers any
 * VariableDefinitions passed at construction. Both public setters reach the chained action created
 * in setupMyself, so they must be called after setup, since before it that field is null.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.common.ChainedEditPropertiesAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.BaseServerContext;

public class PluginConfigContext extends BaseServerContext
{
  private static final String A_CONFIGURE = "configure";
  
  private ChainedEditPropertiesAction configureAndRestartAction;
  
  /**
   * Stays null with the first two constructors, in which case setup adds no variables.
   */
  private VariableDefinition[] properties;
  
  public PluginConfigContext (String name, Permissions permissions)
  {
    super (name, permissions);
  }
  
  public PluginConfigContext (String name)
  {
    super (name);
  }
  
  /**
   * A context holding the given settings, added when it is set up.
   */
  public PluginConfigContext (String name, VariableDefinition... properties)
  {
    super (name);
    this.properties = properties;
  }

  @Override
  public void setupMyself () throws ContextException
  {
    super.setupMyself ();
    
    // The edit action is built for this context with the argument "default" and is then wrapped in
    // the chain rather than added on its own.
    EditPropertiesAction configureAction = new EditPropertiesAction (A_CONFIGURE, Lsres.get().getString("pluginPluginProperties"), Lsres.get().getString("pluginEditPluginProperties"), this, "default");
    configureAction.setIconId ("cm_properties");
    
    ServerContext root = Server.getContextManager().getRoot();    
    
    // Chains the edit to the root's "restart" action and marks the chain as this context's default
    // action.
    configureAndRestartAction = new ChainedEditPropertiesAction(this, configureAction, root, root.getActionDefinition("restart"));
    configureAndRestartAction.setDefault(true);
    
    addActionDefinition (configureAndRestartAction);    
    
    setIconId("st_plugin");     
    addHelpAction("ls_plugins");
    
    if (properties != null)
    {
      for (VariableDefinition vd : properties)
      {
        addVariableDefinition(vd);
      }
    }
  }
  
  public void setRebootAfterConfigChange(boolean reboot) {
    configureAndRestartAction.setShouldRunSlave(reboot);
  }
  
  public void addConfigPropertyNotCausingReboot(String property) {
    // The named property is handed to the chained action as one that should not trigger its
    // follow-up run.
    configureAndRestartAction.addShouldNotRunSlaveProperty(property);
  }
  
}
