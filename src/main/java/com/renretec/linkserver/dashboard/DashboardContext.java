/*
 * Represents one user dashboard as a server context. During setup it registers the dashboard's
 * properties, an elements table, a parameters function and a default open action. For
 * relative-type dashboards, install adds a launch action to each target context, with a name
 * derived from this context's path, and uninstall removes it. Writing new properties through
 * setVchildInfo re-registers the validity expression and listeners, taking them only from
 * relative-type dashboards, and refreshes the description when it changed. The parameters function
 * reshapes an element's parameter table into the format of that element type's wrapper.
 */
package com.renretec.linkserver.dashboard;

import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.dashboard.wrapper.ActionCommandWrapper;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

import org.apache.log4j.Logger;

public class DashboardContext extends InstallableContext{
	
	/**
	 * Joined with the name derived from this context's path to form the launch action name.
	 * Install and uninstall both build it through getLaunchActionName, so the removal finds
	 * exactly what was added.
	 */
	private static final String LAUNCH_ACTION_PREFIX = "dashboard_";
	
	public static final String V_ELEMENTS = "elements";
	public static final String F_PARAMETERS = "parameters";
	
	public static final String A_OPEN = "open";
	
	private static final String FIF_PARAMETERS_TYPE = "type";
	private static final String FIF_PARAMETERS_PARAMETERS = "parameters";
	
	/**
	 * Input of the parameters function: one record holding the element type as a string and the
	 * current parameter table as a nested table. callFparameters reads exactly these two fields.
	 */
	public static final TableFormat FIFT_PARAMETERS = new TableFormat(1, 1);
	
	static {
		FIFT_PARAMETERS.addField("<" + FIF_PARAMETERS_TYPE + "><S>");
		FIFT_PARAMETERS.addField("<" + FIF_PARAMETERS_PARAMETERS + "><T>");
	}
	
	public DashboardContext(UserContext userContext, String name) {
		super(name, true, Logger.getLogger("ag.dashboards"), userContext.getCallerController());
	}
	
	@Override
	public void setupMyself() throws ContextException {
		super.setupMyself();
		
		// getDashboard reads this variable back under the name childInfo and casts it to
		// Dashboard.
		addChildInfoVariable(Dashboard.FORMAT, false, Dashboard.class, "ls_dashboards_properties");
		
		addConfigureAction(false);
		addDeleteAction();
		addReplicateAction(false, getType());
		
		setIconId("st_dashboard");
		addHelpAction("ls_conref_dashboard");
		
        // The elements table uses DashboardElement.FORMAT, and OpenDashboardAction converts it
        // back with the same format, so the two must stay in step. Writing requires the manager
        // permissions set on the next line.
        VariableDefinition vd = new VariableDefinition(V_ELEMENTS, DashboardElement.FORMAT, true, true, Lsres.get().getString("dbElements"), "default");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);
		
		// DashboardElement.FORMAT binds its parameters field to an expression that calls this
		// function with the element's type and parameters.
		addFunctionDefinition(
		        new FunctionDefinition(F_PARAMETERS, FIFT_PARAMETERS, null));
		
