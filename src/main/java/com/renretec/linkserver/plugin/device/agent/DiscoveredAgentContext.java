/*
 * Presents a discovered agent device server as a context whose functions and actions let an
 * operator connect it to this server, buzz, reboot, initialize or configure it. setupMyself
 * registers the function definitions and the actions that call them, and the callF methods
 * implement the matching functions. Most of those methods send short text commands through the
 * inherited sendCommand; sendCommandImpl forwards commands to DeviceServerManager with a timeout
 * the driver picks for the server's access method. Variable definitions are loaded lazily from the
 * device's SDF the first time they are asked for. Passwords are kept per caller in the caller
 * data, keyed by context path, and ConfigureDSAction uses them around its login probe, settings
 * editor and reboot.
 */
package com.renretec.linkserver.plugin.device.agent;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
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
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerManager;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerUtils;
import com.renretec.linkserver.plugin.device.agent.deviceservers.SdfEnabledContext;

import java.io.IOException;
import java.util.List;

public class DiscoveredAgentContext extends SdfEnabledContext {
  private static final String F_LOGOUT = "logout";
  private static final String F_REBOOT = "reboot";
  private static final String F_INITIALIZE = "initialize";
  private static final String F_BUZZ = "buzz";
  private static final String F_CONNECT = "connect";
  public static final String F_AUTO_CONNECT = "autoConnect";

  public static final String A_CONNECT = "connect";
  private static final String A_INITIALIZE = "initialize";
  private static final String A_REBOOT = "reboot";
  private static final String A_BUZZ = "buzz";
  private static final String A_CONFIGURE = "configure";

  private static final String FIF_CONNECT_FORCE = "force";
  private static final String FIF_CONNECT_IP = "ip";
  private static final String FIF_CONNECT_NAME = "name";
  private static final String FIF_CONNECT_OWNER = "owner";
  private static final String FIF_CONNECT_PASSWORD = "password";
  /**
   * The connect, initialize and reboot inputs all use the field name "password", so one name reads
   * the password from any of them.
   */
  private static final String FIF_INITIALIZE_PASSWORD = "password";
  private static final String FIF_REBOOT_PASSWORD = "password";
  /**
   * One-record input format (minimum and maximum 1) with a single string password field; it is the
   * input of the initialize function.
   */
  private static final TableFormat FIFT_INITIALIZE = new TableFormat(1, 1, "<" + FIF_INITIALIZE_PASSWORD + "><S><D=" + Lsres.get().getString("edsLoginPwd") + ">");
  private static final TableFormat FIFT_REBOOT = new TableFormat(1, 1, "<" + FIF_REBOOT_PASSWORD + "><S><D=" + Lsres.get().getString("edsLoginPwd") + ">");

  /**
   * Supplies the MAC, IP, port and access method for every command and description. Its owner and
   * name are overwritten after a successful connect.
   */
  private final ExternalDeviceServer deviceServer;
  /**
   * Guarded by the synchronized fetchSdf. It is set only after a successful fetch, so a failed
   * fetch is retried on the next request.
   */
  private boolean sdfFetched;
  private final AgentDeviceDriver driver;

