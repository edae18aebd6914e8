/*
 * Represents one user's widget as a context whose stored child info record holds the widget bean,
 * and keeps the context's actions in step with that record. Setup registers edit, launch,
 * configure, delete, replicate and help actions, then picks a default action from the widget type.
 * Each write of the record goes through setVchildInfo, which checks the default context, stores
 * the record and then refreshes validity expression, validity listeners, description and default
 * action. install and uninstall add or remove a launch action, named by getLaunchActionName, in a
 * given server context.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

import org.apache.log4j.Logger;

public class WidgetContext extends InstallableContext
{
  private static final String LAUNCH_ACTION_PREFIX = "widget_";
  
  public static final String A_LAUNCH = "launch";
  
  public WidgetContext(UserContext userContext, String name)
  {
    // The context runs with the owning user's caller controller rather than the server's.
    super(name, true, Logger.getLogger("ag.widgets"), userContext.getCallerController());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(Widget.FORMAT, false, Widget.class, "ls_widgets_properties");
    
    addConfigureAction(false);
    
    ServerActionDefinition editOp = new ServerActionDefinition("editTemplate", Lsres.get().getString("widEditWidgetTemplate"), EditWidgetTemplateAction.class);
    // Concurrent execution is turned off so two template edits on the same widget do not run at
    // once.
    editOp.setAllowConcurrentExecution(false);
    editOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(editOp);
    
    LaunchWidgetActionDefinition launchAction = new LaunchWidgetActionDefinition(A_LAUNCH, Lsres.get().getString("widLaunchWidget"), this);
    launchAction.setIcon("st_widget");
    addActionDefinition(launchAction);
    
    addDeleteAction();
    addReplicateAction(false, getType());
    
    setIconId("st_widget");
    
    addHelpAction("ls_conref_widget");
    
    // Must come after both editTemplate and launch are registered, since updateDefaultAction looks
    // them up by name.
    updateDefaultAction();
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // Captured before the super call stores the new value, because afterwards getWidget would
    // return the new widget and the comparisons below would see no change.
    Widget oldWidget = getWidget();
    Widget newWidget = DataTableConversion.beanFromTable(value, Widget.class, Widget.FORMAT, true);
    
    // The default context is checked only for a relative widget, only when the caller is subject
    // to permission checks, and only when a default context is set; every other write goes
    // straight to storing.
    if (newWidget.getType() == Widget.TYPE_RELATIVE && caller.isPermissionCheckingEnabled() && newWidget.getDefaultContext() != null)
    {
      // Looked up with the caller's rights, so a context the caller cannot see is rejected the
      // same way as one that does not exist.
      Context defCon = getContextManager().get(newWidget.getDefaultContext(), caller);
      
      if (defCon == null)
      {
        throw new ContextException(Cres.get().getString("conNotAvail") + newWidget.getDefaultContext());
      }
      
      // An empty validity expression skips this check; otherwise the default context must satisfy
      // it, or the write fails before anything is stored.
      if (newWidget.getValidityExpression().length() > 0 && !shouldBeInstalledTo(defCon, new Expression(newWidget.getValidityExpression()), true, true))
      {
        throw new ContextException(Lsres.get().getString("conDefConNotValid"));
      }
    }
    
    super.setVchildInfo(def, caller, request, value);
    
    // A widget of any other type contributes null in place of its expression, for the old value
    // and the new one alike; listeners below follow the same rule.
    Expression newValidityExpression = newWidget.getType() == Widget.TYPE_RELATIVE ? new Expression(newWidget.getValidityExpression()) : null;
    Expression oldValidityExpression = oldWidget.getType() == Widget.TYPE_RELATIVE ? new Expression(oldWidget.getValidityExpression()) : null;
    updateValidityExpression(newValidityExpression, oldValidityExpression);
    
    List<ValidityListenerInfo> newValidityListeners = newWidget.getType() == Widget.TYPE_RELATIVE ? newWidget.getValidityListeners() : null;
    List<ValidityListenerInfo> oldValidityListeners = oldWidget.getType() == Widget.TYPE_RELATIVE ? oldWidget.getValidityListeners() : null;
    updateValidityListeners(newValidityListeners, oldValidityListeners);
    
    if (!Util.equals(newWidget.getDescription(), oldWidget.getDescription()))
    {
      updateDescription();
    }
    
    // Runs on every write because the type, and with it the default action, may have changed.
    updateDefaultAction();
  }
  
  @Override
  protected Expression getCurrentValidityExpression()
  {
    return new Expression(getWidget().getValidityExpression());
  }
  
  @Override
  protected List<ValidityListenerInfo> getCurrentValidityListeners()
  {
    return getWidget().getValidityListeners();
  }
  
  @Override
  protected void install(ServerContext context)
  {
    // Only a widget of type 0 gets a launch action in a target context; any other type returns
    // without touching it.
    if (getWidget().getType() != 0)
    {
      return;
    }
    
    ActionDefinition existingAction = context.getActionDefinition(getLaunchActionName());
    
    // An existing action under the same name is not replaced: a launch action only has its
    // description refreshed from this widget, and any other action is left as it is.
    if (existingAction != null)
    {
      if (existingAction instanceof LaunchWidgetActionDefinition)
      {
        LaunchWidgetActionDefinition launchAction = (LaunchWidgetActionDefinition) existingAction;
        
        launchAction.setDescription(this.toString());
      }
      
      return;
    }
    
    LaunchWidgetActionDefinition launchAction = new LaunchWidgetActionDefinition(getLaunchActionName(), this.toString(), this);
    launchAction.setIcon("st_widget");
    launchAction.setPermissions(getInstallPermissions(context));
    launchAction.setIndex(-100);
    
    context.addActionDefinition(launchAction);
  }
  
  @Override
  protected void uninstall(ServerContext con, boolean onDestroy)
  {
    // Removes by name alone, whatever kind of action is registered under it.
    con.removeActionDefinition(getLaunchActionName());
  }
  
  String getLaunchActionName()
  {
    // Prefixing widget_ to a name derived from this widget's path gives each widget its own action
    // name inside a shared target context, and lets install, uninstall and WidgetForVariableAction
    // find the action again.
    return LAUNCH_ACTION_PREFIX + ContextUtils.contextPathToContextName(getPath());
  }
  
  public Widget getWidget()
  {
    // Reads with the context manager's caller controller, not that of the current request.
    return (Widget) getVariableObject("childInfo", getContextManager().getCallerController());
  }
  
  private void updateDefaultAction()
  {
    // Type 0 makes editTemplate the default action and launch non-default; any other type reverses
    // this.
    boolean relative = getWidget().getType() == 0;
    
    getActionDefinition("editTemplate").setDefault(relative);
    getActionDefinition(A_LAUNCH).setDefault(!relative);
  }
}
