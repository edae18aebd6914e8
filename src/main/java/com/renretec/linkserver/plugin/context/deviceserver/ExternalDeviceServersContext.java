/*
 * Manages external device servers found on the local network. The discover function broadcasts an
 * echo command and merges the replies by MAC. It then probes each device for direct reachability
 * and version, and rebuilds the child contexts from scratch, one per device. The autoDiscover
 * function runs discover through the context manager and can then call autoConnect on every child.
 * The connect function runs a fixed command sequence against one device: server IP lookup, login,
 * version check, duplicate-connection check, owner and name lookup, configuration and a final E
 * command. It then registers or updates the matching device server entry on the server, and all
 * device traffic goes through the two private sendCommand overloads, which add the configured
 * command timeout.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.data.ExternalDeviceServer;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.ShowGuideAction;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerException;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerManager;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerUtils;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;
import com.renretec.linkserver.plugin.device.agent.deviceservers.OutgoingDSCommand;
import com.renretec.linkserver.plugin.device.agent.deviceservers.ReplyCodeChecker;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Context registered under the name external_device_servers; its discover and autoDiscover methods
 * are synchronized on the instance, so two discoveries cannot rebuild the children at the same
 * time.
 */
public class ExternalDeviceServersContext extends BaseServerContext<ServerContext, ServerContextManager>
{
  /**
   * Timeout handed to the out-of-band echo in isReachable; a device that does not answer within it
   * is treated as unreachable and switched to access method 0.
   */
  private static final int PING_TIMEOUT = 2000;
  
  private static final String LOCALHOST_IP = "127.0.0.1";
  
  /**
   * These function and action names repeat the string literals used in setupMyself and
   * callFautoDiscover, so renaming one here without changing those literals leaves the registered
   * definitions unchanged.
   */
  public static final String F_DISCOVER = "discover";
  
  public static final String F_AUTO_DISCOVER = "autoDiscover";
  
  public static final String F_CONNECT = "connect";
  
  public static final String A_AUTO_DISCOVER = "autoDiscover";
  
  public static final String A_GUIDE = "guide";
  
  public static final String A_CONNECT = "connect";
  
  public static final String A_DISCOVER = "discover";
  
  /**
   * Input field names of the connect function; each must match both the field declared in
   * FIFT_CONNECT and the key read from the record in callFconnect.
   */
  public static final String FIF_CONNECT_DNS_ONLY = "dnsOnly";
  
  public static final String FIF_CONNECT_ACCESS_METHOD = "accessMethod";
  
  public static final String FIF_CONNECT_MAC = "mac";
  
  public static final String FIF_CONNECT_IP = "ip";
  
  public static final String FIF_CONNECT_PORT = "port";
  
  public static final String FIF_CONNECT_PASSWORD = "password";
  
  public static final String FIF_CONNECT_OWNER = "owner";
  
  public static final String FIF_CONNECT_NAME = "name";
  
  public static final String FIF_CONNECT_FORCE = "force";
  
  /**
   * Boolean field of FIFT_AUTO_DISCOVER; callFautoDiscover reads it by the literal name to decide
   * whether to call autoConnect on each discovered child.
   */
  private static final String FIF_AUTO_DISCOVER_CONNECT = "connect";
  
  /**
   * Output of connect: owner then name, filled in that order by callFconnect.
   */
  private static final TableFormat FOFT_CONNECT = new TableFormat(1, 1);
  
  /**
   * Selection labels for the accessMethod field, keyed by the integer codes 0 to 3; the linked map
   * keeps insertion order, so the choices appear as 0, 1, 2, 3.
   */
  private static final Map<Object, String> ACCESS_METHODS = new LinkedHashMap<Object, String>();
  
  private static final TableFormat FIFT_AUTO_DISCOVER;
  
  /**
   * Columns of the discover result; callFdiscover adds values in exactly this order (mac, ip,
   * port, owner, name, accessMethod), so adding or reordering a field needs the same change there.
   */
  private static final TableFormat FOFT_DISCOVER;
  
  private static final TableFormat FIFT_CONNECT;
  
  /**
   * Number of broadcast attempts during discovery; the configured broadcast timeout is split
   * evenly across them.
   */
  private static final int DISCOVERY_RETRIES = 3;
  