  public DiscoveredAgentContext(AgentDeviceDriver driver, String name, ExternalDeviceServer deviceServer) {
    super(name);
    this.driver = driver;
    this.deviceServer = deviceServer;
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    updateDescription();

    // connect

    TableFormat rf = new TableFormat(1, 1);
    rf.addField(FieldFormat.create("<" + FIF_CONNECT_PASSWORD + "><S><D=" + Lsres.get().getString("edsLoginPwd") + ">"));
    rf.addField(FieldFormat.create("<" + FIF_CONNECT_OWNER + "><S><F=NE><A=" + deviceServer.getOwner() + "><D=" + Lsres.get().getString("dsOwnerName") + ">"));
    rf.addField(FieldFormat.create("<" + FIF_CONNECT_NAME + "><S><F=N><A=" + deviceServer.getName() + "><D=" + Lres.get().getString("discDeviceName") + ">"));
    // The IP field is only offered for access method 0
    if (deviceServer.getAccessMethod() == DeviceServerUtils.DS_ACCESS_METHOD_BROADCAST) {
        rf.addField(FieldFormat.create("<" + FIF_CONNECT_IP + "><S><A=" + deviceServer.getIp() + "><D=" + Lsres.get().getString("edsIpAddr") + ">"));
    }

    rf.addField(FieldFormat.create("<" + FIF_CONNECT_FORCE + "><B><D=" + Lres.get().getString("discForceConnection") + ">"));
    // Binds the owner field's choices to the expression, so the owner can be picked from the user
    // list.
    String ref = FIF_CONNECT_OWNER + "#choices";
    String exp = "{utilities:users()}";
    rf.addBinding(ref, exp);

    addFunctionDefinition(new FunctionDefinition(F_CONNECT, rf, TableFormat.EMPTY_FORMAT, Lres.get().getString("discConnectAgentToLs"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_AUTO_CONNECT, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lres.get().getString("discTryToAutoConnect"), "default"));

    addFunctionDefinition(new FunctionDefinition(F_BUZZ, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsBuzz"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_INITIALIZE, FIFT_INITIALIZE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsInitialize"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_REBOOT, FIFT_REBOOT, TableFormat.EMPTY_FORMAT, Cres.get().getString("reboot"), "default"));

    // Hidden logout function with no group. In this class it is called only from ConfigureDSAction
    // when the settings editor does not return "saved".
    FunctionDefinition fd = new FunctionDefinition(F_LOGOUT, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, "Logout");
    fd.setHidden(true);
    addFunctionDefinition(fd);


    // Default action, shown with a parameter dialog. Its completion message is built from the
    // description at setup time, so it keeps the old text after a later connect renames the
    // server.
    CallFunctionAction connectOp = new CallFunctionAction(A_CONNECT, Lres.get().getString("discConnectAgentToLs"), this, F_CONNECT);
    connectOp.setShowParamsDialog(true);
    connectOp.setCompletedMessage(Lres.get().getString("discConnectedAgentToServer")+getDescription());
    connectOp.setDefault(true);
    addActionDefinition(connectOp);

    // Runs ConfigureDSAction, which gets this context through getDefiningContext.
    ServerActionDefinition conf = new ServerActionDefinition(A_CONFIGURE, Lsres.get().getString("dsConfigDs"), ConfigureDSAction.class);
    conf.setIconId("cm_properties");
    addActionDefinition(conf);

    CallFunctionAction op = new CallFunctionAction(A_BUZZ, Lsres.get().getString("dsBuzz"), this, F_BUZZ);
    addActionDefinition(op);

    op = new CallFunctionAction(A_REBOOT, Cres.get().getString("reboot"), this, F_REBOOT);
    op.setParamsDialogHeader(Lres.get().getString("discSpecifyAgentPassword"));
    op.setShowParamsDialog(true);
    addActionDefinition(op);

    op = new CallFunctionAction(A_INITIALIZE, Lsres.get().getString("dsInitialize"), this, F_INITIALIZE);
    op.setParamsDialogHeader(Lres.get().getString("discSpecifyAgentPassword"));
    op.setShowParamsDialog(true);
    op.setCompletedMessage(Lres.get().getString("discInitializedAgent") + ": " + getDescription());
    addActionDefinition(op);

    addReplicateAction(false, ContextUtils.getTypeForClass(DiscoveredAgentContext.class));

    setIconId("st_discovered");
  }

  private void updateDescription() {
    setDescription(createDescription());
  }

  /**
   * Builds "owner.name  / mac (ip, version)". The name part ends in a space and is followed by " /
   * ", so two spaces appear. Example: owner "a", name "b", version null gives "a.b  / M (I)" for
   * MAC M and IP I. When owner and name are both empty, the result starts with " / ". When only
   * one is empty, the dot still appears, as in ".b  / M (I)".
   */
  private String createDescription() {
    String nameStr = deviceServer.getOwner() + "." + deviceServer.getName() + " ";
    if (deviceServer.getOwner().length() == 0 && deviceServer.getName().length() == 0) {
      nameStr = "";
    }
    return nameStr + " / " + deviceServer.getMac() + " (" + deviceServer.getIp() + (deviceServer.getVersion() != null ? (", " + deviceServer.getVersion()) : "") + ")";
  }

  /**
   * Synchronized so that concurrent callers fetch the SDF at most once while it succeeds. A
   * ContextException is rethrown unchanged, and an IOException is wrapped with its message.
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
    try {
      fetchSdf(caller);
    } catch (ContextException ex) {
      Log.DEVICESERVER.warn("Error fetching SDF from " + toString(), ex);
    }
    return super.getVariableDefinitions(caller);
  }

  /**
   * Uses the IP from the input record only when the input format has the IP field, which happens
   * for the broadcast access method; otherwise it uses the stored IP. It then calls the parent's
   * "connect" function with access method, MAC, IP, port, password, owner, name and force, in that
   * order.
   */
  public DataTable callFconnect(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    DataRecord rec = parameters.rec();
    String ip = parameters.getFormat().hasField(FIF_CONNECT_IP) ? rec.getString(FIF_CONNECT_IP) : deviceServer.getIp();
    DataTable res = getParent().callFunction("connect", caller, deviceServer.getAccessMethod(), deviceServer.getMac(), ip, deviceServer.getPort(), rec.getString(FIF_CONNECT_PASSWORD), rec.getString(FIF_CONNECT_OWNER), rec.getString(FIF_CONNECT_NAME), rec.getBoolean(FIF_CONNECT_FORCE));
    
    // The parent's reply may carry a different owner and name. They are stored back and the
    // description is rebuilt, so later descriptions show the new identity.
    String newOwner = res.rec().getString("owner");
    String newName = res.rec().getString("name");
    
    deviceServer.setOwner(newOwner);
    deviceServer.setName(newName);
    this.updateDescription();
    
    // Returns null because the connect function's output format is empty.
    return null;
  }

  /**
   * Calls this context's own connect function with the stored password, owner and name. A
   * ContextException is logged at info level and not rethrown, so a failed auto-connect still
   * returns normally.
   */
  public DataTable callFautoConnect(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    try {
      callFunction(F_CONNECT, caller, deviceServer.getPassword(), deviceServer.getOwner(), deviceServer.getName());
      Log.DEVICE_AGENT.info("Auto-connected Agent '" + getDescription() + "'");
    } catch (ContextException ex) {
      Log.DEVICE_AGENT.info("Failed to auto-connect Agent '" + getDescription() + "'", ex);
    }
    return null;
  }

  public DataTable callFbuzz(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    try {
      // Sends command "B" and waits for the reply. A ContextException passes through unchanged and
      // any other exception is wrapped with its message; the reboot, initialize and logout
      // functions below follow the same pattern.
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
      // Sends "L" followed by the entered password and waits for the reply. Only after that does
      // it send "E", without waiting for a reply.
      sendCommand(caller, "L" + parameters.rec().getString(FIF_REBOOT_PASSWORD), true);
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
      // Same login step as reboot, then sends "I" and waits for the reply, so a rejected login
      // stops before "I" is sent.
      sendCommand(caller, "L" + parameters.rec().getString(FIF_INITIALIZE_PASSWORD), true);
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
      // Sends "O" and waits for the reply.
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
    try {
      // Passes null as the fourth argument. The timeout depends on the device server's access
      // method. An IOException passes through and any other exception becomes a ContextException
      // with the same message.
      return DeviceServerManager.sendCommand(deviceServer, command, waitForReply, null, driver.getTimeout(deviceServer.getAccessMethod()));
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }

  @Override
  protected String getPassword(CallerController caller) {
    // Returns an empty string when the caller has no stored password for this context, so the
    // result is never null.
    String password = getContextPassword(caller);
    return password != null ? password : "";
  }

  private String getContextPassword(CallerController<ServerCallerData> caller) {
    // Looks up the caller data's password map under this context's path, so each caller keeps its
    // own password for each context.
    return caller.getCallerData().getContextPasswords().get(getPath());
  }

  /**
   * Probes whether a login needs a password and asks for one if it does. It then opens the
   * settings editor, sends logout if the settings were not saved, and reboots the device in every
   * case where the dialog was not cancelled.
   */
  public static class ConfigureDSAction extends ServerAction {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      DiscoveredAgentContext ctx = (DiscoveredAgentContext) getDefiningContext();
      
      boolean needPwd=true;
      
      // A login without password that is accepted means no password is needed
      try {
        // Sends a bare "L" and waits for the reply. Any exception leaves needPwd true, so the
        // password dialog is shown.
        needPwd = !DeviceServerManager.sendCommand(ctx.deviceServer, "L", true, null, ctx.driver.getTimeout(ctx.deviceServer.getAccessMethod())).getCode().equals("A");
      } catch (Exception ex) {}

      if (needPwd) {
        String passwordField = FIF_CONNECT_PASSWORD;
        DataTable pwd = new DataTable(new TableFormat(1, 1,
                "<" + passwordField + "><S><D=" + Lres.get().getString("discSpecifyAgentPassword") + ">"), true);
        // Fills the dialog with the caller's stored password for this context.
        String currentPassword = ctx.getPassword(this.getCallerController());
        if (currentPassword != null) {
          pwd.rec().setValue(passwordField, currentPassword);
        }

        // A null result means the dialog was cancelled, and the action ends without logging out or
        // rebooting.
        pwd = getProcessor().editData(Lres.get().getString("discSpecifyAgentPassword"), pwd);
        if (pwd == null) {
          return null;
        }

        // Saves the entered password in the caller data so getPassword and the reboot call below
        // use it.
        setContextPassword(pwd.rec().getString(passwordField));
      }

      // Opens the property editor for this context's path and the "ds_settings" group. Any result
      // code other than "saved" leads to the hidden logout function.
      String option = getProcessor().editProperties(Lres.get().getString("discAgentConfig"), false, false, true, false, ctx.getPath(), null, null, null, "ds_settings").getCode();
      if (!"saved".equals(option)) {
        ctx.callFunction(F_LOGOUT, this.getCallerController());
      }

      if (needPwd) {
        // Passes the stored password as the reboot input. Without a password the reboot function
        // is called with no parameters.
        ctx.callFunction(F_REBOOT, this.getCallerController(), getContextPassword());
      } else {
        ctx.callFunction(F_REBOOT, this.getCallerController());
      }
      return null;
    }

    /**
     * Writes into the same per-caller map that getContextPassword reads, keyed by the defining
     * context's path.
     */
    private void setContextPassword(String password) {
      DiscoveredAgentContext ctx = (DiscoveredAgentContext) getDefiningContext();
      CallerController<ServerCallerData> cc = this.getCallerController();
      cc.getCallerData().getContextPasswords().put(ctx.getPath(), password);
    }

    private String getContextPassword() {
      DiscoveredAgentContext ctx = (DiscoveredAgentContext) getDefiningContext();
      CallerController<ServerCallerData> cc = this.getCallerController();
      return cc.getCallerData().getContextPasswords().get(ctx.getPath());
    }
  }

}
