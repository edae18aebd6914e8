/*
 * Represents one external device server as a server context, with connect, autoConnect, buzz,
 * initialize, reboot and hidden logout functions and matching UI actions. setupMyself builds all
 * definitions from the deviceServer record. callFconnect delegates to the parent context's
 * "connect" function and writes the owner and name it returns back into that record, then rebuilds
 * the description. Device commands go through sendCommandImpl to the static sendCommand, which
 * uses DeviceServerManager with the configured command timeout. Per-context passwords live in the
 * caller's data, keyed by context path, and ConfigureDSAction reads and writes them. The SDF is
 * fetched lazily, once, on the first variable definition request.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerException;
import com.renretec.linkserver.plugin.device.agent.deviceservers.ReplyCodeChecker;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.ExternalDeviceServer;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.ShowGuideAction;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerManager;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerUtils;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class ExternalDeviceServerContext extends SdfEnabledContext {
  public static final String F_LOGOUT = "logout";
  public static final String F_REBOOT = "reboot";
  public static final String F_INITIALIZE = "initialize";
  public static final String F_BUZZ = "buzz";
  public static final String F_CONNECT = "connect";
  public static final String F_AUTO_CONNECT = "autoConnect";
  
  public static final String A_CONNECT = "connect";
  
  private static final String A_GUIDE = "guide";
  private static final String A_INITIALIZE = "initialize";
  private static final String A_REBOOT = "reboot";
  private static final String A_BUZZ = "buzz";
  private static final String A_CONFIGURE = "configure";
  
  /**
   * Field names of the connect input format. callFconnect reads them back by name.
   */
  private static final String FIF_CONNECT_FORCE = "force";
  private static final String FIF_CONNECT_IP = "ip";
  private static final String FIF_CONNECT_NAME = "name";
  private static final String FIF_CONNECT_OWNER = "owner";
  private static final String FIF_CONNECT_PASSWORD = "password";
  private static final String FIF_CONNECT_DNS_ONLY = "dnsOnly";
  
  private static final String FIF_INITIALIZE_PASSWORD = "password";
  
  private static final String FIF_REBOOT_PASSWORD = "password";
  
  /**
   * Each of these input formats holds only the device server password, which the initialize and
   * reboot commands send after "L".
   */
  private static final TableFormat FIFT_INITIALIZE = new TableFormat(1, 1, "<" + FIF_INITIALIZE_PASSWORD + "><S><D=" + Lsres.get().getString("edsLoginPwd") + ">");
  private static final TableFormat FIFT_REBOOT = new TableFormat(1, 1, "<" + FIF_REBOOT_PASSWORD + "><S><D=" + Lsres.get().getString("edsLoginPwd") + ">");
  
  /**
   * Owner and name are replaced after every successful connect, and the description is built from
   * this record.
   */
  private ExternalDeviceServer deviceServer;
  
  /**
   * Set only after a fetch succeeds, so a failed fetch is retried on the next request.
   */
  private boolean sdfFetched;
  
  public ExternalDeviceServerContext(String name, ExternalDeviceServer deviceServer) {
    super(name);
    this.deviceServer = deviceServer;
  }
  
  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();
    
    updateDescription();
    
    // Field order matters because callFautoConnect passes positional values. For example, {false,
    // password, owner, name} fills dnsOnly, password, owner and name, and leaves ip and force
    // unset.
    TableFormat rf = new TableFormat(1, 1);
    rf.addField(FieldFormat.create("<" + FIF_CONNECT_DNS_ONLY + "><B><D=" + Lsres.get().getString("edsConnectionType") + "><S=<" + Lsres.get().getString("edsConnPermanent") + "=0><" + Lsres.get().getString("edsConnDdns") + "=1>>"));
    rf.addField(FieldFormat.create("<" + FIF_CONNECT_PASSWORD + "><S><D=" + Lsres.get().getString("edsLoginPwd") + ">"));
    rf.addField(FieldFormat.create("<" + FIF_CONNECT_OWNER + "><S><F=NE><A=" + deviceServer.getOwner() + "><D=" + Lsres.get().getString("dsOwnerName") + ">"));
    rf.addField(FieldFormat.create("<" + FIF_CONNECT_NAME + "><S><F=N><A=" + deviceServer.getName() + "><D=" + Lsres.get().getString("dsDeviceServerName") + ">"));
    // IP field is only offered for access method 0
    if (deviceServer.getAccessMethod() == 0) {
      rf.addField(FieldFormat.create("<" + FIF_CONNECT_IP + "><S><A=" + deviceServer.getIp() + "><D=" + Lsres.get().getString("edsIpAddr") + ">"));
    }
    rf.addField(FieldFormat.create("<" + FIF_CONNECT_FORCE + "><B><D=" + Lsres.get().getString("edsForceConnection") + ">"));
    
    // Binds the choices of the owner field to the user-listing expression.
    String ref = FIF_CONNECT_OWNER + "#choices";
    String exp = "{utilities:users()}";
    rf.addBinding(ref, exp);
    
    addFunctionDefinition(new FunctionDefinition(F_CONNECT, rf, TableFormat.EMPTY_FORMAT, Lsres.get().getString("edsConnectDs"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_AUTO_CONNECT, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("edsAutoConnectDs"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_BUZZ, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsBuzz"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_INITIALIZE, FIFT_INITIALIZE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsInitialize"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_REBOOT, FIFT_REBOOT, TableFormat.EMPTY_FORMAT, Cres.get().getString("reboot"), "default"));
    
    // Hidden from users; ConfigureDSAction calls it when the settings dialog is not saved.
    FunctionDefinition fd = new FunctionDefinition(F_LOGOUT, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, "Logout");
    fd.setHidden(true);
    addFunctionDefinition(fd);
    
    String iconId = "st_extdeviceserver";
    // The programmable icon is used only when a version is known and DeviceServerUtils accepts it.
    if (deviceServer.getVersion() != null) {
      if (DeviceServerUtils.isProgrammable(deviceServer.getVersion())) {
        iconId = "st_extdeviceserver_programmable";
      }
    }
    
    CallFunctionAction connectOp = new CallFunctionAction(A_CONNECT, Lsres.get().getString("edsConnectDs"), this, F_CONNECT);
    connectOp.setShowParamsDialog(true);
    // The completion message embeds the description as it was at setup. A later connect that
    // renames the device does not change it.
    connectOp.setCompletedMessage(Lsres.get().getString("edsConnectedDsToServer") + getDescription());
    connectOp.setDefault(true);
    addActionDefinition(connectOp);
    
    ServerActionDefinition conf = new ServerActionDefinition(A_CONFIGURE, Lsres.get().getString("dsConfigDs"), ConfigureDSAction.class);
    conf.setIcon("cm_properties");
    addActionDefinition(conf);
    
    CallFunctionAction op = new CallFunctionAction(A_BUZZ, Lsres.get().getString("dsBuzz"), this, F_BUZZ);
    addActionDefinition(op);
    
    op = new CallFunctionAction(A_REBOOT, Cres.get().getString("reboot"), this, F_REBOOT);
    op.setParamsDialogHeader(Lsres.get().getString("edsSpecifyDSPassword"));
    op.setShowParamsDialog(true);
    addActionDefinition(op);
    
    op = new CallFunctionAction(A_INITIALIZE, Lsres.get().getString("dsInitialize"), this, F_INITIALIZE);
    op.setParamsDialogHeader(Lsres.get().getString("edsSpecifyDSPassword"));
    op.setShowParamsDialog(true);
    op.setCompletedMessage(Lsres.get().getString("dsInitializedDs") + ": " + getDescription());
    addActionDefinition(op);
    
    addReplicateAction(false, ContextUtils.getTypeForClass(ExternalDeviceServerContext.class));
    
    addActionDefinition(new ShowGuideAction(A_GUIDE, Lsres.get().getString("edsTutorialConnectDSToLS"), this, "4_connectds"));
    
    setIconId(iconId);
    
    addHelpAction("ls_conref_external_device_server");
  }
  
  private void updateDescription() {
    setDescription(createDescription());
  }
  
  private String createDescription() {
    String nameStr = deviceServer.getOwner() + "." + deviceServer.getName() + " ";
    if ((deviceServer.getOwner().length() == 0) && (deviceServer.getName().length() == 0)) {
      nameStr = "";
    }
    
    return nameStr + " / " + deviceServer.getMac() + " (" + deviceServer.getIp() + (deviceServer.getVersion() != null ? ", " + deviceServer.getVersion() : "") + ")";
  }
  
  /**
   * Synchronized so that concurrent callers trigger only one fetch. IOException is wrapped so
   * callers handle a single exception type.
   */
  private synchronized void fetchSdf(CallerController caller) throws ContextException {
    if (!sdfFetched) {
      try {
        fetchAndProcessSdf(caller);
        
        sdfFetched = true;
      } catch (ContextException ex) {
        throw ex;
      } catch (IOException ex) {
        throw new ContextException(ex.getMessage(), ex);
      }
    }
  }
  
  @Override
  public List<VariableDefinition> getVariableDefinitions(CallerController caller) {
    // A fetch failure is only logged, and the definitions already present are still returned.
    try {
      fetchSdf(caller);
    } catch (ContextException ex) {
      Logger.getLogger("ag.device_server").warn("Error fetching SDF from " + toString(), ex);
    }
    return super.getVariableDefinitions(caller);
  }
  
  public DataTable callFconnect(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    
    DataRecord rec = parameters.rec();
    
    // The IP comes from the input only when the format has that field, which means access method
    // 0. Otherwise the stored IP is used.
    String ip = parameters.getFormat().hasField(FIF_CONNECT_IP) ? rec.getString(FIF_CONNECT_IP) : deviceServer.getIp();
    
    // Arguments are positional and must match the parent's connect input order: dnsOnly, access
    // method, mac, ip, port, password, owner, name, force.
    DataTable res = getParent().callFunction("connect", caller, new Object[] { rec.getBoolean(FIF_CONNECT_DNS_ONLY), deviceServer.getAccessMethod(), deviceServer.getMac(), ip, deviceServer.getPort(),
        rec.getString(FIF_CONNECT_PASSWORD), rec.getString(FIF_CONNECT_OWNER), rec.getString(FIF_CONNECT_NAME), rec.getBoolean(FIF_CONNECT_FORCE) });
    
    // The owner and name come from the parent's result rather than the input, so the record
    // follows whatever the parent assigned.
    String newOwner = res.rec().getString("owner");
    String newName = res.rec().getString("name");
    
    deviceServer.setOwner(newOwner);
    deviceServer.setName(newName);
    
    updateDescription();
    
    return null;
  }
  
  public DataTable callFautoConnect(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    try {
      // Only four values are passed, taken from the stored record. Failures are logged at info
      // level and swallowed, so this function never throws from the connect call.
      callFunction(F_CONNECT, caller, new Object[] { false, deviceServer.getPassword(), deviceServer.getOwner(), deviceServer.getName() });
      Logger.getLogger("ag.device_server").info("Auto-connected DeviceServer '" + getDescription() + "'");
    } catch (ContextException ex) {
      Logger.getLogger("ag.device_server").info("Failed to auto-connect Device Server '" + getDescription() + "'", ex);
    }
    return null;
  }
  
  public DataTable callFbuzz(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    try {
      // "B": buzz
      sendCommand(caller, "B", true);
      return null;
    } catch (ContextException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  public DataTable callFreboot(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    
    try {
      // "L" + password: log in, then "E": reboot
      sendCommand(caller, "L" + parameters.rec().getString(FIF_REBOOT_PASSWORD), true);
      // Unlike the login before it, the reboot command does not wait for a reply.
      sendCommand(caller, "E", false);
      return null;
    } catch (ContextException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  public DataTable callFinitialize(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    
    try {
      // "L" + password: log in, then "I": initialize
      sendCommand(caller, "L" + parameters.rec().getString(FIF_INITIALIZE_PASSWORD), true);
      // Both steps wait for replies, and the login must complete before "I" is sent.
      sendCommand(caller, "I", true);
      return null;
    } catch (ContextException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  public DataTable callFlogout(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    try {
      // "O": logout
      sendCommand(caller, "O", true);
      return null;
    } catch (ContextException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  @Override
  protected IncomingDSCommand sendCommandImpl(CallerController caller, String command, boolean waitForReply) throws IOException, ContextException {
    // The caller is not used; the command always goes to the stored deviceServer record.
    try {
      return sendCommand(deviceServer, command, waitForReply, null);
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  @Override
  protected String getPassword(CallerController caller) {
    // Returns an empty string, never null, when this caller has no password stored for this
    // context.
    String password = getContextPassword(caller);
    return password != null ? password : "";
  }
  
  /**
   * Passwords are kept in the caller's data keyed by this context's path, so different callers and
   * contexts do not share them.
   */
  private String getContextPassword(CallerController<ServerCallerData> caller) {
    return caller.getCallerData().getContextPasswords().get(getPath());
  }
  
  /**
   * Flow: probe with a bare login; if a password is needed, prompt for it, prefilled with the
   * stored one, and store it. Then open the property editor. If the editor result is not "saved",
   * log out; otherwise reboot, passing the stored password when one was needed.
   */
  public static class ConfigureDSAction extends ServerAction {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      ExternalDeviceServerContext ctx = (ExternalDeviceServerContext) getDefiningContext();
      
      boolean needPwd = true;
      
      try {
        // A bare "L" answered with code "A" means no password is required
        needPwd = !sendCommand(ctx.deviceServer, "L", true, null).getCode().equals("A");
      } catch (Exception ex) {}
      
      if (needPwd) {
        TableFormat tf = new TableFormat(1, 1, "<" + FIF_CONNECT_PASSWORD + "><S><D=" + Lsres.get().getString("edsSpecifyDSPassword") + ">");
        DataTable pwd = new DataTable(tf, true);
        
        String currentPassword = ctx.getPassword(getCallerController());
        if (currentPassword != null) {
          pwd.rec().setValue(FIF_CONNECT_PASSWORD, currentPassword);
        }
        
        pwd = getProcessor().editData(Lsres.get().getString("edsSpecifyDSPassword"), pwd);
        // A null result ends the action without storing a password or opening the settings editor.
        if (pwd == null) {
          return null;
        }
        
        setContextPassword(pwd.rec().getString(FIF_CONNECT_PASSWORD));
      }
      
      String option = getProcessor().editProperties(Lsres.get().getString("dsDsConfig"), false, false, true, false, ctx.getPath(), null, null, "ds_settings");
      // Any result other than "saved" leads to a logout instead of a reboot.
      if (!"saved".equals(option)) {
        ctx.callFunction(F_LOGOUT, getCallerController());
        return null;
      }
      if (needPwd) {
        // The stored password becomes the single reboot parameter. Without a password, reboot is
        // called with no parameters.
        ctx.callFunction(F_REBOOT, getCallerController(), new Object[] { getContextPassword() });
      } else {
        ctx.callFunction(F_REBOOT, getCallerController());
      }
      
      return null;
    }
    
    private void setContextPassword(String password) {
      ExternalDeviceServerContext ctx = (ExternalDeviceServerContext) getDefiningContext();
      CallerController<ServerCallerData> cc = getCallerController();
      cc.getCallerData().getContextPasswords().put(ctx.getPath(), password);
    }
    
    private String getContextPassword() {
      ExternalDeviceServerContext ctx = (ExternalDeviceServerContext) getDefiningContext();
      CallerController<ServerCallerData> cc = getCallerController();
      return cc.getCallerData().getContextPasswords().get(ctx.getPath());
    }
  }

  /**
   * Commands to device servers wait as long as the server's configuration tells for ordinary
   * device server commands.
   */
  private static IncomingDSCommand sendCommand(ExternalDeviceServer eds, String command, boolean waitForReply, ReplyCodeChecker replyCodeChecker) throws IOException, DeviceServerException
  {
    // The configured timeout is in seconds and is multiplied by 1000L in long arithmetic, so 30
    // becomes 30000 ms without int overflow.
    return DeviceServerManager.sendCommand(eds, command, waitForReply, replyCodeChecker, Server.getConfig().getTimeoutDsCommands() * 1000L);
  }
}