  /**
   * Shared checker passed to most connect-time commands so that a reply with an unexpected code
   * aborts the sequence with a DeviceServerException.
   */
  private static final ReplyCodeChecker DEFAULT_REPLY_CODE_CHECKER;
  
  static
  {
    FOFT_CONNECT.addField("<owner><S>");
    FOFT_CONNECT.addField("<name><S>");
    
    // Codes 0 to 3 are the access method values used elsewhere: 0 is the fallback chosen in
    // discovery, 1 is assumed for every broadcast reply, and 2 and 3 make callFconnect open a
    // channel.
    ACCESS_METHODS.put(Integer.valueOf(0), Lsres.get().getString("edsAccessMethodBroadcast"));
    ACCESS_METHODS.put(Integer.valueOf(1), Lsres.get().getString("edsAccessMethodUdpOob"));
    ACCESS_METHODS.put(Integer.valueOf(2), Lsres.get().getString("edsAccessMethodTcpInb"));
    ACCESS_METHODS.put(Integer.valueOf(3), Lsres.get().getString("edsAccessMethodTelnet"));
    FIFT_AUTO_DISCOVER = new TableFormat(1, 1, "<connect><B><D=" + Lsres.get().getString("edsAutoConnectDs") + ">");
    FOFT_DISCOVER = new TableFormat();
    FOFT_DISCOVER.addField("<mac><S>");
    FOFT_DISCOVER.addField("<ip><S>");
    FOFT_DISCOVER.addField("<port><I>");
    FOFT_DISCOVER.addField("<owner><S>");
    FOFT_DISCOVER.addField("<name><S>");
    FOFT_DISCOVER.addField("<accessMethod><I>");
    
    FIFT_CONNECT = new TableFormat(1, 1);
    // Field order here is the parameter dialog order; callFconnect reads fields by name, so
    // reordering does not affect it.
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_DNS_ONLY + ">" + "<B><D=" + Lsres.get().getString("edsConnectionType") + "><S=" + "<" + Lsres.get().getString("edsConnPermanent") + "=0>" + "<" + Lsres.get().getString("edsConnDdns") + "=1>" + ">"));
    
    FieldFormat ff = FieldFormat.create("<" + FIF_CONNECT_ACCESS_METHOD + ">" + "<I><A=1><D=" + Lsres.get().getString("edsAccessMethod") + ">");
    ff.setSelectionValues(ACCESS_METHODS);
    FIFT_CONNECT.addField(ff);
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_MAC + ">" + "<S><F=N><D=" + Lsres.get().getString("edsMacAddr") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_IP + ">" + "<S><D=" + Lsres.get().getString("edsIpAddr") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_PORT + ">" + "<I><F=N><D=" + Lsres.get().getString("edsPortNumber") + ">"));
    
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_PASSWORD + ">" + "<S><D=" + Lsres.get().getString("edsLoginPwd") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_OWNER + ">" + "<S><F=NE><D=" + Lsres.get().getString("dsOwnerName") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_NAME + ">" + "<S><F=N><D=" + Lsres.get().getString("dsDeviceServerName") + ">"));
    
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_FORCE + ">" + "<B><D=" + Lsres.get().getString("edsForceConnection") + ">"));
    
    // The owner field offers the server's users as choices, and the access method toggles which
    // address field is editable: with 0 only mac is enabled, with any other value only ip. For
    // example, picking method 2 disables mac and enables ip.
    String ref = FIF_CONNECT_OWNER + "#choices";
    String exp = "{utilities:users()}";
    FIFT_CONNECT.addBinding(ref, exp);
    ref = FIF_CONNECT_MAC + "#enabled";
    exp = "{" + FIF_CONNECT_ACCESS_METHOD + "} == 0";
    FIFT_CONNECT.addBinding(ref, exp);
    ref = FIF_CONNECT_IP + "#enabled";
    exp = "{" + FIF_CONNECT_ACCESS_METHOD + "} != 0";
    FIFT_CONNECT.addBinding(ref, exp);
    
    // Accepts only "A" and "C" reply codes, anything else is reported as an error
    DEFAULT_REPLY_CODE_CHECKER = new ReplyCodeChecker<OutgoingDSCommand, IncomingDSCommand>() {
      @Override
      public boolean check(OutgoingDSCommand command, IncomingDSCommand reply) throws DeviceServerException {
        if ((!reply.getCode().equals("A")) && (!reply.getCode().equals("C")))
        {
          // The message gets the reply, a description of its code and the original command, in
          // that argument order.
          throw new DeviceServerException(MessageFormat.format(Lsres.get().getString("edsDsReplied"), new Object[] { reply, DeviceServerUtils.getErrorDescription(reply.getCode()), command }));
        }
        return true;
      }
    };
  }
  
  /**
   * The context name must match the one callFautoDiscover looks up through the server's context
   * manager, since that call resolves this context by name.
   */
  public ExternalDeviceServersContext()
  {
    super("external_device_servers");
  }
  
  @Override
  public void setupPermissions()
  {
    // Super runs first so that the admin permissions set afterwards replace whatever the base
    // class assigned.
    super.setupPermissions();
    setPermissions(ServerPermissionChecker.getAdminPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    this.setDescription(Lsres.get().getString("edsExternalDss"));
    // Discover takes no input and returns FOFT_DISCOVER rows; autoDiscover takes the auto-connect
    // flag and returns an empty format; connect takes FIFT_CONNECT and returns owner and name.
    FunctionDefinition discFd = new FunctionDefinition("discover", TableFormat.EMPTY_FORMAT, ExternalDeviceServersContext.FOFT_DISCOVER, Lsres.get().getString("edsDiscoverLocalDss"), "default");
    
    this.addFunctionDefinition(discFd);
    FunctionDefinition autoDiscFd = new FunctionDefinition("autoDiscover", ExternalDeviceServersContext.FIFT_AUTO_DISCOVER, TableFormat.EMPTY_FORMAT, Lsres.get().getString("edsDiscoverAndConnect"), "default");
    
    this.addFunctionDefinition(autoDiscFd);
    FunctionDefinition connFd = new FunctionDefinition("connect", ExternalDeviceServersContext.FIFT_CONNECT, ExternalDeviceServersContext.FOFT_CONNECT, Lsres.get().getString("edsConnectDs"), "default");
    
    this.addFunctionDefinition(connFd);
    
    // Discover is the default action; autoDiscover and connect open a parameter dialog before
    // calling, and connect shows a success message on completion.
    CallFunctionAction discOp = new CallFunctionAction("discover", Lsres.get().getString("edsDiscoverDss"), this, "discover");
    discOp.setIcon("cm_discover");
    discOp.setDefault(true);
    this.addActionDefinition(discOp);
    CallFunctionAction autoDiscOp = new CallFunctionAction("autoDiscover", Lsres.get().getString("edsDiscoverAndConnect"), this, "autoDiscover");
    autoDiscOp.setShowParamsDialog(true);
    this.addActionDefinition(autoDiscOp);
    CallFunctionAction connectOp = new CallFunctionAction("connect", Lsres.get().getString("edsConnectDs"), this, "connect");
    connectOp.setShowParamsDialog(true);
    connectOp.setCompletedMessage(Lsres.get().getString("acOpCompletedSuccessfully"));
    this.addActionDefinition(connectOp);
    
    // Replication is offered for child contexts of the ExternalDeviceServerContext type, the type
    // discover creates for each device.
    this.addReplicateAction(true, new String[] { ContextUtils.getTypeForClass(ExternalDeviceServerContext.class) });
    
    this.addActionDefinition(new ShowGuideAction("guide", Lsres.get().getString("edsTutorialConnectDSToLS"), this, "4_connectds"));
    
    this.setIconId("st_extdeviceservers");
    
    this.addHelpAction("ls_conref_external_device_servers");
    // The children are the per-device contexts that discover destroys and re-adds on each run.
    this.setVisibleChildrenAutoManagement(true);
  }
  
  /**
   * Builds the result and the child list in three passes: collect broadcast replies into a map
   * keyed by MAC, probe each entry for reachability and version, then replace all children. The
   * caller gets a feedback message before the broadcast starts. A failure of the broadcast itself
   * aborts with a ContextException before any child is touched; probe failures are only logged.
   */
  public synchronized DataTable callFdiscover(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable res = new DataTable(def.getOutputFormat());
    
    OutgoingDSCommand echo = new OutgoingDSCommand("X");
    List<IncomingDSCommand> replies = null;
    
    // TreeMap keyed by MAC: several replies from one device collapse into one entry, the last one
    // winning, and later iteration runs in ascending MAC order.
    Map<String, ExternalDeviceServer> macToDs = new TreeMap<String, ExternalDeviceServer>();
    
    caller.sendFeedback(Lsres.get().getString("edsDiscoveryStarted"));
    
    try
    {
      // The per-attempt timeout is the configured broadcast timeout in milliseconds divided by
      // DISCOVERY_RETRIES: a setting of 6 seconds gives 6000 / 3 = 2000 ms per attempt, and 5
      // seconds gives 1666 ms by integer division.
      replies = echo.sendViaUdpBroadcast(65535, Server.getConfig().getTimeoutDsBroadcastCommands() * 1000 / DISCOVERY_RETRIES, DISCOVERY_RETRIES);
    } catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("edsErrSendingBcastCmd") + ex.getMessage(), ex);
    }
    
    int i = 1;
    for (IncomingDSCommand reply : replies)
    {
      // Reply parameters 0, 4 and 5 give MAC, owner and name; the IP comes from the UDP sender
      // address rather than from the payload.
      String mac = reply.getParameter(0);
      String ip = reply.getSenderAddress().getHostAddress();
      String owner = reply.getParameter(4);
      String dsname = reply.getParameter(5);
      // Every reply starts as access method 1 with that method's default port; the next loop may
      // downgrade it to 0.
      int accessMethod = 1;
      
      ExternalDeviceServer eds = new ExternalDeviceServer(mac, ip, DeviceServerManager.getDefaultPort(1), owner, dsname, accessMethod);
      
      macToDs.put(mac, eds);
      
      i++;
    }
    
    List<ExternalDeviceServer> edss = new LinkedList<ExternalDeviceServer>();
    
    for (ExternalDeviceServer eds : macToDs.values())
    {
      
      try
      {
        // Fall back to broadcast access when the device can't be reached directly
        if ((eds.getIp().equals("127.0.0.1")) || (!isReachable(eds)))
        {
          
          eds.setAccessMethod(0);
          eds.setPort(DeviceServerManager.getDefaultPort(0));
        }
      }
      catch (Exception ex)
      {
        // If the check throws, the entry keeps its current access method and still gets a version
        // query.
        Logger.getLogger("ag.device_server").warn("Error checking availability of IP: " + eds.getIp(), ex);
      }
      
      try
      {
        // The version query uses the per-entry overload with no reply checker, so only an A reply
        // stores a version; other codes and errors leave the version as it was, and the device is
        // still listed.
        IncomingDSCommand ans = sendCommand(eds, "V", true, null);
        if (ans.getCode().equals("A"))
          eds.setVersion(ans.getParameter(0));
      }
      catch (Exception ex)
      {
        Logger.getLogger("ag.device_server").warn("Error getting version of external device server", ex);
      }
      edss.add(eds);
    }
    
    // All existing children are destroyed before new ones are added, so a device missing from this
    // round disappears from the tree.
    for (Context child : getChildren(this.getContextManager().getCallerController()))
    {
      child.destroy(false);
    }
    
    for (ExternalDeviceServer eds : edss)
    {
      res.addRecord().addString(eds.getMac()).addString(eds.getIp()).addInt(eds.getPort()).addString(eds.getOwner()).addString(eds.getName()).addInt(eds.getAccessMethod());
      
      // Each device gets a result row and a child context built from the same entry, so the table
      // and the children follow the same MAC order.
      addChild(new ExternalDeviceServerContext(macToContextName(eds.getMac()), eds));
    }
    
    return res;
  }
  
  /**
   * Resolves the external_device_servers context by name and calls discover on it, so the children
   * reflect the new discovery before autoConnect is called on each. With the connect flag false
   * only discovery runs. Both calls use the context manager's caller controller, not the caller
   * passed in. Always returns null, matching the empty output format.
   */
  public synchronized DataTable callFautoDiscover(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    ServerContext<?, ?> con = (ServerContext<?, ?>) Server.getContextManager().get("external_device_servers", this.getContextManager().getCallerController());
    con.callFunction("discover", this.getContextManager().getCallerController());
    if (parameters.rec().getBoolean("connect"))
    {
      for (Context child : con.getChildren(this.getContextManager().getCallerController()))
      {
        child.callFunction("autoConnect", this.getContextManager().getCallerController());
      }
    }
    return null;
  }
  
  /**
   * Returns true only if an out-of-band echo to the device's IP, on the default port of access
   * method 1, completes within PING_TIMEOUT; any exception, including a timeout, yields false.
   */
  private boolean isReachable(ExternalDeviceServer eds)
  {
    try
    {
      DeviceServerManager.sendOutOfBand(eds.getIp(), DeviceServerManager.getDefaultPort(1), new OutgoingDSCommand("X"), true, PING_TIMEOUT);
      
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  
  /**
   * Dots are the only characters replaced; for example 00.1A.2B.3C.4D.5E becomes
   * 00_1A_2B_3C_4D_5E.
   */
  private String macToContextName(String mac)
  {
    return mac.replace(".", "_");
  }
  
  /**
   * Requires a non-null password and sends it appended to L with no reply checker; any reply code
   * other than A throws with that code in the message, so callFconnect stops before the version
   * check.
   */
  private void loginToDeviceServer(ByteChannel channel, int accessMethod, String ip, String mac, int port, String password) throws IOException, DeviceServerException, SyntaxErrorException, InterruptedException
  {
    if (password == null)
      throw new DeviceServerException(Lsres.get().getString("edsDsPwdRequired"));
    String command = "L" + password;
    IncomingDSCommand reply = sendCommand(channel, accessMethod, ip, mac, port, command, true, null);
    
    if (!reply.getCode().equals("A"))
    {
      throw new DeviceServerException(MessageFormat.format(Lsres.get().getString("edsDsLoginErr"), new Object[] { reply.getCode() }));
    }
  }
  
  /**
   * Returns true at once for programmable firmware, skipping the range checks. Otherwise the
   * version value must lie in 332..349 or 363..999 unless force is set: 340 and 363 pass, while
   * 331, 355 and 1000 throw. With force every version passes and false is returned.
   */
  private boolean checkDsVersion(ByteChannel channel, int accessMethod, String ip, String mac, int port, boolean force) throws ContextException, DeviceServerException, InterruptedException, SyntaxErrorException, IOException
  {
    IncomingDSCommand reply = sendCommand(channel, accessMethod, ip, mac, port, "V", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    
    String versionStr = reply.getParameter(0);
    if (DeviceServerUtils.isProgrammable(versionStr))
      return true;
    int version = DeviceServerUtils.getFirmwareVersionValue(versionStr);
    
    // Firmware versions outside the supported ranges can only be connected with the force flag
    if ((!force) && ((version < 332) || ((version >= 350) && (version < 363)) || (version >= 1000)))
    {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("edsDsFirmwareNoAutoconn"), new Object[] { versionStr }));
    }
    
    return false;
  }
  
  private void ensureNotAlreadyConnected(ByteChannel channel, int accessMethod, String ip, String mac, int port, String serverIP) throws ContextException, NumberFormatException, DeviceServerException, InterruptedException, SyntaxErrorException, IOException
  {
    IncomingDSCommand reply = sendCommand(channel, accessMethod, ip, mac, port, "GIP", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    
    String dsip = reply.getParameter(0);
    
    reply = sendCommand(channel, accessMethod, ip, mac, port, "GDI", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    
    String destIp = reply.getParameter(0);
    
    reply = sendCommand(channel, accessMethod, ip, mac, port, "GDP", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    
    // Integer.valueOf throws NumberFormatException for a non-numeric reply, which callFconnect
    // wraps in its ContextException.
    int destPort = Integer.valueOf(reply.getParameter(0)).intValue();
    
    reply = sendCommand(channel, accessMethod, ip, mac, port, "GTP", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    
    // The shared checker also lets a C reply through; in that case the protocol is taken as 1, and
    // below server login is taken as enabled, which both push toward the already-configured
    // verdict.
    String proto = reply.getCode().equals("A") ? reply.getParameter(0) : "1";
    
    reply = sendCommand(channel, accessMethod, ip, mac, port, "GTL", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    
    boolean lsLoginEnabled = reply.getCode().equals("A") ? reply.getParameter(0).equals("1") : true;
    
    Logger.getLogger("ag.device_server").info("DS destination '" + destIp + ":" + destPort + "', protocol '" + proto + "', server login " + (lsLoginEnabled ? "enabled" : "disabled"));
    
    if ((!dsip.equals("127.0.0.1")) && (destIp.equals(serverIP)) && (destPort == Server.getConfig().getDeviceServerPort()) && (proto.equals("1")) && (lsLoginEnabled))
    {
      throw new ContextException(Lsres.get().getString("edsSeemsToBeConfigured"));
    }
  }
  
  /**
   * Registers a new device server by calling add on the owner's device servers context, with the
   * bean converted to add's input format. It then reads the stored deviceServerInfo back from the
   * child named dsName, so the returned bean carries the server's values rather than only the
   * three fields set here. Failures of add are rewrapped with the registration error text.
   */
  private DeviceServer createNewDs(String password, String dsOwner, String dsName) throws ContextException
  {
    Context deviceServersContext = Server.getContextManager().get(ContextUtils.deviceServersContextName(dsOwner), this.getContextManager().getCallerController());
    
    DeviceServer newDs = new DeviceServer();
    newDs.setOwner(dsOwner);
    newDs.setName(dsName);
    newDs.setPassword(password);
    
    try
    {
      DataTable parameters = DataTableConversion.beanToTable(newDs, deviceServersContext.getFunctionDefinition("add").getInputFormat(), false);
      
      deviceServersContext.callFunction("add", this.getContextManager().getCallerController(), parameters);
    }
    catch (Exception ex2)
    {
      throw new ContextException(Lsres.get().getString("dsErrRegisteringDs") + ": " + ex2.getMessage(), ex2);
    }
    
    DataTable dst = deviceServersContext.getChild(dsName, this.getContextManager().getCallerController()).getVariable("deviceServerInfo", this.getContextManager().getCallerController());
    
    newDs = DataTableConversion.beanFromTable(dst, DeviceServer.class, dst.getFormat(), true);
    return newDs;
  }
  
  /**
   * Loads the existing entry's deviceServerInfo into a bean and overwrites its password with the
   * given one; a differing password is only logged.
   */
  private DeviceServer processExistingDs(String password, String dsOwner, String dsName) throws ContextException
  {
    Context con = Server.getContextManager().get(ContextUtils.deviceServerContextName(dsOwner, dsName), this.getContextManager().getCallerController());
    
    DataTable dst = con.getVariable("deviceServerInfo", this.getContextManager().getCallerController());
    
    DeviceServer existingDs = DataTableConversion.beanFromTable(dst, DeviceServer.class, dst.getFormat(), true);
    
    Logger.getLogger("ag.device_server").info("Device Server '" + dsOwner + "." + dsName + "' was already registered on the server, updating its settings");
    
    if (!existingDs.getPassword().equals(password))
    {
      Logger.getLogger("ag.device_server").info("Changing password for the existing Device Server");
    }
    
    existingDs.setPassword(password);
    return existingDs;
  }
  
  /**
   * Writes the bean back as the deviceServerInfo variable, converted to that variable's declared
   * format; errors are rewrapped with the update error text.
   */
  private void updateDsSettings(String dsOwner, String dsName, DeviceServer newDs) throws ContextException
  {
    Context newdscon = Server.getContextManager().get(ContextUtils.deviceServerContextName(dsOwner, dsName), this.getContextManager().getCallerController());
    try
    {
      DataTable value = DataTableConversion.beanToTable(newDs, newdscon.getVariableDefinition("deviceServerInfo").getFormat(), true);
      
      newdscon.setVariable("deviceServerInfo", this.getContextManager().getCallerController(), value);
    }
    catch (ContextException ex)
    {
      throw new ContextException(Lsres.get().getString("edsErrUpdatingDsInfo") + ex.getMessage(), ex);
    }
  }
  
  /**
   * Chooses the path by whether the owner.name device server context already exists: an existing
   * entry is updated in place, a missing one is created through add.
   */
  private DeviceServer createOrGetRegisteredDs(String password, String dsOwner, String dsName) throws ContextException
  {
    Context dsCon = Server.getContextManager().get(ContextUtils.deviceServerContextName(dsOwner, dsName), this.getContextManager().getCallerController());
    
    DeviceServer newDs;
    if (dsCon != null)
    {
      newDs = processExistingDs(password, dsOwner, dsName);
    }
    else{
      newDs = createNewDs(password, dsOwner, dsName);
    }return newDs;
  }
  
  /**
   * Sends configuration commands in a fixed order, each checked by the shared checker, so the
   * first rejected command throws and the remaining ones are never sent. Owner and name are always
   * written. With dnsOnly a short set writes serverIP and the device server port; otherwise a
   * longer set ends by writing serverIP and the same port as the destination.
   */
  private void configureDs(ByteChannel channel, int accessMethod, String ip, String mac, String dsOwner, String dsName, boolean dnsOnly, int port, String serverIP) throws DeviceServerException, InterruptedException, SyntaxErrorException, IOException
  {
    sendCommand(channel, accessMethod, ip, mac, port, "SON" + dsOwner, true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    
    sendCommand(channel, accessMethod, ip, mac, port, "SDN" + dsName, true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    
    // The ip is written to the device only for access method 0.
    if (accessMethod == 0)
    {
      sendCommand(channel, accessMethod, ip, mac, port, "SIP" + ip, true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      
    }
    
    sendCommand(channel, accessMethod, ip, mac, port, "SAR1", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    
    if (dnsOnly)
    {
      
      sendCommand(channel, accessMethod, ip, mac, port, "SDD1", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      
      sendCommand(channel, accessMethod, ip, mac, port, "SLI" + serverIP, true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      
      sendCommand(channel, accessMethod, ip, mac, port, "SLP" + String.valueOf(Server.getConfig().getDeviceServerPort()), true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      
    }
    else {
      sendCommand(channel, accessMethod, ip, mac, port, "SDD0", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      sendCommand(channel, accessMethod, ip, mac, port, "SCT10", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      sendCommand(channel, accessMethod, ip, mac, port, "STP1", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      sendCommand(channel, accessMethod, ip, mac, port, "STL1", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      sendCommand(channel, accessMethod, ip, mac, port, "SRM1", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      sendCommand(channel, accessMethod, ip, mac, port, "SCM0", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      
      sendCommand(channel, accessMethod, ip, mac, port, "SDI" + serverIP, true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
      
      int destPort = Server.getConfig().getDeviceServerPort();
      sendCommand(channel, accessMethod, ip, mac, port, "SDP" + String.valueOf(destPort), true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
    }
  }
  
  /**
   * Order matters: the server IP is needed by the duplicate check and by configureDs, login must
   * precede the queries, and owner and name must be known before the user account check and
   * registration. Every exception, including ContextExceptions from these steps, is rewrapped with
   * the connect error prefix. The channel opened for methods 2 and 3 is closed in finally whatever
   * the outcome.
   */
  public DataTable callFconnect(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    ByteChannel channel = null;
    try
    {
      DataRecord rec = parameters.rec();
      boolean dnsOnly = rec.getBoolean("dnsOnly").booleanValue();
      int accessMethod = rec.getInt("accessMethod").intValue();
      String mac = rec.getString("mac");
      String ip = rec.getString("ip");
      Integer portval = rec.getInt("port");
      String password = rec.getString("password");
      String dsOwner = rec.getString("owner");
      String dsName = rec.getString("name");
      boolean force = rec.getBoolean("force").booleanValue();
      
      // At least one of mac and ip must be non-empty; which one is used depends on the access
      // method.
      if (((mac == null) || (mac.length() == 0)) && ((ip == null) || (ip.length() == 0)))
      {
        throw new ContextException(Lsres.get().getString("edsSpecifyMacOrIp"));
      }
      
      // An empty port falls back to the default for the chosen access method.
      int port = portval != null ? portval.intValue() : DeviceServerManager.getDefaultPort(accessMethod);
      
      // Only methods 2 and 3 use a channel; for 0 and 1 the channel stays null and commands are
      // addressed by ip and mac.
      if ((accessMethod == 2) || (accessMethod == 3))
      {
        channel = DeviceServerManager.connectToDeviceServer(ip, port);
      }
      
      String serverIP = null;
      // A configured server IP wins; with an empty setting the device is asked via T, and the
      // first reply parameter is used.
      if (Server.getConfig().getServerIp().length() > 0)
      {
        serverIP = Server.getConfig().getServerIp();
      }
      else {
        serverIP = sendCommand(channel, accessMethod, ip, mac, port, "T", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER).getParameter(0);
      }
      
      Logger.getLogger("ag.device_server").info("Server IP for '" + this.toDetailedString() + "' is: " + serverIP);
      
      loginToDeviceServer(channel, accessMethod, ip, mac, port, password);
      
      checkDsVersion(channel, accessMethod, ip, mac, port, force);
      
      // Force skips the duplicate-connection check as well as relaxing the firmware check.
      if (!force)
      {
        ensureNotAlreadyConnected(channel, accessMethod, ip, mac, port, serverIP);
      }
      
      // Owner and name left empty in the dialog are read from the device.
      if (dsOwner == null)
      {
        IncomingDSCommand reply = sendCommand(channel, accessMethod, ip, mac, port, "GON", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
        
        dsOwner = reply.getParameter(0);
      }
      if (dsName == null)
      {
        IncomingDSCommand reply = sendCommand(channel, accessMethod, ip, mac, port, "GDN", true, ExternalDeviceServersContext.DEFAULT_REPLY_CODE_CHECKER);
        
        dsName = reply.getParameter(0);
      }
      // The owner must have a user context on the server; otherwise connect fails before any
      // configuration is written to the device.
      Context con = Server.getContextManager().get(ContextUtils.userContextName(dsOwner), caller);
      if (con == null)
      {
        throw new ContextException(Lsres.get().getString("edsUserAccountNotAvail") + dsOwner);
      }
      
      configureDs(channel, accessMethod, ip, mac, dsOwner, dsName, dnsOnly, port, serverIP);
      
      DeviceServer newDs = createOrGetRegisteredDs(password, dsOwner, dsName);
      
      // dnsOnly also sets the register-in-DNS flag on the stored entry.
      if (dnsOnly)
      {
        newDs.setRegisterindns(true);
      }
      
      updateDsSettings(dsOwner, dsName, newDs);
      
      EventHelper.fireInfoEvent("administration", EventLevel.INFO, Lsres.get().getString("edsExtDsConnected") + newDs);
      
      // The final E command is sent without waiting for a reply, so no reply code is checked.
      sendCommand(channel, accessMethod, ip, mac, port, "E", false, null);
      
      // The result record holds owner then name, which may be the values read from the device.
      return new DataTable(new DataRecord(def.getOutputFormat()).addString(dsOwner).addString(dsName));
    }
    catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("edsErrConnectingDsToLs") + ex.getMessage(), ex);
    }
    finally
    {
      // Closing failures are only logged, so they cannot replace an exception already thrown from
      // the try block.
      if (channel != null)
        try
        {
          channel.close();
        } catch (IOException ex)
        {
          Logger.getLogger("ag.device_server").warn("Error closing external DS communication channel", ex);
        }
    }
  }

  /**
   * Commands to device servers wait as long as the server's configuration tells for ordinary
   * device server commands.
   */
  private static IncomingDSCommand sendCommand(ExternalDeviceServer eds, String command, boolean waitForReply, ReplyCodeChecker replyCodeChecker) throws IOException, DeviceServerException
  {
    // The seconds value is multiplied by 1000L, a long, so a large setting cannot overflow int; a
    // setting of 10 gives 10000 ms.
    return DeviceServerManager.sendCommand(eds, command, waitForReply, replyCodeChecker, Server.getConfig().getTimeoutDsCommands() * 1000L);
  }

  /**
   * Same timeout conversion as the per-entry overload; channel may be null for access methods 0
   * and 1, as callFconnect passes it.
   */
  private static IncomingDSCommand sendCommand(ByteChannel channel, int accessMethod, String ip, String mac, int port, String command, boolean waitForReply, ReplyCodeChecker replyCodeChecker) throws DeviceServerException
  {
    return DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, command, waitForReply, replyCodeChecker, Server.getConfig().getTimeoutDsCommands() * 1000L);
  }
}
