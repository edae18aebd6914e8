/*
 * Context holding a user's alerts as editable children. A static block registers two prebuilt
 * alerts with the repository, one for offline devices and one for failover, and each is built
 * through AlertManager for a given user. setupMyself adds the create action, two hidden actions
 * that start alert creation from an event or a variable, the icon and help. buildChild makes every
 * child an AlertContext for the owning user.
 */
package com.renretec.linkserver.alert;

import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.plugin.context.alerts.EventTrigger;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

/**
 * This context of type "alerts" contains the alert contexts of a user.
 * 
 */
public class AlertsContext extends EditableChildrenContext
{
	public static final String A_CREATE_FOR_EVENT = "createForEvent";
	public static final String A_CREATE_FOR_VARIABLE = "createForVariable";
	public static final String ALERT_DEVICE_OFFLINE = "deviceOffline";
	public static final String ALERT_FAILOVER = "failover";

	private final UserContext userContext;

	static
	{
		// Both builders are registered for the alerts context name formed with the argument %.
		// Each build call creates the alert first, because triggers can only be attached to the
		// AlertContext it returns.
		String pattern = ContextUtils.alertsContextName("%");
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, ALERT_DEVICE_OFFLINE, Cres.get().getString("alert"), Lsres.get().getString("alDeviceOffline"))
		{
			
			@Override
			public void build(String username) throws ContextException
			{
				AlertManager alertManager = AlertManager.get();
				Alert alert = new Alert(getName(), getDescription());
				// The message below is written as an expression, so the expressions flag is set
				// along with it.
				alert.setExpressions(true);
				alert.setMessage("{info$description} + ' is offline'");
				AlertContext ac = alertManager.create(username, alert);
				String mask = ContextUtils.createName(new String[] {"users", "*", "devices", "*"});
				alertManager.addVariableTrigger(ac, createOfflineTrigger(mask));
			}
		});

		pattern = ContextUtils.alertsContextName("%");
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, ALERT_FAILOVER, Cres.get().getString("alert"), Lsres.get().getString("alFailover"))
		{

			@Override
			public void build(String username) throws ContextException
			{
				AlertManager alertManager = AlertManager.get();
				Alert alert = new Alert(getName(), getDescription());
				alert.setMessage(Lsres.get().getString("alFailoverMessage"));
				AlertContext ac = alertManager.create(username, alert);
				EventTrigger trigger = new EventTrigger();
				trigger.setMask("administration");
				trigger.setEvent("failover");
				trigger.setLevel(EventLevel.FATAL);
				alertManager.addEventTrigger(ac, trigger);
				// The mailToOwner field of the notifications variable is set to true only after
				// the trigger has been added.
				ac.setVariableField("notifications", "mailToOwner", true, Server.getCallerController());
			}
		});
	}

	public AlertsContext(UserContext userContext)
	{
		super("alerts", Cres.get().getString("alert"), AlertContext.class, Alert.FORMAT);
		this.userContext = userContext;
	}

	@Override
	public void setupMyself() throws ContextException
	{
		// The base setup runs first, and the actions and properties below are added on top of it.
		super.setupMyself();
		setDescription(Cres.get().getString("alerts"));
		addCreateAction(true, Lsres.get().getString("alCreateAlert"), "ls_alerts_properties");

		// Both creation actions are hidden and require manager permissions; AlertForVariableAction
		// and AlertForEventAction carry them out.
		ServerActionDefinition afv = new ServerActionDefinition(A_CREATE_FOR_VARIABLE, AlertForVariableAction.class);
		afv.setHidden(true);
		afv.setPermissions(ServerPermissionChecker.getManagerPermissions());
		addActionDefinition(afv);

		ServerActionDefinition afe = new ServerActionDefinition(A_CREATE_FOR_EVENT, AlertForEventAction.class);
		afe.setHidden(true);
		afe.setPermissions(ServerPermissionChecker.getManagerPermissions());
		addActionDefinition(afe);

		setIconId("st_alerts");
		
		addHelpAction("ls_conref_alerts");
	}

	private static VariableTrigger createOfflineTrigger(String mask)
	{
		VariableTrigger trigger = new VariableTrigger();
		trigger.setMask(mask);
		// The period is 30 * 1000 = 30000 and the delay is 10 * 60000 = 600000, in whatever units
		// these setters use.
		trigger.setPeriod(30 * 1000);
		trigger.setDelay(10 * 60000);
		trigger.setLevel(EventLevel.WARNING);
		trigger.setVariable("status");
		Reference enabled = new Reference(null, "genericProperties", Reference.ET_VARIABLE, "offlineAlert");
		// The expression joins a connectionStatus test with a reference to the offlineAlert field
		// of the genericProperties variable, built without a context part.
		trigger.setExpression("{connectionStatus} == 0" + " && {" + enabled.toString() + "}");
		return trigger;
	}

	@Override
	protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
			throws ContextException
	{
		// readOnly and type are ignored; every child is an AlertContext bound to this context's
		// user.
		return new AlertContext(userContext, cname);
	}
}
