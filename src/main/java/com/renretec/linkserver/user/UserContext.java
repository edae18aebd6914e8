/*
 * Defines the server-side context for one user account. It declares the account's variables
 * (status, properties, settings, resources, permissions, photo, UI), builds per-user child
 * containers, and keeps runtime caller controllers in line with stored permissions. setupMyself
 * builds a non-interactive caller controller from the effective permissions table. setupChildren
 * registers resource container builders that add or remove the plugins, devices and device-groups
 * children. Writes to resources build or dismantle containers by pattern, writes to permissions
 * and settings validate, store and then re-login every logged-in controller acting as this user,
 * and password writes are checked and replaced by a hash before the generic setter stores them.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.UserContextConstants;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.action.ServerActionManager;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.NonInteractiveCallerController;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.group.GroupStatus;
import com.renretec.linkserver.group.GroupStatusEntry;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.PluginsUserConfigContext;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.security.PermissionsContext;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

/**
 * Serves as its own PermissionsContext: the permissions table comes from its permissions variable,
 * and the user permissions come from the controller built in setupMyself.
 */
public class UserContext extends EditableChildContext implements UserContextConstants, PermissionsContext
{
  /**
   * Placeholder returned instead of the password to callers without admin rights, so a table that
   * is read and written back unchanged does not overwrite the stored value.
   */
  private static final String HIDDEN_PASSWORD = "*******";

  public static final TableFormat VFT_SETTINGS;
  public static final TableFormat VFT_RESOURCES;
  public static final TableFormat VFT_PHOTO;
  public static final TableFormat VFT_STATUS;
  public static final TableFormat VFT_PERMISSIONS;
  public static final TableFormat VFT_UI;

