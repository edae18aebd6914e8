/*
 * Creates alerts that fire on a named event and files them into a group. createAlert does not
 * build the alert itself. It registers a resource builder with the repository manager, and that
 * builder's build callback, given a username, creates the alert, attaches an event trigger and
 * adds the alert to the group. Subclasses supply the name, description, trigger expression and
 * message, and may override getExpressions.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.AlertsContext;
import com.renretec.linkserver.plugin.context.alerts.EventTrigger;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;

public abstract class AbstractEventTriggeredAlertDescription implements AlertDescription
{

  protected String triggerEventName;

  public AbstractEventTriggeredAlertDescription(String triggerEventNameString)
  {
    this.triggerEventName = triggerEventNameString;
  }

  @Override
  public void createAlert(Group group) throws DataTableException, ContextException
  {
    final String name = getName();
    
    // Only registers the builder; no alert exists until the repository manager calls build with a
    // username.
    RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.alertsContextName("%"), name, Cres.get().getString("alert"), Cres.get().getString("rcNM"), getDescription(), true)
    {
      @Override
      public void build(String username) throws ContextException
      {
        AlertManager alertManager = AlertManager.get();
        GroupManager groupManager = GroupManager.get();
        // super refers to the resource builder here, so name and description are read from it
        // rather than from this description's getters.
        Alert alert = new Alert(super.getName(), super.getDescription());
        
        alert.setExpressions(getExpressions());
        // The alert context must exist before the trigger is attached, and before its path is
        // added to the group below.
        AlertContext alertContext = alertManager.create(username, alert);

        String mask = ContextUtils.createName(new String[] { "administration" });
        // The trigger watches triggerEventName on the context named from the single part
        // "administration".
        EventTrigger trigger = new EventTrigger(mask, triggerEventName);
        trigger.setExpression(getTriggerExpression());
        trigger.setMessage(getTriggerMessage());
        alertManager.addEventTrigger(alertContext, trigger);
        
        AlertsContext alertsContext = alertManager.getAlertsContext(username);
        GroupsContext queryGroupsContext = groupManager.getGroupsContext(alertsContext);
        DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(queryGroupsContext, group.getName());
        
        // The group is looked up by name among the user's alert groups and is created from the
        // given Group only when absent. Several descriptions sharing one Group therefore land in
        // one group context.
        if (defaultGroupContext == null)
        {
          defaultGroupContext = groupManager.create(queryGroupsContext, group);
        }
        
        groupManager.addMember(defaultGroupContext, alertContext.getPath());
      }
    });
  }
  
  public abstract String getDescription();
  
  public boolean getExpressions()
  {
    return true;
  }
  
  public abstract String getName();
  
  public abstract String getTriggerExpression();
  
  public abstract String getTriggerMessage();

}
