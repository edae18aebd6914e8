/*
 * Defines the context for a single autorun entry; its childInfo variable is backed by an
 * AutorunAction bean. When the class loads, it registers two context masks for its type. Setup
 * exposes configure, delete, launch, replicate and help actions. Setup also shows a status that
 * follows the bean's enabled flag. The status is set once at setup and again after each write to
 * childInfo.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.AutorunActionContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;

public class AutorunActionContext extends EditableChildContext implements AutorunActionContextConstants
{
  
  /**
   * Runs once when the class is loaded. It registers the "%" and "*" user forms of the name mask
   * under the user-resources and all-resources descriptions.
   */
  static
  {
    String type = ContextUtils.getTypeForClass(AutorunActionContext.class);
    Server.getMaskRepository().registerMask(type, ContextUtils.autorunActionContextName("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.autorunActionContextName("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  public AutorunActionContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // The shared static FORMAT is cloned so that unhiding name and description here does not
    // change the format the container and AutorunManager use.
    TableFormat format = AutorunAction.FORMAT.clone();
    format.getField("name").setHidden(false);
    format.getField("description").setHidden(false);
    
    addChildInfoVariable(format, false, AutorunAction.class, "ls_autorun_properties");
    
    addConfigureAction(true);
    addDeleteAction();
    
    ServerActionDefinition launchAction = new ServerActionDefinition("launch", Lsres.get().getString("favLaunchAction"), LaunchAction.class);
    launchAction.setExecutionGroup(getClass().getName());
    addActionDefinition(launchAction);
    
    addReplicateAction(false, new String[]
    {
        getType()
    }
    );
    
    setIconId("st_autorun");
    addHelpAction("ls_autorun");
    
    // Status must be enabled before updateStatus can set it.
    enableStatus();
    updateStatus(getAutorunAction().isEnabled());
  }
  
  private void updateStatus(boolean enabled)
  {
    // Code 0 with the enabled text when enabled, code 1 with the disabled text otherwise.
    setStatus(enabled ? 0 : 1, enabled ? Cres.get().getString("enabled") : Cres.get().getString("disabled"));
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The status is refreshed after the parent stores the new value, so getAutorunAction reads the
    // edited bean and the status tracks enable/disable edits.
    super.setVchildInfo(def, caller, request, value);
    updateStatus(getAutorunAction().isEnabled());
  }
  
  public AutorunAction getAutorunAction()
  {
    // Reads the childInfo variable as the context manager's caller controller, not the caller of
    // the current request.
    return (AutorunAction) getVariableObject("childInfo", getContextManager().getCallerController());
  }
  
}