  static
  {
    // Settings format: the activation fields come first, then the permission inheritance fields
    // that the bindings below switch on and off.
    VFT_SETTINGS = new TableFormat(1, 1);
    VFT_SETTINGS.addField("<enabled><B><A=1><D=" + Lsres.get().getString("userAccountEnabled") + "><H=" + Lsres.get().getString("userHelpAccountEnabled") + "><G=" + Cres.get().getString("activation") + ">");
    VFT_SETTINGS.addField("<activationTime><D><F=N><D=" + Lsres.get().getString("userActivationTime") + "><H=" + Lsres.get().getString("userHelpActivationTime") + "><G=" + Cres.get().getString("activation") + ">");
    VFT_SETTINGS.addField("<expirationTime><D><F=N><D=" + Lsres.get().getString("userExpirationTime") + "><H=" + Lsres.get().getString("userHelpExpirationTime") + "><G=" + Cres.get().getString("activation") + ">");

    VFT_SETTINGS.addField("<inheritPermissions><B><A=0><D=" + Lsres.get().getString("userInheritPermissions") + "><H=" + Lsres.get().getString("userHelpInheritPermissions") + "><G=" + Cres.get().getString("permissions") + ">");

    FieldFormat ff = FieldFormat.create("<inheritPermissionsUser><S><D=" + Lsres.get().getString("userInheritPermissionsUser") + "><H=" + Lsres.get().getString("userHelpInheritPermissionsUser") + "><G=" + Cres.get().getString("permissions") + "><E=" + "context" + ">");
    // The inherit-from field's editor accepts paths that match either every user context or any
    // entry under the users groups context.
    String[] masks = new String[] { ContextUtils.userContextPath("*"), ContextUtils.createName(ContextUtils.groupsContextName("users"), "*", "*") };
    ff.setEditorOptions(StringFieldFormat.encodeMaskEditorOptions("user", Arrays.asList(masks)));
    VFT_SETTINGS.addField(ff);

    // The inherit-from field is enabled only while inheritPermissions is true. The permissions
    // variable is editable only when it is writable on this context and inheritance is off, so
    // inherited permissions cannot be edited here.
    String ref = "inheritPermissionsUser#enabled";
    String exp = "{inheritPermissions}";
    VFT_SETTINGS.addBinding(ref, exp);

    ref = "permissions$#enabled";
    exp = "variableWritable({.:}, \"permissions\") && !{inheritPermissions}";
    VFT_SETTINGS.addBinding(ref, exp);

    // Resource rows are produced by getVresources from the server default permissions. Pattern and
    // description are read-only and the table cannot be resized, so only the available flag is
    // edited.
    VFT_RESOURCES = new TableFormat();
    VFT_RESOURCES.addField("<pattern><S><F=RH>");
    VFT_RESOURCES.addField("<description><S><F=R><D=" + Cres.get().getString("description") + ">");
    VFT_RESOURCES.addField("<available><B><A=1><D=" + Cres.get().getString("available") + ">");
    VFT_RESOURCES.setUnresizable(true);

    VFT_PHOTO = new TableFormat(1, 1, "<photo><A><D=" + Lsres.get().getString("userUserPhoto") + "><V=<L=200000>><E=" + "image" + ">");

    VFT_STATUS = new TableFormat(1, 1);
    VFT_STATUS.addField("<creationTime><D><H=" + Lsres.get().getString("userHelpAccountCreationTime") + "><D=" + Lsres.get().getString("userAccountCreationTime") + ">");
    VFT_STATUS.addField("<updateTime><D><H=" + Lsres.get().getString("userHelpLastAccountUpdateTime") + "><D=" + Lsres.get().getString("userLastAccountUpdateTime") + ">");
    VFT_STATUS.addField("<loginTime><D><F=N><H=" + Lsres.get().getString("userHelpLastLoginTime") + "><D=" + Lsres.get().getString("userLastLoginTime") + ">");

    // The type choices come from the server permission checker, which is queried here at class
    // loading, so it must already be set up when this class loads.
    VFT_PERMISSIONS = new TableFormat(true);
    VFT_PERMISSIONS.addField(FieldFormat.create("mask", 'S', Cres.get().getString("conContextMask")).setHelp(Lsres.get().getString("userHelpPermContextMask")).setEditor("contextmask"));
    VFT_PERMISSIONS.addField(FieldFormat.create("entityType", 'I', Lsres.get().getString("userEntityType")).setSelectionValues(Permission.getUserEntitiesSelectionValues()).setHelp(Lsres.get().getString("userHelpPermEntityType")));
    VFT_PERMISSIONS.addField(FieldFormat.create("entity", 'S', Lsres.get().getString("userEntity")).setDefault("").setExtendableSelectionValues(true).setHelp(Lsres.get().getString("userHelpPermEntity")));
    VFT_PERMISSIONS.addField(FieldFormat.create("type", 'S', Lsres.get().getString("userPermissions")).setHelp(Lsres.get().getString("userHelpPermPermissions")).setSelectionValues(Server.getPermissionChecker().getPermissionLevels()));

    // Entity choices are computed from the chosen entity type and mask, and the entity value is
    // forced to an empty string whenever entityType is 0.
    String bindingRef = "entity#choices";
    String bindingExp = "{utilities:entitiesByMask({entityType},{mask})}";
    VFT_PERMISSIONS.addBinding(bindingRef, bindingExp);

    bindingRef = "entity";
    bindingExp = "{entityType}!=0?{entity}:\"\"";
    VFT_PERMISSIONS.addBinding(bindingRef, bindingExp);

    VFT_UI = new TableFormat(1, 1);
    VFT_UI.addField("<simpleMode><B><D=" + Lsres.get().getString("userSimpleMode") + "><H=" + Lsres.get().getString("userHelpSimpleMode") + ">");
    VFT_UI.addField("<tooltipDelay><L><A=1000><D=" + Lsres.get().getString("userTooltipDelay") + "><H=" + Lsres.get().getString("userHelpTooltipDelay") + "><E=" + "period" + ">");

    // Registers, once at class loading, a mask that covers every user context under this class's
    // type.
    String type = ContextUtils.getTypeForClass(UserContext.class);
    Server.getMaskRepository().registerMask(type, ContextUtils.userContextPath("*"), Lsres.get().getString("conMaskAllResources"));
  }

