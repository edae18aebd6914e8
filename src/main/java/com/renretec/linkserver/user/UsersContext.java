/*
 * Manages user accounts as editable children, each built as a UserContext. When the class loads,
 * it defines the formats of the login and logout events. It also registers a repository builder
 * that sets up a default operator account. Setup then adds the list function, the login and logout
 * events with their processing rules, and the create, list and guide actions, and setupChildren
 * makes sure an account named admin exists. Create and delete use the inherited functions: after a
 * create this class stamps the status times, and before a delete it checks guards and logs out
 * sessions.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.ImportUsersAction;
import com.renretec.linkserver.action.common.ShowGuideAction;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.event.EventHelper;

import java.util.Date;

public class UsersContext<C extends ServerContext, M extends ServerContextManager> extends
        EditableChildrenContext<C, M> {
	/**
	 * The operator account's name, also used through DEFAULT_OPERATOR_PASSWORD as its password, so
	 * the same string serves as both.
	 */
	public static final String DEFAULT_OPERATOR_ACCOUNT = "operator";

	public static final String DEFAULT_OPERATOR_PASSWORD = DEFAULT_OPERATOR_ACCOUNT;

	private static final String V_USERNAME = "username";

	private static final String V_TYPE = "type";

	private static final String V_ADDRESS = "address";

	private static final String V_PERMISSIONS = "permissions";

	public static final String V_SESSION_ID = "id";

	private static final String A_GUIDE = "guide";

	public static final String F_LIST = "list";

	public static final String E_LOGOUT = "logout";

	public static final String E_LOGIN = "login";

	/**
	 * Record format of the login event: username is required, type and address may be null, and
	 * permissions is edited with the text editor.
	 */
	private static final TableFormat EF_LOGIN = new TableFormat(1, 1);

	private static final TableFormat EF_LOGOUT;

	static
	{
		EF_LOGIN.addField(FieldFormat.create(V_USERNAME, FieldFormat.STRING_FIELD, Cres.get().getString("username")));
		EF_LOGIN.addField(FieldFormat.create(V_TYPE, FieldFormat.STRING_FIELD, Cres.get().getString("type")).setNullable(true));
		EF_LOGIN.addField(FieldFormat.create(V_ADDRESS, FieldFormat.STRING_FIELD, Cres.get().getString("address")).setNullable(true));
		EF_LOGIN.addField(FieldFormat.create(V_PERMISSIONS, FieldFormat.STRING_FIELD, Lsres.get().getString("userPermissions")).setEditor("text"));

		// Logout events carry only the username and the numeric session id, whose field name
		// V_SESSION_ID is public for other classes.
		EF_LOGOUT = new TableFormat(1, 1);
		EF_LOGOUT.addField(FieldFormat.create(V_USERNAME, FieldFormat.STRING_FIELD, Cres.get().getString("username")));
		EF_LOGOUT.addField(FieldFormat.create(V_SESSION_ID, FieldFormat.LONG_FIELD, Cres.get().getString("id")));

		// Repository
		String pattern = "users";
		// Adds a builder under the "users" pattern to the repository manager; nothing is created
		// at class load, and the account is made only when build is called.
		RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern,  DEFAULT_OPERATOR_ACCOUNT, Cres.get().getString("user"), Cres.get().getString("rcCore"), Lsres.get().getString("userOperator"), true) {

			@Override
			public void build(String name) throws ContextException {
				Context root = Server.getContextManager().getRoot();

				// Registers through the root's register function, passing the builder's name
				// first, then the operator account and password, then the three remaining strings
				// as given.
				root.callFunction("register", Server.getContextManager().getCallerController(), new Object[] {
						getName(), DEFAULT_OPERATOR_ACCOUNT, DEFAULT_OPERATOR_PASSWORD, "operator", "observer", "observer" });

				// The new account is looked up by the builder's name, the same value passed first
				// to register above.
				Context uc = root.get(ContextUtils.userContextPath(getName()), Server.getContextManager().getCallerController());

				// Reads childInfo, changes only the first name in its first record, stores it
				// back, and then sets simpleMode in the ui variable to false.
				DataTable settings = uc.getVariable("childInfo", Server.getContextManager().getCallerController());
				settings.rec().setValue("firstname", Lsres.get().getString("userDefaultOperatorFirstName"));

				uc.setVariable("childInfo", Server.getContextManager().getCallerController(), settings);
				uc.setVariableField("ui", "simpleMode", false, Server.getContextManager().getCallerController());
			}

		});
	}

	public UsersContext() {
		super("users", Cres.get().getString("user"), UserContext.class, UserUtils.FORMAT);
		// Children concurrency is switched off for every instance of this context.
		setChildrenConcurrencyEnabled(false);
	}

	@Override
	public void setupPermissions() {
		super.setupPermissions();

		// Runs after the inherited setup, so the admin permission set replaces whatever
		// permissions the superclass assigned.
		setPermissions(ServerPermissionChecker.getAdminPermissions());
	}

	@Override
	public void setupMyself() throws ContextException {
		super.setupMyself();

		setDescription(Cres.get().getString("users"));

		// Works on a clone, so the record limits are not set on the shared UserUtils.FORMAT; the
		// list output allows from one up to Integer.MAX_VALUE records.
		TableFormat rf = UserUtils.FORMAT.clone();
		rf.setMinRecords(1);
		rf.setMaxRecords(Integer.MAX_VALUE);

		// The list function takes no input and returns a table in the format rf; callFlist fills
		// it with one childInfo record per account.
		addFunctionDefinition(new FunctionDefinition(F_LIST, TableFormat.EMPTY_FORMAT, rf, Lsres.get().getString("userListUsers"), "default"));

		EventDefinition ed = new EventDefinition(E_LOGIN, EF_LOGIN, Lsres.get().getString("userLoginEventDesc"), "default");
		ed.setLevel(EventLevel.INFO);
		ed.setIconId("evt_login");
		addEventDefinition(ed);

		// Each event gets a processing rule for the "users" context, with the same period value
		// for login and logout, registered with the server-wide event processing manager.
		EventProcessingRule rule = new EventProcessingRule("users", E_LOGIN);
		rule.setPeriod(604800000L);
		Server.getEventProcessingManager().addRule(rule);

		ed = new EventDefinition(E_LOGOUT, EF_LOGOUT, Lsres.get().getString("userLogoutEventDesc"), "default");
		ed.setLevel(EventLevel.INFO);
		ed.setIconId("evt_logout");
		addEventDefinition(ed);

		rule = new EventProcessingRule("users", E_LOGOUT);
		rule.setPeriod(604800000L);
		Server.getEventProcessingManager().addRule(rule);

		// The create action calls register on the root context rather than on this one. It shows a
		// parameter dialog first, is the default action, and requires admin permissions.
		CallFunctionAction addOp = new CallFunctionAction("create", Lsres.get().getString("userNewUserAccount"), getRoot(),
				"register");
		addOp.setIconId("cm_create");
		addOp.setErrorMessageHeader(Lsres.get().getString("userErrRegisteringUser"));
		addOp.setShowParamsDialog(true);
		addOp.setParamsDialogHeader(Lsres.get().getString("userNewAccountProps"));
		addOp.setDefault(true);
		addOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addOp.setHelpId("ls_conref_users_a_new_account");
		addActionDefinition(addOp);

		// Calls this context's own list function and shows the result in a dockable frame.
		CallFunctionAction op = new CallFunctionAction(F_LIST, Lsres.get().getString("userViewUsersSummary"),
				this, F_LIST);
		op.setResultDialogHeader(Lsres.get().getString("userUsersSummary"));
		op.setShowResult(true);
		op.setShowResultInDockableFrame(true);
		op.setHelpId("ls_conref_users_a_summary");
		addActionDefinition(op);

		// Tutorial action bound to the guide id "2_newuser", also limited to admin permissions.
		ShowGuideAction guide = new ShowGuideAction(A_GUIDE, Lsres.get().getString("userTutorialNewUserAccount"),
				this, "2_newuser");
		guide.setPermissions(ServerPermissionChecker.getAdminPermissions());
		addActionDefinition(guide);

		allowGrouping(Lsres.get().getString("userGroups"));
		setIconId("st_users");

		addHelpAction("ls_users");

	}

	@Override
	public void setupChildren() throws ContextException {
		super.setupChildren();

		// Admin is created only when the inherited child setup left no child named admin, so an
		// existing admin account and its settings are left as they are.
		if (getChild("admin", getContextManager().getCallerController()) == null)
		{
			Log.USERS.info("Creating admin account");

			// Registers with three "admin" strings through the root register function, then reads
			// the new child back by name to fill in its details.
			getRoot().callFunction("register",
					getContextManager().getCallerController(), new Object[] {"admin", "admin", "admin" });

			Context adminCon = getChild("admin", getContextManager().getCallerController());

			DataTable settings = adminCon.getVariableClone("childInfo", getContextManager().getCallerController());
			settings.rec().setValue("firstname", Lsres.get().getString("userDefaultAdminFirstName"));
			settings.rec().setValue("comments", Lsres.get().getString("userDefaultAdminComment"));

			adminCon.setVariable("childInfo", getContextManager().getCallerController(), settings);

			// Grants one permission record with mask "*" and type admin, stored as the new
			// account's permissions variable.
			DataTable perms = new SimpleDataTable(UserContext.VFT_PERMISSIONS);
			perms.addRecord().setValue("mask", "*").setValue("type",
					"admin");

			adminCon.setVariable("permissions", getContextManager().getCallerController(), perms);
		}

		// Enabled after the admin check, so it applies whether or not admin was just created.
		setVisibleChildrenAutoManagement(true);
	}

	@Override
	protected void setupImportAction() {
		ServerActionDefinition importAction = new ServerActionDefinition("import", Cres.get().getString(
				"import"), ImportUsersAction.class);
		importAction.setIconId("cm_import");
		// Uses ImportUsersAction in place of the inherited import, with manager permissions rather
		// than admin ones and an index of -300.
		importAction.setIndex(-300);
		importAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
		addActionDefinition(importAction);
	}

	@Override
	protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException {
		// readOnly and type are ignored: every child built here is a UserContext named cname.
		return new UserContext(cname);
	}

	@Override
	protected EditableChildContext makeCopy(Context context, String newName, String newDescription,
			String newContainerType, String newContainerTypeDescription, String newContainerName, CallerController caller)
			throws ContextException
	{
		// The copy starts from the source's childInfo, with name set to newName and firstname set
		// to newDescription. The child type is derived from that table. Example: copying bob as
		// alice with the description Alice gives childInfo name alice and firstname Alice.
		DataTable childInfo = context.getVariable("childInfo", caller);
		childInfo.rec().setValue("name", newName);
		childInfo.rec().setValue("firstname", newDescription);

		return createChild(caller, newName, false, getChildTypeByChildInfo(childInfo), childInfo, true);
	}

	public DataTable callFlist(FunctionDefinition def, CallerController caller, RequestController request,
			DataTable parameters) throws ContextException
	{
		// Builds a table in the function's output format and adds the first childInfo record of
		// each child that getChildren returns for caller, in that order.
		DataTable res = new SimpleDataTable(def.getOutputFormat());

		for (Context userCon : getChildren(caller))
		{
			res.addRecord(userCon.getVariable("childInfo", caller).rec());
		}

		return res;
	}

	@Override
	public DataTable callFcreate(FunctionDefinition def, CallerController caller, RequestController request,
			DataTable parameters) throws ContextException
	{
		// The inherited create runs first, so the child exists before its status is stamped; the
		// account name is then recovered by converting parameters to a User bean.
		super.callFcreate(def, caller, request, parameters);

		User user = DataTableConversion.beanFromTable(parameters, User.class, UserUtils.FORMAT, true);

		Context userContext = getChild(user.getName(), getContextManager().getCallerController());

		// One Date is used for both fields, so a new account's creationTime and updateTime are
		// equal. Status is read and written with the context manager's caller controller, not
		// caller, and the method returns null.
		Date time = new Date();

		DataTable tab = userContext.getVariableClone("status", getContextManager().getCallerController());
		tab.rec().setValue("creationTime", time);
		tab.rec().setValue("updateTime", time);

		userContext.setVariable("status", getContextManager().getCallerController(), tab);

		return null;
	}

	@Override
	public DataTable callFdelete(FunctionDefinition def, CallerController caller, RequestController request,
			DataTable parameters) throws ContextException
	{
		String username = parameters.rec().getString("name");

		// These guards run before any logout or deletion: a caller cannot delete its own account,
		// and the account named admin is always refused.
		if (username.equals(caller.getUsername()))
		{
			throw new ContextException(Lsres.get().getString("userCantDeleteOwnAccount"));
		}

		if (username.equals("admin"))
		{
			throw new ContextException(Lsres.get().getString("userCantDeleteDefaultAdmin"));
		}

		// Every logged-in controller whose effective username matches is logged out before the
		// account is removed.
		for (CallerController cc : AbstractCallerController.getControllers())
		{
			if (cc.isLoggedIn() && username.equals(cc.getEffectiveUsername()))
			{
				Log.USERS.debug("Logging out " + cc.toString() + ": user account deleted");
				cc.logout();
			}
		}

		DataTable res = super.callFdelete(def, caller, request, parameters);

		// The administration event includes the deleted username; the second event, fired on this
		// context, carries only the message text.
		EventHelper.fireInfoEvent("administration", EventLevel.INFO, Lsres.get().getString("userUserDeleted") + ": " + username);

		EventHelper.fireInfoEvent(this, EventLevel.INFO, Lsres.get().getString("userUserDeleted"));

		return res;
	}
}
