/*
 * Models one server user account as a context node: it declares the account's variables (status,
 * profile, settings, photo, permissions), builds the per-user child contexts, and starts and stops
 * plugins for that user. setupMyself turns the stored permissions table into a non-interactive
 * caller controller that actions run on this user's behalf use; the callerController field is set
 * only there. Profile reads and writes pass through getVchildInfo and setVchildInfo, which mask
 * and restore the password and validate the profile before storing it. setVpermissions validates a
 * new permission table, stores it and logs every live session of the same user in again with the
 * new set.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.alert.AlertsContext;
import com.renretec.linkserver.autorun.AutorunActionsContext;
import com.renretec.linkserver.cdata.CommonDataContext;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.NonInteractiveCallerController;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.dashboard.DashboardsContext;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.favourite.FavouritesContext;
import com.renretec.linkserver.filter.EventFiltersContext;
import com.renretec.linkserver.group.GroupStatus;
import com.renretec.linkserver.group.GroupStatusEntry;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.PluginsUserConfigContext;
import com.renretec.linkserver.query.QueriesContext;
import com.renretec.linkserver.report.ReportsContext;
import com.renretec.linkserver.scheduler.JobsContext;
import com.renretec.linkserver.script.ScriptsContext;
import com.renretec.linkserver.tracker.TrackersContext;
import com.renretec.linkserver.widget.WidgetsContext;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class UserContext extends EditableChildContext
{
  /**
   * Sent in place of the password to callers without admin rights; setVchildInfo treats it, like
   * an empty string, as "keep the stored password".
   */
  private static final String HIDDEN_PASSWORD = "*******";
  
  public static final String V_SETTINGS = "settings";
  
  public static final String V_PHOTO = "photo";
  
  public static final String V_PERMISSIONS = "permissions";
  
  public static final String V_STATUS = "status";
  
  public static final String VF_SETTINGS_ENABLED = "enabled";
  
  public static final String VF_SETTINGS_ACTIVATION_TIME = "activationTime";
  
  public static final String VF_SETTINGS_EXPIRATION_TIME = "expirationTime";
  
  public static final String VF_PERMISSIONS_TYPE = "type";
  
  public static final String VF_PERMISSIONS_MASK = "mask";

  public static final String VF_STATUS_UPDATETIME = "updatetime";
  
  public static final String VF_STATUS_CREATIONTIME = "creationtime";
  
  public static final String VF_STATUS_LOGINTIME = "logintime";
  
  private static final TableFormat VFT_SETTINGS = new TableFormat(1, 1);
  
  private static final TableFormat VFT_PHOTO = new TableFormat(1, 1, "<photo><A><D=" + Lsres.get().getString("userUserPhoto") + ">"
                                                                     + "<V=<L=200000>><E=image>");
  
  private static final TableFormat VFT_STATUS = new TableFormat(1, 1);
  
  public static final TableFormat VFT_PERMISSIONS = new TableFormat(true);
  
  /**
   * Caller identity for actions run on this user's behalf, built in setupMyself from the stored
   * permission table and null before that.
   */
  private CallerController<ServerCallerData> callerController;
  
  static
  {
    VFT_SETTINGS.addField("<" + VF_SETTINGS_ENABLED + ">" + "<B><A=1>" + "<D=" + Lsres.get().getString("userAccountEnabled") + ">");
    VFT_SETTINGS.addField("<" + VF_SETTINGS_ACTIVATION_TIME + ">" + "<D>" + "<F=N>" + "<D=" + Lsres.get().getString("userActivationTime") + ">");
    VFT_SETTINGS.addField("<" + VF_SETTINGS_EXPIRATION_TIME + ">" + "<D>" + "<F=N>" + "<D=" + Lsres.get().getString("userExpirationTime") + ">");
    
    VFT_STATUS.addField("<" + VF_STATUS_CREATIONTIME + ">" + "<D>" + "<D=" + Lsres.get().getString("userAccountCreationTime") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_UPDATETIME + ">" + "<D>" + "<D=" + Lsres.get().getString("userLastAccountUpdateTime") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_LOGINTIME + ">" + "<D>" + "<F=N>" + "<D=" + Lsres.get().getString("userLastLoginTime") + ">");
    
    // Mask is added first and type second, so a record built positionally is {mask, type};
    // UserManager.addPermissions relies on this order.
    VFT_PERMISSIONS.addField(FieldFormat.create("<" + VF_PERMISSIONS_MASK + ">" + "<S>" + "<D=" + Cres.get().getString("conContextMask") + ">" + "<E="
                                                + "contextmask" + ">"));
    
    FieldFormat ff = FieldFormat.create("<" + VF_PERMISSIONS_TYPE + ">" + "<S>" + "<D=" + Lsres.get().getString("userPermissions") + ">");
    // The type column offers only the permission names that the server's permission checker
    // reports.
    ff.setSelectionValues(LinkServer.getPermissionChecker().getPermissions());
    
    VFT_PERMISSIONS.addField(ff);
  }
  
  public UserContext(String username) throws ContextException
  {
    super(username, false);
  }
  
  @Override
  public void setupPermissions()
  {
    super.setupPermissions();
    
    // Called after the parent's setup, so observer permissions replace whatever the parent
    // assigned to the context itself.
    setPermissions(ServerPermissionChecker.getObserverPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    VariableDefinition vd;
    
    // Declared before the parent's setupMyself runs, so it is in place before any definitions the
    // parent adds.
    vd = new VariableDefinition(V_STATUS, VFT_STATUS, true, false, Lsres.get().getString("userUserStatus"), "status");
    vd.setIconId("cm_status");
    addVariableDefinition(vd);
    
    super.setupMyself();
    
    // Profile variable bound to the User bean through UserUtils.FORMAT; it is registered under the
    // name "childInfo", which getUser and getPersistentDescription read, and writing it needs
    // admin permissions.
    vd = addChildInfoVariable(UserUtils.FORMAT, false, User.class);
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    vd.setIconId("var_properties");
    
    // The fourth constructor argument is false only for the account named admin; the permissions
    // variable below follows the same rule.
    vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, !"admin".equals(getName()), Lsres.get().getString("userAccountSettings"),
        "default");
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_PHOTO, VFT_PHOTO, true, true, Lsres.get().getString("userUserPhoto"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_PERMISSIONS, VFT_PERMISSIONS, true, !"admin".equals(getName()), Lsres.get().getString("userPermissions"),
        "default");
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    vd.setIconId("cm_permissions");
    addVariableDefinition(vd);
    
    // Must come after the permissions definition, since it reads that variable with the system
    // caller; an empty table yields full admin rights, as buildPermissionsFromTable shows.
    Permissions perms = buildPermissionsFromTable(getVariable(V_PERMISSIONS, getContextManager().getCallerController()));
    
    // The controller gets its own action manager, whose directory resolves actions through the
    // global context manager under this user's permissions.
    callerController = new NonInteractiveCallerController(getName(), perms);
    ActionManager actionManager = new ActionManager(new ServerActionDirectory(callerController, LinkServer.getContextManager()));
    ((ServerCallerData)callerController.getCallerData()).setActionManager(actionManager);
    
    addConfigureAction(true, Lsres.get().getString("userEditUserProps"), Lsres.get().getString("userUserProps"));
    CallFunctionAction deleteOp = addDeleteAction(Lsres.get().getString("userDeleteAccount"), ServerPermissionChecker.getAdminPermissions());
    deleteOp.setConfirmationMessage(Lsres.get().getString("userSureToRemoveUser"));
    deleteOp.setErrorMessageHeader(Lsres.get().getString("userErrDeletingAccount"));
    addReplicateAction(false, getType());
    
    setIconId("st_user");
    
    addHelpAction("ls_conref_user");
    setDynamic(true);
  }
  
  @Override
  protected String getPersistentDescription()
  {
    // Returns null when the profile variable is not defined yet or when the user's string form is
    // empty, so a blank description becomes null rather than "".
    if (getVariableDefinition("childInfo") != null)
    {
      String str = getUser().toString();
      return str.length() > 0  ? str : null;
    } else
    {
      return null;
    }
  }
  
  @Override
  public void setupChildren() throws ContextException
  {
    super.setupChildren();
    
    // The plugin configuration context is added before plugins start, and a failure in any plugin
    // aborts the rest of the child setup.
    addChild(new PluginsUserConfigContext());
    startPlugins();
    
    // Devices are added before device groups because the groups context is built on top of this
    // DevicesContext.
    DevicesContext devicesContext = new DevicesContext(this);
    addChild(devicesContext);
    
    addDeviceGroups(devicesContext);
    
    addChild(new EventFiltersContext());
    addChild(new AlertsContext(this));
    addChild(new TrackersContext(this));
    addChild(new ReportsContext(this));
    addChild(new CommonDataContext(this, Lsres.get().getString("cdataUserCommonData")));
    addChild(new JobsContext(this));
    addChild(new QueriesContext());
    addChild(new WidgetsContext(this));
    addChild(new DashboardsContext(this));
    addChild(new AutorunActionsContext());
    addChild(new FavouritesContext());
    addChild(new ScriptsContext(this));
    
    // Each name must match one of the children added above; all are registered with the flag
    // false.
    addVisibleChild("devices", false);
    addVisibleChild("devgroups", false);
    addVisibleChild("filters", false);
    addVisibleChild("alerts", false);
    addVisibleChild("reports", false);
    addVisibleChild("trackers", false);
    addVisibleChild("plugins", false);
    addVisibleChild("common", false);
    addVisibleChild("jobs", false);
    addVisibleChild("queries", false);
    addVisibleChild("widgets", false);
    addVisibleChild("dashboards", false);
    addVisibleChild("autorun", false);
    addVisibleChild("favourites", false);
    addVisibleChild("scripts", false);
  }
  
  private void addDeviceGroups(DevicesContext devicesContext) throws ContextException
  {
    GroupsContext gc = new GroupsContext(this, "devgroups", Lsres.get().getString("grpDevGroups"), devicesContext, ContextUtils.getTypeForClass(DeviceContext.class));
    
    // Group status codes produced by the expression below and mapped to status entries further
    // down.
    final int error = 1, offline = 2, normal = 3;
    
    String isNotSuspended = "{status} % 10 != 2";
    String isOffline = "{status} % 10 == 0";
    String isError = "{status} % 10 != 2 && ({status} - {status} % 10) == 40";
    String offlineOrNormal = "({status} % 10 == 0 ? " + offline + " : " + normal + ")";
    // Traced: status 41 gives 41 % 10 = 1 and 41 - 1 = 40, so error (1); status 30 fails the error
    // test and has remainder 0, so offline (2); status 42 fails the error test because its
    // remainder is 2 and is not a multiple of ten, so normal (3).
    String statusExpression = "(" + isError + " ? " + error + " : " + offlineOrNormal + ")";
    
    GroupStatus gs = new GroupStatus("contextStatus", statusExpression);
    gs.addStatus(new GroupStatusEntry(String.valueOf(error), 103, Cres.get().getString("error")));
    gs.addStatus(new GroupStatusEntry(String.valueOf(offline), 102, Cres.get().getString("offline")));
    gs.addStatus(new GroupStatusEntry(String.valueOf(normal), 101, Cres.get().getString("normal")));
    
    gc.setDefaultStatus(gs);
    
    addChild(gc);
    gc.setExpanded(true);
  }
  
  private void startPlugins() throws ContextException
  {
    // Plugins are initialised in the order the director returns them; the first PluginException
    // ends the loop with earlier plugins already initialised.
    List<AggreGatePlugin> plugins = LinkServer.getPluginDirector().getPlugins(AggreGatePlugin.class);
    
    for (AggreGatePlugin plugin : plugins)
    {
      try
      {
        plugin.userInit(this);
      } catch (PluginException ex)
      {
        throw new ContextException("Error initializing plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
      }
    }
  }
  
  @Override
  public void stop()
  {
    // Plugins are deinitialised before the parent stops this context.
    stopPlugins();
    super.stop();
  }
  
  private void stopPlugins()
  {
    List<AggreGatePlugin> plugins = LinkServer.getPluginDirector().getPlugins(AggreGatePlugin.class);
    
    for (AggreGatePlugin plugin : plugins)
    {
      try
      {
        plugin.userDeinit(this);
      } catch (PluginException ex)
      {
        // Failures are only logged, so the remaining plugins are still deinitialised and stop
        // carries on to the parent.
        Logger.getLogger("ag.plugins").error("Error deinitializing plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * Admin callers and the context manager's own system controller see the real password; anyone
   * else gets the placeholder, and saving that table back unchanged keeps the stored password.
   */
  public DataTable getVchildInfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = executeDefaultGetter(def.getName(), caller);
    boolean haveAdminPerms = LinkServer.getPermissionChecker().have(caller.getPerms(), ServerPermissionChecker.getAdminPermissions(), this);
    boolean isSystemController = caller == getContextManager().getCallerController();
    
    if (!haveAdminPerms && !isSystemController)
    {
      res.rec().setValue("password", HIDDEN_PASSWORD, false);
    }
    
    return res;
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // Read from the incoming table so the placeholder can be replaced in the table itself, which
    // both the bean conversion and the parent setter then see.
    String newPassword = value.rec().getString("password");
    
    // An empty or placeholder password keeps the stored one. The check below runs on the kept
    // value in that case.
    if (HIDDEN_PASSWORD.equals(newPassword) || "".equals(newPassword))
    {
      newPassword = getUser().getPassword();
      value.rec().setValue("password", newPassword);
    }
    
    // A non-null result is the error text from UserUtils; the exception stops the method before
    // anything is stored.
    String err = UserUtils.checkPassword(newPassword);
    
    if (err != null)
    {
      throw new ContextException(err);
    }
    
    User user = (User)DataTableConversion.beanFromTable(value, User.class, UserUtils.FORMAT, false);

    try
    {
      // Built only to validate the pattern: SimpleDateFormat throws IllegalArgumentException on a
      // bad pattern and NullPointerException on null, and both are reported against the date
      // pattern setting.
      new SimpleDateFormat(user.getDatepattern());
    }
    catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("userDatePattern") + ": " + ex.getMessage(), ex);
    }
    
    try
    {
      // Same validation for the time pattern, with its own message prefix.
      new SimpleDateFormat(user.getTimepattern());
    }
    catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("userTimePattern") + ": " + ex.getMessage(), ex);
    }
    
    // Stored only after every check passes; the status update time is then stamped using the
    // system caller.
    super.setVchildInfo(def, caller, request, value);
    
    setVariableField(V_STATUS, VF_STATUS_UPDATETIME, new Date(), getContextManager().getCallerController());
  }
  
  public void setVpermissions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    User user = getUser();
    
    // The admin account's permissions may be changed only by the system controller, and no caller
    // may change the account whose name matches their own username.
    if (user.getName().equals("admin") && caller != getContextManager().getCallerController())
    {
      throw new ContextException(Lsres.get().getString("userCantChangeDefaultAdminPerms"));
    }
    
    if (user.getName().equals(caller.getUsername()))
    {
      throw new ContextException(Lsres.get().getString("userCantChangeOwnPerms"));
    }
    
    // The last record must have mask "*" as a catch-all entry, and an empty table is rejected;
    // masks in the order ["x", "*"] pass, while ["*", "x"] fail.
    if (value.getRecordCount() == 0 || !value.getRecord(value.getRecordCount() - 1).getString(VF_PERMISSIONS_MASK).equals("*"))
    {
      throw new ContextException(Lsres.get().getString("userPermsInvalidLastRecord"));
    }
    
    Permissions perms = new Permissions();
    
    // Every row is checked for a known permission type and a valid context mask before anything is
    // stored; the first bad row aborts with its value appended to the message.
    for (DataRecord rec : value)
    {
      String type = rec.getString(VF_PERMISSIONS_TYPE);
      
      if (!getPermissionChecker().isValid(type))
      {
        throw new ContextException(Lsres.get().getString("userInvalidPerms") + type);
      }
      
      String mask = rec.getString(VF_PERMISSIONS_MASK);
      
      if (!ContextUtils.isValidContextMask(mask))
      {
        throw new ContextException(Lsres.get().getString("userInvalidPerms") + mask);
      }
      
      Permission perm = new Permission(mask, type);
      perms.add(perm);
    }
    
    // Callers with permission checking enabled may grant only permissions the checker lets them
    // activate; a non-null result is the refusal message.
    if (caller.isPermissionCheckingEnabled())
    {
      String canActivateResult = getPermissionChecker().canActivate(caller.getPerms(), perms);
      
      if (canActivateResult != null)
      {
        throw new ContextException(canActivateResult);
      }
    }
    
    executeDefaultSetter(V_PERMISSIONS, caller, value);
    
    // The event reports the controller's current permissions next to the new set; callerController
    // is not rebuilt in this method.
    EventHelper.fireInfoEvent("administration", 2, MessageFormat.format(Lsres.get().getString("userPermsChanged"), toString(), callerController.getPerms(), perms));
    
    // Each logged-in session of this user is logged in again, so the new permissions take effect
    // without a fresh login.
    for (CallerController cc : AbstractCallerController.getControllers())
    {
      if (cc.isLoggedIn() && getName().equals(cc.getUsername()))
      {
        Logger.getLogger("ag.users").debug("Updating runtime permissions of " + cc.toString() + " to " + perms);
        cc.login(getName(), perms);
      }
    }
  }
  
  private Permissions buildPermissionsFromTable(DataTable table) throws ContextException
  {
    Permissions perms = new Permissions();
    
    for (DataRecord rec : table)
      perms.add(new Permission(rec.getString(VF_PERMISSIONS_MASK), rec.getString(VF_PERMISSIONS_TYPE)));
    
    // A table with no rows falls back to a single "*" admin permission, so a user with no
    // permission rows gets admin rights.
    if (perms.list().size() == 0)
    {
      perms.add(new Permission("*", "admin"));
    }
    
    return perms;
  }
  
  public User getUser()
  {
    // Read with the system caller, so the result does not depend on the permissions of whoever
    // asks.
    return (User)getVariableObject("childInfo", getContextManager().getCallerController());
  }
  
  public CallerController<ServerCallerData> getCallerController()
  {
    return callerController;
  }
  
  public Permissions getUserPermissions()
  {
    return callerController.getPerms();
  }
}