  /**
   * Controller for actions run on behalf of this user. It is created in setupMyself, so
   * getCallerController, getUserPermissions and the event in setVpermissions need setupMyself to
   * have run first.
   */
  private CallerController<ServerCallerData> callerController;
  /**
   * Builders in registration order; getContainerBuilder returns the first one whose pattern
   * matches exactly.
   */
  private final List<ResourceContainerBuilder> builders = new LinkedList<ResourceContainerBuilder>();

  public UserContext(String username) throws ContextException
  {
    super(username, false);
  }

  @Override
  public void setupPermissions()
  {
    // Observer permissions replace whatever the parent setup assigned.
    super.setupPermissions();
    setPermissions(ServerPermissionChecker.getObserverPermissions());
  }

  @Override
  public void setupMyself() throws ContextException
  {
    // The status variable is defined before the parent setup runs; setVchildInfo later writes its
    // updateTime field.
    VariableDefinition vd = new VariableDefinition("status", VFT_STATUS, true, false, Lsres.get().getString("userUserStatus"), "status");
    vd.setIconId("cm_status");
    vd.setHelpId("ls_users_status");
    vd.setHelp(Lsres.get().getString("userHelpUserStatus"));
    addVariableDefinition(vd);

    super.setupMyself();

    // Properties variable backed by User beans. Only admin permissions can write it, and
    // getVchildInfo masks the password for everyone else.
    vd = addChildInfoVariable(UserUtils.FORMAT, false, User.class);
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    vd.setHelp(Lsres.get().getString("userHelpProperties"));
    vd.setHelpId("ls_users_properties");
    vd.setIconId("var_properties");

    // For the account named admin, the settings and permissions definitions get false as their
    // fourth constructor argument, and the simple mode field is made read-only.
    boolean isAdmin = "admin".equals(getName());

    vd = new VariableDefinition("settings", VFT_SETTINGS, true, !isAdmin, Lsres.get().getString("userAccountSettings"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    vd.setHelp(Lsres.get().getString("userHelpAccountSettings"));
    vd.setHelpId("ls_users_account_settings");
    addVariableDefinition(vd);

    vd = new VariableDefinition("resources", VFT_RESOURCES, true, true, Cres.get().getString("resources"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    vd.setHelp(Lsres.get().getString("userHelpResources"));
    vd.setHelpId("ls_users_resources");
    addVariableDefinition(vd);

    vd = new VariableDefinition("permissions", VFT_PERMISSIONS, true, !isAdmin, Lsres.get().getString("userPermissions"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    vd.setHelp(Lsres.get().getString("userHelpPermissions"));
    vd.setHelpId("ls_users_permissions");
    vd.setIconId("cm_permissions");
    addVariableDefinition(vd);

    vd = new VariableDefinition("photo", VFT_PHOTO, true, true, Lsres.get().getString("userUserPhoto"), "default");
    vd.setHelp(Lsres.get().getString("userHelpUserPhoto"));
    vd.setHelpId("ls_users_photo");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);

    // VFT_UI is static and shared by all users, so the admin variant edits a clone and the shared
    // format stays unchanged.
    TableFormat uif = VFT_UI;
    if (isAdmin)
    {
      uif = VFT_UI.clone();
      uif.getField("simpleMode").setReadonly(true);
    }
    vd = new VariableDefinition("ui", uif, true, true, Lsres.get().getString("userInterface"), "default");
    vd.setHelp(Lsres.get().getString("userHelpInterface"));
    vd.setHelpId("ls_users_ui");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);

    // UserManager picks the permissions context, which may be another user when permissions are
    // inherited. The controller's second name is null when that context is this user and holds the
    // context's name otherwise.
    PermissionsContext permissionsContext = UserManager.getPermissionsContext(getContextManager(), this);
    Permissions perms = UserUtils.buildPermissionsFromTable(permissionsContext.getPermissionsTable());
    callerController = new NonInteractiveCallerController(getName(), Util.equals(permissionsContext.getName(), getName()) ? null : permissionsContext.getName(), perms);
    // The action directory needs the controller, so the action manager is attached to the
    // controller's data only after both exist.
    ActionManager actionManager = new ServerActionManager(new ServerActionDirectory(callerController, getContextManager()));
    callerController.getCallerData().setActionManager(actionManager);

    addConfigureAction(true, Lsres.get().getString("userEditUserProps"), Lsres.get().getString("userUserProps"));
    CallFunctionAction deleteOp = addDeleteAction(Lsres.get().getString("userDeleteAccount"), ServerPermissionChecker.getAdminPermissions());
    deleteOp.setConfirmationMessage(Lsres.get().getString("userSureToRemoveUser"));
    deleteOp.setErrorMessageHeader(Lsres.get().getString("userErrDeletingAccount"));
    addReplicateAction(false, getType());

    setIconId("st_user");
    addHelpAction("ls_users");
    setDynamic(true);
  }

  @Override
  protected String getPersistentDescription()
  {
    // childInfo is defined only once setupMyself has run. Before that, and when the user string is
    // empty, no description is returned.
    if (getVariableDefinition("childInfo") != null)
    {
      String str = getUser().toString();
      return str.length() > 0 ? str : null;
    }
    return null;
  }

  @Override
  public void setupChildren() throws ContextException
  {
    super.setupChildren();

    // Each builder is built at once if it is available, so registration order matters: the device
    // groups builder checks for the devices context, which exists only if the devices builder ran
    // first.
    registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.pluginsUserConfigContextPath("%"))
    {
      @Override
      public void buildImpl(UserContext uc) throws ContextException
      {
        // The config child is added before plugins start. Dismantling reverses this, stopping
        // plugins before removing the child.
        uc.addChild(new PluginsUserConfigContext());
        uc.addVisibleChild("plugins", false);
        uc.startPlugins();
      }

      @Override
      public void dismantleImpl(UserContext uc) throws ContextException
      {
        uc.stopPlugins();
        uc.removeVisibleChild("plugins", false);
        uc.removeChild("plugins");
      }
    });

    registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.devicesContextPath("%"))
    {
      @Override
      public void buildImpl(UserContext uc) throws ContextException
      {
        // The devices context is tied to the enclosing UserContext.this, not to the uc argument.
        uc.addChild(new DevicesContext(UserContext.this));
        uc.addVisibleChild("devices", false);
      }

      @Override
      public void dismantleImpl(UserContext uc) throws ContextException
      {
        uc.removeVisibleChild("devices", false);
        uc.removeChild("devices");
      }
    });

    registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.deviceGroupsContextPath("%"))
    {
      @Override
      public boolean available(UserContext uc)
      {
        // Device groups are offered only when the parent check passes and a devices context for
        // this user name is found with the system caller.
        return super.available(uc) && UserContext.this.get(ContextUtils.devicesContextPath(uc.getName()), getContextManager().getCallerController()) != null;
      }

      @Override
      public void buildImpl(UserContext uc) throws ContextException
      {
        uc.addDeviceGroups((DevicesContext) UserContext.this.get(ContextUtils.devicesContextPath(uc.getUser().getName()), getContextManager().getCallerController()));
        uc.addVisibleChild("devgroups", false);
      }

      @Override
      public void dismantleImpl(UserContext uc) throws ContextException
      {
        uc.removeVisibleChild("devgroups", false);
        uc.removeChild("devgroups");
      }
    });

  }

  /**
   * The builder is kept for later lookups by setVresources even when it is not available now; only
   * an available builder is built at registration.
   */
  public void registerContainerBuilder(ResourceContainerBuilder builder) throws ContextException
  {
    builders.add(builder);

    if (builder.available(this))
    {
      builder.build(this);
    }
  }

  private void addDeviceGroups(DevicesContext devicesContext) throws ContextException
  {
    // Group status codes produced by the expression below. Each one maps to an entry with its own
    // numeric id and label.
    final int error = 1;
    final int offline = 2;
    final int normal = 3;
    GroupsContext devGroups = new GroupsContext(this, "devgroups", Lsres.get().getString("grpDevGroups"), devicesContext, ContextUtils.getTypeForClass(DeviceContext.class));

    String isNotSuspended = "{status} % 10 != 2";
    String isOnlineOrSuspended = "{status} % 10 == 1 || {status} % 10 == 2";
    // The expressions split the status into its last digit and the rest. For 41, 41 % 10 is 1,
    // which is not 2, and 41 - 1 is 40, so 41 counts as an error.
    String isError = "{status} % 10 != 2 && ({status} - {status} % 10) == 40";

    // Maps the device status to one of the group status codes above
    String offlineOrNormal = "(" + isOnlineOrSuspended + " ? " + normal + " : " + offline + ")";
    // Worked values: 43 gives error (1). 32 has last digit 2, so isError is false and
    // isOnlineOrSuspended is true, giving normal (3). 13 has last digit 3 and 13 - 3 = 10, giving
    // offline (2).
    String statusExpression = "(" + isError + " ? " + error + " : " + offlineOrNormal + ")";
    GroupStatus gs = new GroupStatus("contextStatus", statusExpression);
    gs.addStatus(new GroupStatusEntry(String.valueOf(error), 103, Cres.get().getString("error")));
    gs.addStatus(new GroupStatusEntry(String.valueOf(offline), 102, Cres.get().getString("offline")));
    gs.addStatus(new GroupStatusEntry(String.valueOf(normal), 101, Cres.get().getString("normal")));

    devGroups.setDefaultStatus(gs);

    // The group is added under the name "devgroups", which is the name the builder's dismantle
    // step removes.
    addChild(devGroups);
    devGroups.setExpanded(true);
  }

  void startPlugins() throws ContextException
  {
    // With no plugin director there are no plugins to initialize, and the method does nothing.
    ServerPluginDirector pluginDirector = Server.getPluginDirector();

    if (pluginDirector != null)
    {
      List<AggreGatePlugin> plugins = pluginDirector.getPlugins(AggreGatePlugin.class);

      for (AggreGatePlugin plugin : plugins)
      {
        // Any Throwable from one plugin is logged and the loop goes on, so one failing plugin does
        // not keep the others from initializing for this user.
        try
        {
          plugin.userInit(this);
        } catch (Throwable ex)
        {
          Log.PLUGINS.fatal("Error initializing plugin '" + plugin + "' for user '" + getUser() + "'", ex);
        }
      }
    }
  }

  @Override
  public void stop()
  {
    // Plugins are deinitialized for this user before the parent stop runs.
    stopPlugins();
    super.stop();
  }

  void stopPlugins()
  {
    ServerPluginDirector pluginDirector = Server.getPluginDirector();

    if (pluginDirector != null)
    {
      List<AggreGatePlugin> plugins = pluginDirector.getPlugins(AggreGatePlugin.class);

      for (AggreGatePlugin plugin : plugins)
      {
        // Only PluginException is caught and logged per plugin; any other exception from
        // userDeinit ends the loop and propagates.
        try
        {
          plugin.userDeinit(this);
        } catch (PluginException ex)
        {
          Log.PLUGINS.error("Error deinitializing plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
        }
      }
    }
  }

  public DataTable getVchildInfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // The default value is cloned if it is immutable before the password field is overwritten, so
    // the masking affects only the returned copy.
    DataTable res = executeDefaultGetter(def.getName(), caller).cloneIfImmutable();

    // The stored password value is returned only to callers with admin permissions on this
    // context, or to the context manager's own system controller.
    boolean haveAdminPerms = Server.getPermissionChecker().has(caller, ServerPermissionChecker.getAdminPermissions(), this, null);
    boolean isSystemController = caller == getContextManager().getCallerController();

    if (!haveAdminPerms && !isSystemController)
    {
      res.rec().setValue("password", HIDDEN_PASSWORD, false);
    }

    return res;
  }

  public DataTable getVresources(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // Stored rows hold per-user overrides keyed by pattern. The result is rebuilt from the server
    // default permissions so that every applicable pattern appears.
    DataTable table = executeDefaultGetter(def.getName(), caller, true);

    DataTable res = new SimpleDataTable(def.getFormat());

    for (DefaultPermission permission : Server.getSecurityDirector().getDefaultPermissions())
    {
      // Only default permissions whose pattern contains "%" are treated as per-user resources,
      // matching the patterns the builders in setupChildren use.
      if (!permission.getPattern().contains("%")) continue;

      DataRecord cur = table.select("pattern", permission.getPattern());

      DataRecord rec = res.addRecord();
      rec.addString(permission.getPattern());
      rec.addString(permission.getDescription());

      boolean available;

      // Availability is taken in this order: this user's stored row, then the row for the same
      // pattern in the config context's defaultPermissions, then the default permission's own
      // flag.
      if (cur != null)
      {
        available = cur.getBoolean("available");
      }
      else
      {
        Context configContext = get("config", getContextManager().getCallerController());
        DataTable global = configContext != null ? configContext.getVariable("defaultPermissions", getContextManager().getCallerController()) : null;
        DataRecord globalRec = global != null ? global.select("pattern", permission.getPattern()) : null;
        available = globalRec != null ? globalRec.getBoolean("available") : permission.isAvailable();
      }

      rec.addBoolean(available);
    }

    // Rows are returned sorted by description in ascending order.
    res.sort("description", true);

    return res;
  }

  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // oldPassword is the currently stored value, which may already be a hash.
    String username = value.rec().getString("name");
    String newPassword = value.rec().getString("password");
    String oldPassword = getUser().getPassword();

    // An empty or placeholder password keeps the stored one, and the checks below run on it
    if (HIDDEN_PASSWORD.equals(newPassword) || "".equals(newPassword))
    {
      newPassword = oldPassword;
      value.rec().setValue("password", oldPassword);
    }

    final String newPasswordHash;

    try
    {
      // The hash is computed up front; an algorithm or encoding failure is rethrown as a
      // ContextException and aborts the write.
      newPasswordHash = UserUtils.generatePasswordMD5Hash(newPassword);
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex)
    {
      throw new ContextException(ex);
    }

    // unchanged password that is not hashed yet gets stored as its hash
    if (newPassword.equals(oldPassword))
    {
      // passwordUpdated marks a stored value as already hashed. When it is true the value is left
      // as it is, so a hash is not hashed again on every save.
      if (!value.rec().getBoolean("passwordUpdated"))
      {
        value.rec().setValue("password", newPasswordHash);
        value.rec().setValue("passwordUpdated", true);
      }
    }
    else
    {
      // check password strength only when it has actually changed
      Context configContext = getContextManager().get("config", Server.getCallerController());
      if (configContext != null)
      {
        DataTable passwordSettings = configContext.getVariable("passwordSettings", Server.getCallerController());
        // A non-null result from checkPassword is the error text, and it rejects the write before
        // anything is stored.
        String err = UserUtils.checkPassword(caller, passwordSettings.rec(), username, newPassword);
        if (err != null)
          throw new ContextException(err);

        value.rec().setValue("password", newPasswordHash);

        // The expiration date is reset only when the hash differs from the stored value. A
        // passwordExpirationPeriod of 30 gives today plus 30 days, while null or 0 stores no date.
        if (!newPasswordHash.equals(oldPassword))
        {
          Integer passExpirationPeriod = passwordSettings.rec().getInt("passwordExpirationPeriod");
          Date expirationDate = passExpirationPeriod != null && passExpirationPeriod > 0 ? DateUtils.addDays(new Date(), passExpirationPeriod) : null;
          value.rec().setValue("passwordExpirationDate", expirationDate);
        }
      }
    }

    // The table is converted to a User to check that its date and time patterns are accepted by
    // SimpleDateFormat. A bad pattern throws a ContextException naming the field, before anything
    // is stored.
    User user = DataTableConversion.beanFromTable(value, User.class, UserUtils.FORMAT, false);

    try
    {
      new SimpleDateFormat(user.getDatepattern());
    } catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("userDatePattern") + ": " + ex.getMessage(), ex);
    }
    try
    {
      new SimpleDateFormat(user.getTimepattern());
    } catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("userTimePattern") + ": " + ex.getMessage(), ex);
    }

    // Storage happens only after all checks pass; the status updateTime is then set with the
    // system controller.
    super.setVchildInfo(def, caller, request, value);

    setVariableField("status", "updateTime", new Date(), getContextManager().getCallerController());
  }

  public void setVresources(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The whole table is stored first, and then each row's availability is applied to its
    // container builder.
    executeDefaultSetter(def.getName(), caller, value);

    for (DataRecord rec : value)
    {
      String pattern = rec.getString("pattern");
      // A row with no builder for its pattern is logged and skipped, but it stays in the stored
      // value.
      ResourceContainerBuilder builder = getContainerBuilder(pattern);
      if (builder == null)
      {
        Log.USERS.error("No container builder for pattern: " + pattern);
        continue;
      }

      boolean available = rec.getBoolean("available");

      // Builders are built only when missing and dismantled only when present, so writing the same
      // value again changes nothing.
      if (available && !builder.exists(this))
      {
        builder.build(this);
      }
      else if (!available && builder.exists(this))
      {
        builder.dismantle(this);
      }
    }
  }

  /**
   * Synchronized so the read, append and write of permissions on this context do not interleave
   * with another call. New rows come first and the current rows are appended after them, so a
   * current final "*" row stays last, as setVpermissions requires.
   */
  public synchronized void updatePermissions(DataTable newPermissions, CallerController caller) throws ContextException
  {
    DataTable permsTable = getVariable("permissions", caller);
    newPermissions.append(permsTable);
    setVariable("permissions", caller, newPermissions);
  }

  public void setVpermissions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    User user = getUser();

    // Checks run in order: the admin account's permissions may change only through the system
    // controller, no user may edit their own permissions, and the table must be non-empty with "*"
    // as the last row's mask.
    if (user.getName().equals("admin") && caller != getContextManager().getCallerController())
    {
      throw new ContextException(Lsres.get().getString("userCantChangeDefaultAdminPerms"));
    }

    if (user.getName().equals(caller.getUsername()))
    {
      throw new ContextException(Lsres.get().getString("userCantChangeOwnPerms"));
    }

    if (value.getRecordCount() == 0 || !value.getRecord(value.getRecordCount() - 1).getString("mask").equals("*"))
    {
      throw new ContextException(Lsres.get().getString("userPermsInvalidLastRecord"));
    }

    Permissions perms = new Permissions();

    // Each row needs a type the permission checker accepts and a valid context mask. The first
    // invalid row rejects the whole table, with the offending value appended to the message.
    for (DataRecord rec : value)
    {
      String type = rec.getString("type");
      if (!getPermissionChecker().isValid(type)) throw new ContextException(Lsres.get().getString("userInvalidPerms") + type);

      String mask = rec.getString("mask");
      if (!ContextUtils.isValidContextMask(mask)) throw new ContextException(Lsres.get().getString("userInvalidPerms") + mask);

      int entityType = rec.getInt("entityType");
      String entity = rec.getString("entity");

      Permission perm = new Permission(mask, entityType, entity, type);
      perms.add(perm);
    }

    // With permission checking on, the checker must confirm that the caller's own permissions
    // allow granting the new set; a non-null result is the error text.
    if (caller.isPermissionCheckingEnabled())
    {
      String canActivateResult = getPermissionChecker().canActivate(caller.getPermissions(), perms, getContextManager());
      if (canActivateResult != null) throw new ContextException(canActivateResult);
    }

    executeDefaultSetter("permissions", caller, value);

    // Changes made by callers other than the system controller fire an administration event that
    // lists this context, the controller's permissions before the update, and the new ones.
    if (caller != getContextManager().getCallerController())
    {
      EventHelper.fireInfoEvent("administration", EventLevel.INFO, MessageFormat.format(Lsres.get().getString("userPermsChanged"), toString(), callerController.getPermissions(), perms));
    }

    // Logged-in controllers acting as this user get the new permissions right away.
    updateCallerControllers(perms);
  }

  public void setVsettings(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    DataRecord accountSettings = value.rec();

    boolean inheritPermissions = accountSettings.getBoolean("inheritPermissions");
    String inheritPermissionsUser = accountSettings.getString("inheritPermissionsUser");
    // When inheriting, the source must exist and have the same type as this context; otherwise
    // nothing is stored.
    if (inheritPermissions)
    {
      Context inheritFrom = get(inheritPermissionsUser, getContextManager().getCallerController());
      if (inheritFrom == null || !Util.equals(inheritFrom.getType(), getType()))
      {
        throw new ContextException(Lsres.get().getString("userInvalidInheritUser"));
      }
    }

    executeDefaultSetter(def.getName(), caller, value);

    // After storing, the effective permissions are rebuilt from the context UserManager picks by
    // name, which depends on the settings just written, and are pushed to active controllers.
    PermissionsContext permissionsContext = UserManager.getPermissionsContext(getContextManager(), getName());
    Permissions effectivePermissions = UserUtils.buildPermissionsFromTable(permissionsContext.getPermissionsTable());
    updateCallerControllers(effectivePermissions);
  }

  private void updateCallerControllers(Permissions permissions) throws ContextException
  {
    // Every registered controller is checked. Only logged-in ones whose effective username equals
    // this user's name are logged in again, with the same usernames and the new permissions.
    for (CallerController cc : AbstractCallerController.getControllers())
    {
      if (cc.isLoggedIn() && getName().equals(cc.getEffectiveUsername()))
      {
        Log.USERS.debug("Updating runtime permissions of " + cc.toString() + " to " + permissions);
        cc.login(cc.getUsername(), cc.getEffectiveUsername(), permissions);
      }
    }
  }

  @Override
  public DataTable getPermissionsTable() throws ContextException
  {
    // Read with the system controller, so the result does not depend on the rights of whoever
    // asks.
    return getVariable("permissions", getContextManager().getCallerController());
  }

  public User getUser()
  {
    // The properties are read as a User bean with the system controller.
    return (User) getVariableObject("childInfo", getContextManager().getCallerController());
  }

  private ResourceContainerBuilder getContainerBuilder(String pattern)
  {
    // Linear search that returns null when no builder's pattern equals the given one.
    for (ResourceContainerBuilder builder : builders)
    {
      if (builder.getPattern().equals(pattern))
      {
        return builder;
      }
    }
    return null;
  }

  public CallerController<ServerCallerData> getCallerController()
  {
    return callerController;
  }

  @Override
  public Permissions getUserPermissions()
  {
    // Returns the permissions of the controller built in setupMyself, which may since have been
    // replaced through updateCallerControllers.
    return callerController.getPermissions();
  }
  
}
