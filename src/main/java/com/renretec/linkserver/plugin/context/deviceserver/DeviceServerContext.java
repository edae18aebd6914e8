/*
 * Exposes one device server as a context with variables for its account info, live status and
 * device plugin, functions that send commands to the device, and user actions built on those
 * functions. setupMyself registers every definition and loads the plugin named in the account
 * info; the setter for that info reacts to password and plugin changes. A DeviceServerController
 * attaches through onConnect and detaches through onDisconnect, and whether it is present decides
 * the context status, which actions are enabled and whether commands can be sent. Single commands
 * go through sendCommandImpl, which calls the batch functions callFcommands or
 * callFnotRepliedCommands with a one-row table and turns the result row into a reply or an
 * exception.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextStatus;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.ChainedAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.aggregate.common.action.command.EditPropertiesResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DdnsUtils;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerUtils;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;
import com.renretec.linkserver.plugin.device.agent.deviceservers.OutgoingDSCommand;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DeviceServerContext extends SdfEnabledContext
{
  public static final String V_PLUGIN = "plugin";
  public static final String V_STATUS = "status";
  public static final String V_DEVICE_SERVER_INFO = "deviceServerInfo";
  
  public static final String F_REMOVE = "remove";
  public static final String F_REINITIALIZE = "reinitialize";
  public static final String F_DISCONNECT = "disconnect";
  public static final String F_LOGOUT = "logout";
  public static final String F_REBOOT = "reboot";
  public static final String F_BUZZ = "buzz";
  public static final String F_NOT_REPLIED_COMMANDS = "notRepliedCommands";
  public static final String F_COMMANDS = "commands";
  
  public static final String E_IN = "in";
  public static final String E_OUT = "out";
  public static final String E_CONNECTION = "connection";
  public static final String E_DISCONNECTION = "disconnection";
  public static final String E_INBAND = "inband";
  
  private static final String A_CONFIGURE_PLUGIN = "configureDevicePlugin";
  private static final String A_DATA_FLOW = "dataFlow";
  private static final String A_BUZZ = "buzz";
  private static final String A_DELETE = "delete";
  private static final String A_STATUS = "status";
  private static final String A_CONFIGURE_DS = "configure";
  private static final String A_EDIT_PROPS = "editProperties";
  private static final String A_REINITIALIZE = "reinitialize";
  private static final String A_REBOOT = "reboot";
  
  public static final String VF_STATUS_ONLINE = "online";
  public static final String VF_STATUS_PLUGIN_STATUS = "pluginStatus";
  public static final String VF_STATUS_DS_TO_SERVER = "dsToServer";
  public static final String VF_STATUS_SERVER_TO_DS = "serverToDs";
  public static final String VF_STATUS_CREATIONTIME = "creationtime";
  public static final String VF_STATUS_UPDATETIME = "updatetime";
  public static final String VF_STATUS_REALIP = "realip";
  public static final String VF_STATUS_REALPORT = "realport";
  public static final String VF_STATUS_LOGINTIME = "logintime";
  public static final String VF_STATUS_INTERNALIP = "internalip";
  
  /**
   * The two functions share the input field name command and the output field names successful and
   * errortext, but sendCommandImpl still picks the constant that matches the function it called.
   */
  private static final String FIF_NOT_REPLIED_COMMANDS_COMMAND = "command";
  private static final String FIF_COMMANDS_COMMAND = "command";
  private static final String FOF_COMMANDS_REPLY = "reply";
  private static final String FOF_COMMANDS_ERRORTEXT = "errortext";
  private static final String FOF_COMMANDS_SUCCESSFUL = "successful";
  private static final String FOF_NOT_REPLIED_COMMANDS_ERRORTEXT = "errortext";
  private static final String FOF_NOT_REPLIED_COMMANDS_SUCCESSFUL = "successful";
  
  public static final String EF_INBAND_TEXT = "text";
  
  private static final TableFormat VFT_PLUGIN = new TableFormat(1, 1);
  
  static
  {
    VFT_PLUGIN.addField("<fullName><S>");
    VFT_PLUGIN.addField("<shortName><S>");
  }
  
  /**
   * The online and pluginStatus fields are overwritten on every read by getVstatus. The remaining
   * fields are returned as stored; updatetime is stamped by setVdeviceServerInfo.
   */
  final static TableFormat VFT_STATUS = new TableFormat(1, 1);
  
  static
  {
    VFT_STATUS.addField("<" + VF_STATUS_ONLINE + "><B><D=" + Cres.get().getString("online") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_PLUGIN_STATUS + "><S><D=" + Lsres.get().getString("dsDevDriverStatus") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_DS_TO_SERVER + "><L><D=" + Lsres.get().getString("dsBytesDsToServer") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_SERVER_TO_DS + "><L><D=" + Lsres.get().getString("dsBytesServerToDs") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_CREATIONTIME + "><D><D=" + Lsres.get().getString("dsCreationTime") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_UPDATETIME + "><D><D=" + Lsres.get().getString("dsUpdateTime") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_REALIP + "><S><F=N><D=" + Lsres.get().getString("dsLastLoginIp") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_REALPORT + "><I><F=N><D=" + Lsres.get().getString("dsLastLoginPort") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_LOGINTIME + "><D><F=N><D=" + Lsres.get().getString("dsLastLoginTime") + ">");
    VFT_STATUS.addField("<" + VF_STATUS_INTERNALIP + "><S><F=NR><D=" + Lsres.get().getString("dsInternalIp") + ">");
  }
  
  private static final TableFormat FOFT_NOT_REPLIED_COMMANDS = new TableFormat();
  
  static
  {
    FOFT_NOT_REPLIED_COMMANDS.addField("<" + FOF_NOT_REPLIED_COMMANDS_SUCCESSFUL + "><B>");
    FOFT_NOT_REPLIED_COMMANDS.addField("<" + FOF_NOT_REPLIED_COMMANDS_ERRORTEXT + "><S><F=N>");
  }
  
  private static final TableFormat FIFT_NOT_REPLIED_COMMANDS = new TableFormat(1, Integer.MAX_VALUE, "<" + FIF_NOT_REPLIED_COMMANDS_COMMAND + "><S>");
  private static final TableFormat FOFT_COMMANDS = new TableFormat(1, Integer.MAX_VALUE);
  
  static
  {
    FOFT_COMMANDS.addField("<" + FOF_COMMANDS_SUCCESSFUL + "><B>");
    FOFT_COMMANDS.addField("<" + FOF_COMMANDS_ERRORTEXT + "><S><F=N>");
    FOFT_COMMANDS.addField("<" + FOF_COMMANDS_REPLY + "><S><F=N>");
  }
  
  private static final TableFormat FIFT_COMMANDS = new TableFormat(1, Integer.MAX_VALUE, "<" + FIF_COMMANDS_COMMAND + "><S>");
  
  private static final TableFormat EFT_INBAND = new TableFormat(1, 1, "<" + EF_INBAND_TEXT + "><S><D=" + Cres.get().getString("text") + ">");
  
  private static final TableFormat EFT_OUT = new TableFormat(1, 1, "<data><S>");
  
  private static final TableFormat EFT_IN = new TableFormat(1, 1, "<data><S>");
  
  /**
   * Status codes passed to setStatus by updateContextStatus.
   */
  public static final int STATUS_OFFLINE = 0;
  public static final int STATUS_ONLINE = 1;
  public static final int STATUS_BLOCKED = 2;
  
  /**
   * Created lazily by reinitDevicePlugin. setVdeviceServerInfo destroys it and sets it to null
   * when the plugin id changes, so that the next reinit creates a new instance.
   */
  private DeviceServerPlugin devicePlugin;
  
  /**
   * Set by onConnect and cleared by onDisconnect. When it is null the device is treated as
   * offline: command functions report it as not online, and callFreboot does nothing.
   */
  private DeviceServerController controller;
  /**
   * When not null, this overrides the computed status in updateContextStatus. reinitDevicePlugin
   * clears it.
   */
  private ContextStatus customStatus;
  
  /**
   * These three actions are enabled only while a controller is attached. setupMyself disables
   * them, onConnect enables them and onDisconnect disables them again.
   */
  private ConfigureDSAction configureDsAction;
  
  private CallFunctionAction rebootAction;
  
  private CallFunctionAction buzzAction;
  
  public DeviceServerContext(String name)
  {
    super(name);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // The deviceServerInfo variable has to be defined before updateDescription,
    // updateContextStatus and reinitDevicePlugin run, because each of them reads it through
    // getDeviceServer.
    super.setupMyself();
    
    // Registering device with the security director.
    
    Server.getSecurityDirector().registerDevice(this);
    
    VariableDefinition vd = new VariableDefinition(V_DEVICE_SERVER_INFO, DeviceServerUtils.DEVICE_SERVER_INFO_FORMAT, true, true, Lsres.get().getString("dsDsInfo"), "default");
    // Lets getDeviceServer get this variable back as a DeviceServer object.
    vd.setValueClass(DeviceServer.class);
    addVariableDefinition(vd);
    
    updateDescription();
    
    addVariableDefinition(new VariableDefinition(V_STATUS, VFT_STATUS, true, false, Lsres.get().getString("dsDSStatus"), "system"));
    
    addVariableDefinition(new VariableDefinition(V_PLUGIN, VFT_PLUGIN, true, false, "Plugin"));
    
    addFunctionDefinition(new FunctionDefinition(F_COMMANDS, FIFT_COMMANDS, FOFT_COMMANDS, Lsres.get().getString("dsSendCmdsToDs"), "default"));
    
    addFunctionDefinition(new FunctionDefinition(F_NOT_REPLIED_COMMANDS, FIFT_NOT_REPLIED_COMMANDS, FOFT_NOT_REPLIED_COMMANDS, Lsres.get().getString("dsSendNotRepliedCmdsToDs"), "default"));
    
    addFunctionDefinition(new FunctionDefinition(F_BUZZ, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsBuzz"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_REBOOT, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Cres.get().getString("reboot"), "default"));
    FunctionDefinition fd = new FunctionDefinition(F_LOGOUT, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, "Logout");
    fd.setHidden(true);
    addFunctionDefinition(fd);
    addFunctionDefinition(new FunctionDefinition(F_DISCONNECT, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsDisconnectDs"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_REINITIALIZE, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsReinitialize")));
    addFunctionDefinition(new FunctionDefinition(F_REMOVE, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsRemoveDs"), "default"));
    
    EventDefinition ed = new EventDefinition(E_CONNECTION, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsDsConnection"), "default");
    ed.setLevel(EventLevel.INFO);
    addEventDefinition(ed);
    
    ed = new EventDefinition(E_DISCONNECTION, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsDsDisconnection"), "default");
    ed.setLevel(EventLevel.INFO);
    addEventDefinition(ed);
    
    ed = new EventDefinition(E_INBAND, EFT_INBAND, Lsres.get().getString("dsInbandReceived"), "default");
    ed.setLevel(EventLevel.INFO);
    ed.setExpirationPeriod(0);
    addEventDefinition(ed);
    
    // The in and out events exist only in debug mode, and so does the data flow action that
    // displays them. Their expiration period is 5 * 60 * 1000 = 300000.
    if (Server.isDebugging())
    {
      ed = new EventDefinition(E_IN, EFT_IN, Lsres.get().getString("dsDSToLS"));
      ed.setExpirationPeriod(5 * 60 * 1000);
      addEventDefinition(ed);
      
      ed = new EventDefinition(E_OUT, EFT_OUT, Lsres.get().getString("dsLSToDS"));
      ed.setExpirationPeriod(5 * 60 * 1000);
      addEventDefinition(ed);
    }
    
    // Status support is enabled before the first setStatus call that updateContextStatus makes.
    enableStatus();
    
    updateContextStatus();
    
    // A plugin that fails to load is logged and not rethrown. Setup therefore finishes and the
    // context exists without a plugin.
    try
    {
      reinitDevicePlugin(getDeviceServer().getDeviceplugin());
    } catch (Exception ex)
    {
      Logger.getLogger("ag.device_server").error("Error initializing device plugin", ex);
    }
    
    // Created before the configure actions because both chains use it as the action that runs
    // after them. It is added as a definition further down.
    rebootAction = new CallFunctionAction(F_REBOOT, Cres.get().getString("reboot"), this, F_REBOOT);
    
    addActionDefinition(new CallFunctionAction(F_REINITIALIZE, Lsres.get().getString("dsReinitialize"), this, F_REINITIALIZE));
    
    EditDSAccountAction editOp = new EditDSAccountAction(A_EDIT_PROPS, Lsres.get().getString("dsDsProps"), Lsres.get().getString("dsEditDsProps"), this, "default");
    editOp.setIcon("cm_properties");
    editOp.setDefault(true);
    addActionDefinition(editOp);
    
    EditPropertiesAction configureAction = new EditPropertiesAction(A_CONFIGURE_DS, Lsres.get().getString("dsDsConfig"), Lsres.get().getString("dsConfigDs"), this, "ds_settings");
    configureAction.setSingleWindowMode(false);
    
    configureDsAction = new ConfigureDSAction(this, configureAction, this, rebootAction);
    addActionDefinition(configureDsAction);
    
    EditPropertiesAction editPlugOp = new EditPropertiesAction(A_CONFIGURE_PLUGIN, Lsres.get().getString("dsDevDriverProps"), Lsres.get().getString("dsConfigureDevDriver"), ContextUtils.getChildFullName(getPath(), "plugin_config"), "default");
    
    // Reboot always follows the plugin configuration edit, whatever the edit returns.
    ChainedAction chainedEditPlugOp = new ChainedAction(this, editPlugOp, this, rebootAction)
    {
      
      @Override
      public boolean shouldRunSlave(ActionResult masterResult)
      {
        
        return true;
      }
    };
    
    chainedEditPlugOp.setIcon("cm_plugin");
    addActionDefinition(chainedEditPlugOp);
    // Must run after the plugin action is added, since it finds that action by name and does
    // nothing if it is missing.
    updatePluginConfigActionEnabledStatus();
    
    EditPropertiesAction statusOp = new EditPropertiesAction(A_STATUS, Lsres.get().getString("dsDSStatus"), Lsres.get().getString("conViewStatus"), this, Collections.singletonList(V_STATUS));
    statusOp.setIcon("cm_status");
    addActionDefinition(statusOp);
    
    CallFunctionAction deleteOp = new CallFunctionAction(A_DELETE, Cres.get().getString("delete"), this, F_REMOVE);
    deleteOp.setNeedConfirmation(true);
    deleteOp.setConfirmationMessage(Lsres.get().getString("dsSureToRemoveDs"));
    deleteOp.setErrorMessageHeader(Lsres.get().getString("dsErrDeletingDs"));
    // 127 is the Delete key code
    deleteOp.setAccelerator(KeyStroke.getKeyStroke(127, 0));
    deleteOp.setIcon("cm_delete");
    addActionDefinition(deleteOp);
    
    buzzAction = new CallFunctionAction(A_BUZZ, Lsres.get().getString("dsBuzz"), this, F_BUZZ);
    addActionDefinition(buzzAction);
    
    addActionDefinition(rebootAction);
    
    // Disabled until onConnect, because each of these needs an attached controller.
    configureDsAction.setEnabled(false);
    buzzAction.setEnabled(false);
    rebootAction.setEnabled(false);
    
    if (Server.isDebugging())
    {
      ServerActionDefinition dataFlow = new ServerActionDefinition(A_DATA_FLOW, ViewDataFlowAction.class);
      dataFlow.setDescription(Lsres.get().getString("dsViewDataFlow"));
      addActionDefinition(dataFlow);
    }
    
    addReplicateAction(false, new String[] { getType() });
    
    setIconId("st_ds");
    
    addHelpAction("ls_conref_device_server");
  }
  
  @Override
  public void destroy(boolean moving)
  {
    // Only a real removal unregisters the device. When the context is being moved it stays
    // registered with the security director.
    if (!moving)
    {
      Server.getSecurityDirector().unregisterDevice(this);
    }
    
    super.destroy(moving);
  }
  
  /**
   * Destroys the plugin_config child if there is one. This is used when the plugin id changes, so
   * the config of the old plugin does not stay behind.
   */
  private synchronized void destroyDevicePluginConfig() throws ContextException
  {
    Context config = getChild("plugin_config", getContextManager().getCallerController());
    if (config != null)
    {
      config.destroy(false);
    }
  }
  
  /**
   * An existing plugin instance is reused and only re-initialized. A new one is created only when
   * none is held and the id is not empty. For example, callFreinitialize re-initializes the same
   * instance, while setVdeviceServerInfo nulls it first to force a new instance. A null id throws,
   * and every failure is wrapped in a ContextException.
   */
  private synchronized void reinitDevicePlugin(String pluginId) throws ContextException
  {
    try
    {
      // Clears any custom status left by the previous plugin, which also recomputes the context
      // status.
      setCustomStatus(null);
      
      if (devicePlugin == null && !pluginId.equals(""))
      {
        devicePlugin = (DeviceServerPlugin) Server.getPluginDirector().createNewPlugin(pluginId);
      }
      
      if (devicePlugin != null)
      {
        devicePlugin.init(this);
      }
      
      // init may have created or removed the plugin_config child, so the configure action's
      // enabled state is recalculated.
      updatePluginConfigActionEnabledStatus();
    } catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Checks in order: custom status, then logged-in controller, then blocked account, then offline.
   * For example, a device that is blocked but has a logged-in controller shows as online.
   */
  private void updateContextStatus()
  {
    if (customStatus != null)
    {
      setStatus(customStatus.getStatus(), customStatus.getComment());
    } else if (controller != null && controller.isDeviceServerLoggedIn())
    {
      setStatus(STATUS_ONLINE, Cres.get().getString("online"));
    } else if (getDeviceServer().isBlocked())
    {
      setStatus(STATUS_BLOCKED, Lsres.get().getString("dsBlocked"));
    } else
    {
      setStatus(STATUS_OFFLINE, Cres.get().getString("offline"));
    }
  }
  
  /**
   * The plugin configure action is enabled only while a plugin_config child context exists.
   */
  private void updatePluginConfigActionEnabledStatus()
  {
    Context pluginConfigContext = getChild("plugin_config", getContextManager().getCallerController());
    ActionDefinition configurePluginActionDef = getActionDefinition(A_CONFIGURE_PLUGIN);
    
    if (configurePluginActionDef != null)
    {
      configurePluginActionDef.setEnabled(pluginConfigContext != null);
    }
  }
  
  /**
   * Starts from the stored status value and overlays the two live fields. The n/a text is used
   * when there is no plugin or the plugin reports no status.
   */
  public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    boolean online = false;
    
    if (controller != null && controller.isDeviceServerLoggedIn())
    {
      online = true;
    }
    
    DataTable status = executeDefaultGetter(def.getName(), caller);
    
    status.rec().setValue(VF_STATUS_ONLINE, online);
    
    String pluginStatus = devicePlugin != null ? devicePlugin.getStatus() : null;
    if (pluginStatus == null)
    {
      pluginStatus = Cres.get().getString("na");
    }
    
    status.rec().setValue(VF_STATUS_PLUGIN_STATUS, pluginStatus);
    
    return status;
  }
  
  public DataTable getVplugin(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // Both fields are filled from the plugin description, or with the n/a text when no plugin is
    // loaded.
    return new DataTable(new DataRecord(def.getFormat()).addString(devicePlugin != null ? devicePlugin.getDescription() : Cres.get().getString("na")).addString(devicePlugin != null ? devicePlugin.getDescription() : Cres.get().getString("na")));
  }
  
  public void setVdeviceServerInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    try
    {
      // The old password and plugin id are read before the save, so they can be compared with the
      // new values afterwards.
      DataTable oldInfo = getVariable(def.getName(), caller);
      String oldPassword = oldInfo.rec().getString("password");
      String oldPlugin = oldInfo.rec().getString("deviceplugin");
      
      DataRecord rec = value.rec();
      String password = rec.getString("password");
      
      // The password is checked before the save, so an invalid value leaves the stored info
      // unchanged. The exception is caught below and gets the editing-error prefix.
      if (DeviceServerUtils.passwordIsInvalid(password))
      {
        throw new ContextException(Lsres.get().getString("dsInvalidPwd"));
      }
      
      executeDefaultSetter(def, caller, value);
      
      setVariableField(V_STATUS, VF_STATUS_UPDATETIME, new Date(), getContextManager().getCallerController());
      
      DeviceServer newds = getDeviceServer();
      
      // Sends the L command with the old password and then SPW with the new one, waiting for a
      // reply to each. This happens only while a controller is logged in and the password has
      // actually changed.
      if (controller != null && controller.isDeviceServerLoggedIn())
      {
        if (!newds.getPassword().equals(oldPassword))
        {
          sendCommand(caller, "L" + oldPassword, true);
          sendCommand(caller, "SPW" + newds.getPassword(), true);
          Logger.getLogger("ag.device_server").info("Written new password to Device Server '" + newds + "'");
        }
      }
      
      String newPlugin = rec.getString("deviceplugin");
      
      // A new plugin id throws away the old plugin config child and the old plugin instance before
      // reinitDevicePlugin loads the new plugin.
      if (!newPlugin.equals(oldPlugin))
      {
        destroyDevicePluginConfig();
        
        if (devicePlugin != null)
        {
          devicePlugin.destroy();
          devicePlugin = null;
        }
        
        reinitDevicePlugin(rec.getString("deviceplugin"));
      }
      
      // Edits made by the DeviceServerController itself keep the connection. Any other edit forces
      // a disconnect.
      boolean originatedByDSController = request != null && request.getOriginator() != null && request.getOriginator() instanceof DeviceServerController;
      
      if (!originatedByDSController)
      {
        callFunction(F_DISCONNECT, caller, new DataTable());
      }
      
      updateContextStatus();
      
      updateDescription();
    } catch (Exception ex)
    {
      // Every failure, including the invalid password check, gets the editing-error text prepended
      // to its message.
      throw new ContextException(Lsres.get().getString("dsErrEditingDs") + ex.getMessage(), ex);
    }
  }
  
  private void updateDescription()
  {
    DeviceServer deviceServer = getDeviceServer();
    // For example, a device with the description lobby reads as its toString value followed by " :
    // lobby". With a null or empty description only the toString value is shown.
    setDescription(deviceServer.toString() + (deviceServer.getDescription() != null && deviceServer.getDescription().length() > 0 ? " : " + deviceServer.getDescription() : ""));
  }
  
  /**
   * Returns one result row per input command, in the same order. Example with three commands: if
   * sendSyncInbands returns r1 and null, row 0 succeeds with r1 as its reply, row 1 gets the
   * no-reply text, and row 2 keeps the placeholder row with false, because get(2) throws and is
   * skipped.
   */
  public DataTable callFcommands(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable result = new DataTable(def.getOutputFormat());
    List<OutgoingDSCommand> commandList = new LinkedList<OutgoingDSCommand>();
    List<IncomingDSCommand> replies = new LinkedList<IncomingDSCommand>();
    
    // Each command first gets a row holding only false, so that every index exists for setRecord.
    for (int i = 0; i < parameters.getRecordCount(); i++)
    {
      result.addRecord().addBoolean(false);
    }
    
    for (int i = 0; i < parameters.getRecordCount(); i++)
    {
      if (controller == null)
      {
        result.setRecord(i, new DataRecord(def.getOutputFormat()).addBoolean(false).addString(Lsres.get().getString("dsDsNotOnline")));
      } else
      {
        DataRecord rec = parameters.getRecord(i);
        
        commandList.add(new OutgoingDSCommand(rec.getString(FIF_COMMANDS_COMMAND)));
      }
    }
    
    // With no controller, every row already holds the not-online text, and nothing is sent.
    if (controller == null)
    {
      return result;
    }
    
    try
    {
      replies = controller.sendSyncInbands(commandList);
    } catch (Exception ex)
    {
      Logger.getLogger("ag.device_server").info("Error sending commands to Device Server", ex);
      // On a send failure every row gets the error text. replies is still the empty list, so each
      // get in the loop below throws and these rows stay as they are.
      for (int i = 0; i < parameters.getRecordCount(); i++)
      {
        result.setRecord(i, new DataRecord(def.getOutputFormat()).addBoolean(false).addString(ex.getMessage() != null ? ex.getMessage() : ex.toString()));
      }
    }
    
    for (int i = 0; i < parameters.getRecordCount(); i++)
    {
      IncomingDSCommand reply = null;
      
      try
      {
        reply = replies.get(i);
      } catch (Exception ex)
      {
        continue;
      }
      
      if (reply == null)
      {
        result.setRecord(i, new DataRecord(def.getOutputFormat()).addBoolean(false).addString(Lsres.get().getString("dsNoReplyFromDs")));
      } else
      {
        // Success rows carry an empty error text, so the reply lands in the third field, reply.
        result.setRecord(i, new DataRecord(def.getOutputFormat()).addBoolean(true).addString("").addString(reply.toString()));
      }
    }
    
    return result;
  }
  
  /**
   * Sends each command without waiting for a reply and reports success as soon as it is queued. If
   * a send throws, the error is logged, and that command and all later ones are reported as failed
   * with the error text.
   */
  public DataTable callFnotRepliedCommands(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable result = null;
    
    result = new DataTable(def.getOutputFormat());
    
    try
    {
      for (int i = 0; i < parameters.getRecordCount(); i++)
      {
        if (controller == null)
        {
          result.addRecord(new DataRecord(def.getOutputFormat()).addBoolean(Boolean.valueOf(false)).addString(Lsres.get().getString("dsDsNotOnline")));
        } else
        {
          DataRecord rec = parameters.getRecord(i);
          
          // The row is added only after sendInband returns, so a failing command has no row yet
          // when the catch block fills in the remaining ones.
          controller.sendInband(new OutgoingDSCommand(rec.getString(FIF_NOT_REPLIED_COMMANDS_COMMAND)), false);
          result.addRecord(new DataRecord(def.getOutputFormat()).addBoolean(Boolean.valueOf(true)).addString(""));
        }
      }
      
      return result;
    } catch (Exception ex)
    {
      Logger.getLogger("ag.device_server").info("Error sending non-replied inband batch to Device Server: ", ex);
      for (int i = result.getRecordCount(); i < parameters.getRecordCount(); i++)
      {
        result.addRecord(new DataRecord(def.getOutputFormat()).addBoolean(Boolean.valueOf(false)).addString(ex.getMessage() != null ? ex.getMessage() : ex.toString()));
      }
    }
    
    return result;
  }
  
  public DataTable callFbuzz(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    try
    {
      // ContextExceptions from sending pass through unchanged; any other exception is wrapped in a
      // ContextException.
      sendCommand(caller, "B", true);
      return null;
    } catch (ContextException ex)
    {
      throw ex;
    } catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  public DataTable callFreboot(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // When no controller is logged in this returns null without sending anything.
    if (controller != null && controller.isDeviceServerLoggedIn())
    {
      try
      {
        // Sends L with the current password and waits for the reply, then sends E three times
        // without waiting.
        sendCommand(caller, "L" + getDeviceServer().getPassword(), true);
        
        for (int i = 0; i < 3; i++)
        {
          sendCommand(caller, "E", false);
        }
        
        return null;
      } catch (ContextException ex)
      {
        throw ex;
      } catch (Exception ex)
      {
        throw new ContextException(ex.getMessage(), ex);
      }
    }
    
    return null;
  }
  
  public DataTable callFlogout(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    try
    {
      // Sent without waiting for a reply. This hidden function is called by ConfigureDSAction when
      // the configuration edit is not saved.
      sendCommand(caller, "O", false);
      return null;
    } catch (ContextException ex)
    {
      throw ex;
    } catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Steps run in order: disconnect, read the status to pass the last login IP and internal IP to
   * the DDNS unregister, remove every row with this device's name from the parent's childList and
   * write the list back, fire an info event on the grandparent, and destroy the context.
   */
  public DataTable callFremove(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DeviceServer deviceServer = getDeviceServer();
    
    Logger.getLogger("ag.device_server").debug("Trying to remove Device Server '" + deviceServer + "'");
    
    callFunction(F_DISCONNECT, caller, new DataTable());
    
    DataTable status = getVariable(V_STATUS, caller);
    
    DdnsUtils.unregisterDeviceServer(deviceServer, status.rec().getString(VF_STATUS_REALIP), status.rec().getString(VF_STATUS_INTERNALIP));
    
    DataTable value = getParent().getVariable("childList", getContextManager().getCallerController());
    
    for (Iterator<DataRecord> iterator = value.iterator(); iterator.hasNext();)
    {
      DataRecord rec = iterator.next();
      
      if (rec.getString("name").equals(deviceServer.getName()))
      {
        iterator.remove();
      }
    }
    
    getParent().setVariable("childList", getContextManager().getCallerController(), value);
    
    EventHelper.fireInfoEvent(getParent().getParent(), EventLevel.INFO, Lsres.get().getString("dsRemovedDS") + deviceServer.getName());
    
    // A false moving flag makes destroy unregister the device from the security director.
    destroy(false);
    
    return null;
  }
  
  public DataTable callFdisconnect(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DeviceServer ds = getDeviceServer();
    disconnectDeviceServer(ds.getOwner(), ds.getName());
    
    return null;
  }
  
  /**
   * Finds the context by owner and name. It does nothing if the context or its controller is
   * missing; otherwise it interrupts the controller, passing true.
   */
  public static void disconnectDeviceServer(String owner, String name)
  {
    Logger.getLogger("ag.device_server").debug("Disconnecting Device Server " + owner + "." + name);
    
    DeviceServerContext con = (DeviceServerContext) Server.getContextManager().get(ContextUtils.deviceServerContextName(owner, name), Server.getCallerController());
    
    if (con == null)
    {
      return;
    }
    
    DeviceServerController dsc = con.getController();
    if (dsc != null)
    {
      dsc.interrupt(true);
    }
  }
  
  /**
   * Drops any connection and then re-initializes the plugin named in the current account info,
   * reusing the plugin instance it already holds.
   */
  public DataTable callFreinitialize(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    callFunction(F_DISCONNECT, caller);
    
    reinitDevicePlugin(getDeviceServer().getDeviceplugin());
    
    return null;
  }
  
  public synchronized DeviceServerPlugin getDevicePlugin()
  {
    return devicePlugin;
  }
  
  public DeviceServer getDeviceServer()
  {
    return (DeviceServer) getVariableObject(V_DEVICE_SERVER_INFO, getContextManager().getCallerController());
  }
  
  public DeviceServerController getController()
  {
    return controller;
  }
  
  /**
   * The controller is stored before the status update, so the status shows online once the
   * controller reports a login.
   */
  public void onConnect(DeviceServerController dsController)
  {
    this.controller = dsController;
    
    updateContextStatus();
    
    fireEvent(E_CONNECTION);
    
    configureDsAction.setEnabled(true);
    buzzAction.setEnabled(true);
    rebootAction.setEnabled(true);
  }
  
  public void onDisconnect()
  {
    this.controller = null;
    
    updateContextStatus();
    
    fireEvent(E_DISCONNECTION);
    
    // The setting variable definitions are removed when the connection goes away.
    removeSettingVariableDefinitions();
    
    configureDsAction.setEnabled(false);
    buzzAction.setEnabled(false);
    rebootAction.setEnabled(false);
  }
  
  /**
   * Returns the password stored in the account info variable.
   */
  @Override
  protected String getPassword(CallerController caller)
  {
    return getDeviceServer().getPassword();
  }
  
  /**
   * Wraps the single command in a one-row call to the matching batch function and reads only the
   * first result row. On success it returns the parsed reply, or null when no reply was awaited.
   * Otherwise it throws with the row's error text.
   */
  @Override
  protected IncomingDSCommand sendCommandImpl(CallerController caller, String command, boolean waitForReply) throws ContextException
  {
    DataTable res = callFunction(waitForReply ? F_COMMANDS : F_NOT_REPLIED_COMMANDS, caller, new Object[]
    {
      command
    });
    
    DataRecord rec = res.rec();
    
    if (rec.getBoolean(waitForReply ? FOF_COMMANDS_SUCCESSFUL : FOF_NOT_REPLIED_COMMANDS_SUCCESSFUL))
    {
      try
      {
        // A reply string that IncomingDSCommand cannot parse becomes a ContextException naming the
        // command.
        return waitForReply ? new IncomingDSCommand(rec.getString(FOF_COMMANDS_REPLY)) : null;
      } catch (SyntaxErrorException ex)
      {
        throw new ContextException(MessageFormat.format(Lsres.get().getString("edsErrSendingCommandToDs"), command) + ex.getMessage(), ex);
      }
    } else
    {
      String error = rec.getString(waitForReply ? FOF_COMMANDS_ERRORTEXT : FOF_NOT_REPLIED_COMMANDS_ERRORTEXT);
      throw new ContextException(MessageFormat.format(Lsres.get().getString("edsErrSendingCommandToDs"), command) + error);
    }
  }
  
  /**
   * Opens the event log for this context's in and out events. It is registered only in debug mode,
   * which is also the only time those events are defined.
   */
  public static class ViewDataFlowAction extends ServerAction
  {
    
    @Override
    public ActionResult execute(ServerActionInput params)
    {
      DeviceServerContext def = (DeviceServerContext) getDefiningContext();
      
      EntityList el = new EntityList();
      el.add(def.getPath(), E_IN);
      el.add(def.getPath(), E_OUT);
      
      getProcessor().showEventLog(Lsres.get().getString("dsDataFlow") + ": " + def.toString(), el, true, true, false, false, true, false, false, null, null);
      
      return null;
    }
    
  }
  public static class EditDSAccountAction extends EditPropertiesAction
  {
    
    public EditDSAccountAction(String name, String subHeading, String description, Context context, String propertiesGroup)
    {
      super(name, subHeading, description, context, propertiesGroup);
    }
    
    /**
     * Each run gets a new EditDSAccountActionImpl.
     */
    @Override
    public Action instantiate()
    {
      return new EditDSAccountActionImpl();
    }
    
    public static class EditDSAccountActionImpl extends EditPropertiesAction.EditPropertiesActionImpl
    {
      
      /**
       * Runs the normal property edit and compares the plugin id before and after it. If the id
       * changed and the new plugin created a plugin_config child, it redirects to the plugin
       * configure action so the new plugin can be set up. Otherwise it returns null. Any failure
       * is rethrown as a ContextRuntimeException.
       */
      @Override
      public ActionResult execute(ServerActionInput params)
      {
        DeviceServerContext ctx = (DeviceServerContext) getDefiningContext();
        
        try
        {
          String oldPlugin = ctx.getVariable(DeviceServerContext.V_DEVICE_SERVER_INFO, Server.getCallerController()).rec().getString("deviceplugin");
          
          super.execute(params);
          
          String newPlugin = ctx.getVariable(DeviceServerContext.V_DEVICE_SERVER_INFO, Server.getCallerController()).rec().getString("deviceplugin");
          
          if (newPlugin.equals(oldPlugin))
          {
            return null;
          }
          
          if (ctx.getChild("plugin_config", getCallerController()) == null)
          {
            return null;
          }
          
          ActionDefinition def = ctx.getActionDefinition(DeviceServerContext.A_CONFIGURE_PLUGIN);
          
          return redirect(ctx, def, params);
        } catch (Exception ex)
        {
          throw new ContextRuntimeException(ex);
        }
      }
    }
  }
  
  /**
   * An inner class, so that it can call functions on the enclosing context.
   */
  public class ConfigureDSAction extends ChainedAction
  {
    
    public ConfigureDSAction(BaseServerContext masterContext, ServerActionDefinition master, BaseServerContext slaveContext, ServerActionDefinition slave)
    {
      super(masterContext, master, slaveContext, slave);
    }
    
    /**
     * Reboot runs only when the configuration edit returns the saved code. In every other case the
     * device gets a logout command and the reboot is skipped. A failed logout is rethrown as an
     * IllegalStateException.
     */
    @Override
    public boolean shouldRunSlave(ActionResult masterResult)
    {
      if (masterResult instanceof EditPropertiesResult)
      {
        EditPropertiesResult epr = (EditPropertiesResult) masterResult;
        if (epr.getCode().equals("saved"))
        {
          return true;
        }
      }
      
      try
      {
        DeviceServerContext.this.callFunction(F_LOGOUT, DeviceServerContext.this.getContextManager().getCallerController());
        return false;
      } catch (ContextException ex)
      {
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * Passing null returns the context to the status computed by updateContextStatus.
   */
  public void setCustomStatus(ContextStatus customStatus)
  {
    this.customStatus = customStatus;
    updateContextStatus();
  }
}