        // The launch actions that install adds to other contexts use this same class, pointed at
        // this dashboard context.
        ServerActionDefinition open = new OpenDashboardAction(A_OPEN, Lsres.get().getString("dbOpenDashboard"), this);
        open.setDefault(true);
        open.setIndex(200);
        addActionDefinition(open);
	}
	
	@Override
	protected Expression getCurrentValidityExpression() {
	    // Read from the stored Dashboard bean on each call, so the value always follows the latest
	    // properties.
	    return getDashboard().getCachedValidityExpression();
	}
	
	@Override
	protected List<ValidityListenerInfo> getCurrentValidityListeners() {
	    return getDashboard().getValidityListeners();
	}
	
	@Override
	protected void install(ServerContext context) throws ContextException {
		Logger.getLogger("ag.reports").debug("Installing '" + this + "' open dashboard action to " + context.getPath());

		// Only dashboards of type 0 get a launch action in the installed contexts
		if (getDashboard().getType() != Dashboard.TYPE_RELATIVE) {
		    return;
		}
		
		// When an action with the launch name already exists, only its description is refreshed,
		// and only if it is an OpenDashboardAction. An action of any other kind under that name is
		// left as it is, and no second action is added.
		ActionDefinition existingAction = context.getActionDefinition(getLaunchActionName());
		if (existingAction != null) {
			if (existingAction instanceof OpenDashboardAction) {
				OpenDashboardAction launchAction = (OpenDashboardAction)existingAction;
				launchAction.setDescription(toString());
			}
			
			return;
		} else {
			OpenDashboardAction launchAction = new OpenDashboardAction(getLaunchActionName(), toString(), this);
			launchAction.setIcon("st_dashboard");
			// Permissions are resolved separately for each target context.
			launchAction.setPermissions(getInstallPermissions(context));
			launchAction.setIndex(-110);
			context.addActionDefinition(launchAction);
		}
	}
	
	@Override
	protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException {
		Logger.getLogger("ag.reports").debug("Uninstalling '" + this + "' open dasboard action from " + context.getPath());
		// Removal runs for every dashboard type, including types for which install added nothing.
		context.removeActionDefinition(getLaunchActionName());
	}

	private String getLaunchActionName() {
		return new StringBuilder(LAUNCH_ACTION_PREFIX).append(ContextUtils.contextPathToContextName(getPath())).toString();
	}
	
	public Dashboard getDashboard() {
		// Reads with the context manager's caller controller, not the caller of the current
		// request.
		return (Dashboard)getVariableObject("childInfo", getContextManager().getCallerController());
	}

	@Override
	public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
	{
		// The old bean must be read before the superclass stores the new value; otherwise both
		// beans would describe the new dashboard.
		Dashboard oldDashboard = getDashboard();
		// Converted straight from the incoming table rather than read back after storing.
		Dashboard newDashboard = DataTableConversion.beanFromTable(value, Dashboard.class, Dashboard.FORMAT, true);

		super.setVchildInfo(def, caller, request, value);
		
		// A non-relative dashboard contributes null. Switching from relative to another type
		// therefore passes the old expression with a null new one, and the reverse switch passes
		// null as the old one.
		Expression newValidityExpression = newDashboard.getType() == Dashboard.TYPE_RELATIVE ? newDashboard.getCachedValidityExpression() : null;
		Expression oldValidityExpression = oldDashboard.getType() == Dashboard.TYPE_RELATIVE ? oldDashboard.getCachedValidityExpression() : null;
		updateValidityExpression(newValidityExpression, oldValidityExpression);

		List<ValidityListenerInfo> newValidityListeners = newDashboard.getType() == Dashboard.TYPE_RELATIVE ? newDashboard.getValidityListeners() : null;
		List<ValidityListenerInfo> oldValidityListeners = oldDashboard.getType() == Dashboard.TYPE_RELATIVE ? oldDashboard.getValidityListeners() : null;
		updateValidityListeners(newValidityListeners, oldValidityListeners);
		
		// The description is refreshed only when the text actually differs.
		if (!Util.equals(newDashboard.getDescription(), oldDashboard.getDescription())) {
			updateDescription();
		}
	}
	
	public DataTable callFparameters(FunctionDefinition def, CallerController<ServerCallerData> caller, RequestController request, DataTable parameters) throws ContextException
	{
		DataRecord rec = parameters.rec();
		String type = rec.getString(FIF_PARAMETERS_TYPE);
		DataTable original = rec.getDataTable(FIF_PARAMETERS_PARAMETERS);
		
		ActionCommandWrapper wrapper = ActionCommandWrapper.getWrapper(type);
		
		// An unknown type fails the whole call instead of returning the parameters unchanged.
		if (wrapper == null) {
		    throw new ContextException("Unsupported element type: " + type);
		}
		
		// The result always has the layout the element type's wrapper expects, whatever layout the
		// stored parameters had; the original's values are copied into it.
		DataTable res = new DataTable(wrapper.getFormat(), true);
		DataTableReplication.copy(original, res);
		
		return res;
	}
}
