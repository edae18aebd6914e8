/*
 * Manages the "users" container context, whose children are UserContext accounts described by
 * UserUtils.FORMAT. Setup registers a list function, login and logout events, and admin-restricted
 * create and guide actions. setupChildren guarantees an "admin" account exists by creating it
 * through the root's "register" function and granting it "admin" on "*". callFlist returns each
 * child's childInfo record. callFdelete refuses to delete the caller's own account or "admin",
 * logs out that user's active sessions, and then deletes through the base class.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ShowGuideAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.event.EventHelper;

import org.apache.log4j.Logger;

public class UsersContext extends EditableChildrenContext {
  private static final String A_GUIDE = "guide";

  public static final String F_LIST = "list";

  public static final String E_LOGOUT = "logout";
  public static final String E_LOGIN = "login";

  /**
   * Login event data: the username, type and address fields, plus the permissions shown in a
   * textarea editor.
   */
  private static final TableFormat EF_LOGIN = new TableFormat(1, 1);
  static {
    EF_LOGIN.addField("<username><S><D=" + Cres.get().getString("username") + ">");
    EF_LOGIN.addField("<type><S><F=N><D=" + Cres.get().getString("type") + ">");
    EF_LOGIN.addField("<address><S><F=N><D=" + Cres.get().getString("address") + ">");
    EF_LOGIN.addField("<permissions><S><D=" + Lsres.get().getString("userPermissions") + "><E=" + "textarea" + ">");
  }
  
  /**
   * The logout event carries only the username.
   */
  private static final TableFormat EF_LOGOUT = new TableFormat(1, 1, "<username><S><D=" + Cres.get().getString("username") + ">");
  
  public UsersContext() {
    // The base class receives UserContext as the child class and UserUtils.FORMAT as the shared
    // account format.
    super("users", Cres.get().getString("user"), UserContext.class, UserUtils.FORMAT);
    setIndex(300);
    setChildrenConcurrencyEnabled(false);
  }
  
  @Override
  public void setupPermissions() {
    super.setupPermissions();
    // This runs after super.setupPermissions(), so admin permissions replace whatever the base
    // class set.
    setPermissions(ServerPermissionChecker.getAdminPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();
    
    setDescription(Cres.get().getString("users"));
    
    // Record limits are set on the clone, not on the shared FORMAT, so the list output can hold
    // from 1 to Integer.MAX_VALUE records.
    TableFormat rf = UserUtils.FORMAT.clone();
    rf.setMinRecords(1);
    rf.setMaxRecords(Integer.MAX_VALUE);

    addFunctionDefinition(new FunctionDefinition(F_LIST, TableFormat.EMPTY_FORMAT, rf,
        Lsres.get().getString("userListUsers"), "default"));
    
    EventDefinition ed = new EventDefinition(E_LOGIN, EF_LOGIN, Lsres.get().getString("userLoginEventDesc"), "default");
    ed.setLevel(2);
    ed.setIconId("evt_login");
    addEventDefinition(ed);    

    ed = new EventDefinition(E_LOGOUT, EF_LOGOUT, Lsres.get().getString("userLogoutEventDesc"), "default");
    ed.setLevel(2);
    ed.setIconId("evt_logout");
    addEventDefinition(ed);
    
    // Actions

    CallFunctionAction addOp = new CallFunctionAction("create", Lsres.get().getString("userNewUserAccount"), getRoot(), "register");
    addOp.setIcon("cm_create");
    addOp.setErrorMessageHeader(Lsres.get().getString("userErrRegisteringUser"));
    addOp.setShowParamsDialog(true);
    addOp.setParamsDialogHeader(Lsres.get().getString("userNewAccountProps"));
    addOp.setDefault(true);
    addOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addOp.setHelpId("ls_conref_users_a_new_account");
    addActionDefinition(addOp);
    
    // The summary action calls F_LIST on this context and shows the result in a dockable frame.
    CallFunctionAction op = new CallFunctionAction("list", Lsres.get().getString("userViewUsersSummary"), this, F_LIST);
    op.setResultDialogHeader(Lsres.get().getString("userUsersSummary"));
    op.setShowResult(true);
    op.setShowResultInDockableFrame(true);
    op.setHelpId("ls_conref_users_a_summary");
    addActionDefinition(op);    

    ShowGuideAction guide = new ShowGuideAction(A_GUIDE, Lsres.get().getString("userTutorialNewUserAccount"), this, "2_newuser");
    guide.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addActionDefinition(guide);

    setIconId("st_users");
    addHelpAction("ls_conref_users");
  }

  @Override
  public void setupChildren() throws ContextException {
    super.setupChildren();
    
    // This check runs on every setupChildren call but creates the account only when "admin" is
    // missing, so an existing admin's data is never overwritten.
    if (getChild("admin", getContextManager().getCallerController()) == null) {
      Logger.getLogger("ag.users").info("Creating admin account");
      
      // Create default admin account and fill it with data for very first login
      
      getRoot().callFunction("register", getContextManager().getCallerController(), new Object[] { "admin", "admin", "admin" });

      Context adminCon = getChild("admin", getContextManager().getCallerController());
      
      // childInfo is changed by read-modify-write: read the table, set fields on its single
      // record, then write it back with setVariable.
      DataTable settings = adminCon.getVariable("childInfo", getContextManager().getCallerController());
      settings.rec().setValue("firstname", Lsres.get().getString("userDefaultAdminFirstName"));
      settings.rec().setValue("comments", Lsres.get().getString("userDefaultAdminComment"));
      
      adminCon.setVariable("childInfo", getContextManager().getCallerController(), settings);

      // Setting up permissions for admin user
      
      DataTable perms = new DataTable(UserContext.VFT_PERMISSIONS);
      perms.addRecord().addString("*").addString("admin");
      adminCon.setVariable("permissions", getContextManager().getCallerController(), perms);
    }
    
    // Enabled only after the admin account is guaranteed to exist.
    setVisibleChildrenAutoManagement(true);
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException {
    // Every child is a UserContext; readOnly and type are ignored.
    return new UserContext(cname);
  }

  @Override
  protected EditableChildContext makeCopy(Context context, String newName, String newDescription, CallerController caller) throws ContextException {
    // The copy reuses the source's childInfo with name set to newName and firstname set to
    // newDescription. For example, copying "bob" as "alice" with description "Alice" yields a
    // child named "alice" whose first name is "Alice".
    DataTable childInfo = context.getVariable("childInfo", caller);
    childInfo.rec().setValue("name", newName);
    childInfo.rec().setValue("firstname", newDescription);    
    return createChild(caller, newName, false, getChildTypeByChildInfo(childInfo), childInfo, true);
  }

  /**
   * Adds one output record per child visible to the caller, taken from that child's childInfo.
   */
  public DataTable callFlist(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    DataTable res = new DataTable(def.getOutputFormat());
    
    for (Context userCon : getChildren(caller)) {
      res.addRecord(userCon.getVariable("childInfo", caller).rec());
    }
    
    return res;
  }
  
  @Override
  public DataTable callFdelete(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    String username = parameters.rec().getString("name");
    
    // Both refusals happen before any logout or deletion, so a rejected request changes nothing.
    if (username.equals(caller.getUsername())) {
      throw new ContextException(Lsres.get().getString("userCantDeleteOwnAccount"));
    }
    
    if (username.equals("admin")) {
      throw new ContextException(Lsres.get().getString("userCantDeleteDefaultAdmin"));
    }
    
    // Every logged-in controller for the deleted username is logged out before the account is
    // removed.
    for (CallerController cc : AbstractCallerController.getControllers()) {
      if (cc.isLoggedIn() && username.equals(cc.getUsername())) {
        Logger.getLogger("ag.users").debug("Logging out " + cc.toString() + ": user account deleted");
        cc.logout();
      }
    }

    // Both info events fire only if the base deletion returns normally. The "administration" event
    // includes the username; the event on this context does not.
    DataTable res = super.callFdelete(def, caller, request, parameters);
    EventHelper.fireInfoEvent("administration", 2, Lsres.get().getString("userUserDeleted") + ": " + username);
    EventHelper.fireInfoEvent(this, 2, Lsres.get().getString("userUserDeleted"));
    return res;
  }
  
}
