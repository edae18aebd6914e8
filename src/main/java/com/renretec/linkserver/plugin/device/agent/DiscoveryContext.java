/*
 * Discovers agents on the network and connects them to this server, and publishes both tasks as
 * functions and actions of a "discovery" context. The discover function broadcasts an echo command
 * and keeps one entry per MAC. It picks out-of-band or broadcast access for each entry with a
 * ping, reads the firmware version, and rebuilds every child context from the results. The
 * autoDiscover function runs discover first and can then call autoConnect on each new child, so it
 * relies on the children that discover has just rebuilt. The connect function drives one agent
 * through a fixed, checked command sequence over a channel it opens and always closes. The table
 * formats the functions use are filled in by the static block at the end of the class.
 */
package com.renretec.linkserver.plugin.device.agent;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.ExternalDeviceServer;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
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

public class DiscoveryContext<C extends ServerContext> extends BaseServerContext<ServerContext, com.renretec.aggregate.common.server.ServerContextManager>
{
  /**
   * Timeout in milliseconds for the single echo that isReachable sends.
   */
  private static final int PING_TIMEOUT = 2000;
  /**
   * Loopback address: a discovered agent reporting it is forced to broadcast access, and an agent
   * whose own address equals it is never treated as already connected.
   */
  private static final String LOCALHOST_IP = "127.0.0.1";
  
  public static final String F_DISCOVER = "discover";
  public static final String F_AUTO_DISCOVER = "autoDiscover";
  public static final String F_CONNECT = "connect";
  public static final String A_AUTO_DISCOVER = "autoDiscover";
  public static final String A_CONNECT = "connect";
  public static final String A_DISCOVER = "discover";
  
  public static final String FIF_CONNECT_ACCESS_METHOD = "accessMethod";
  public static final String FIF_CONNECT_MAC = "mac";
  public static final String FIF_CONNECT_IP = "ip";
  public static final String FIF_CONNECT_PORT = "port";
  public static final String FIF_CONNECT_PASSWORD = "password";
  public static final String FIF_CONNECT_OWNER = "owner";
  public static final String FIF_CONNECT_NAME = "name";
  public static final String FIF_CONNECT_FORCE = "force";
  
  private static final String FIF_AUTO_DISCOVER_CONNECT = "connect";
  
  /**
   * Output of connect: a single record whose owner and name fields are added in the static block,
   * in the order callFconnect writes them.
   */
  private static final TableFormat FOFT_CONNECT = new TableFormat(1, 1);
  /**
   * Access method codes 0 to 3 mapped to their labels; a LinkedHashMap keeps the selection list in
   * key order.
   */
  private static final Map<Object, String> ACCESS_METHODS = new LinkedHashMap();
  private static final TableFormat FIFT_AUTO_DISCOVER;
  private static final TableFormat FOFT_DISCOVER;
  private static final TableFormat FIFT_CONNECT;
  private static final int DISCOVERY_RETRIES = 3;
  // Accepts only "A" and "C" reply codes, any other reply is treated as an error
  private static final ReplyCodeChecker DEFAULT_REPLY_CODE_CHECKER = new ReplyCodeChecker<OutgoingDSCommand, IncomingDSCommand>()
  {
    @Override
    public boolean check(OutgoingDSCommand command, IncomingDSCommand reply) throws DeviceServerException
    {
      if (!reply.getCode().equals("A") && !reply.getCode().equals("C"))
      {
        throw new DeviceServerException(MessageFormat.format(Lres.get().getString("discAgentReplied"), reply, DeviceServerUtils.getErrorDescription(reply.getCode()), command));
      }
      
      return true;
    }
  };
  
  /**
   * Supplies the global config and the per-access-method timeouts, and is handed to every child
   * context that discover creates.
   */
  private final AgentDeviceDriver driver;
  
  public DiscoveryContext(AgentDeviceDriver driver)
  {
    super("discovery");
    this.driver = driver;
  }
  
  @Override
  public void setupPermissions()
  {
    // The admin permissions are set after the inherited setup, so they replace whatever the base
    // class assigned.
    super.setupPermissions();
    setPermissions(ServerPermissionChecker.getAdminPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    setDescription(Lres.get().getString("discDiscovery"));
    // Each function name maps to the callF<name> method of the same spelling below, and each one
    // pairs its input format with its output format.
    addFunctionDefinition(new FunctionDefinition(F_DISCOVER, TableFormat.EMPTY_FORMAT, FOFT_DISCOVER, Lres.get().getString("discAgentsDiscovery"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_AUTO_DISCOVER, FIFT_AUTO_DISCOVER, TableFormat.EMPTY_FORMAT, Lres.get().getString("discAgentsDiscoveryAndConn"), "default"));
    addFunctionDefinition(new FunctionDefinition(F_CONNECT, FIFT_CONNECT, FOFT_CONNECT, Lres.get().getString("discConnectAgentManually"), "default"));
    
    CallFunctionAction discOp = new CallFunctionAction(A_DISCOVER,
        Lres.get().getString("discAgentsDiscovery"), this, F_DISCOVER);
    // Discover is the default action, and it runs with no parameter dialog because its input
    // format is empty.
    discOp.setDefault(true);
    addActionDefinition(discOp);
    
    CallFunctionAction autoDiscOp = new CallFunctionAction(A_AUTO_DISCOVER,
        Lres.get().getString("discAgentsDiscoveryAndConn"), this, F_AUTO_DISCOVER);
    autoDiscOp.setShowParamsDialog(true);
    addActionDefinition(autoDiscOp);
    
    CallFunctionAction connectOp = new CallFunctionAction(A_CONNECT,
        Lres.get().getString("discConnectAgentManually"), this, F_CONNECT);
    connectOp.setShowParamsDialog(true);
    connectOp.setCompletedMessage(Lsres.get().getString("acOpCompletedSuccessfully"));
    addActionDefinition(connectOp);
    
    this.setIconId("st_discovery");
    
    // Visible children are auto-managed, so the child contexts that discover adds and destroys
    // show up without any further registration.
    this.setVisibleChildrenAutoManagement(true);
  }
  
  public synchronized DataTable callFdiscover(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable res = new DataTable(def.getOutputFormat());
    
    OutgoingDSCommand echo = new OutgoingDSCommand("X");
    
    List<IncomingDSCommand> replies = null;
    
    Map<String, ExternalDeviceServer> macToDs = new TreeMap();
    
    caller.sendFeedback(EventLevel.INFO, Lsres.get().getString("edsDiscoveryStarted"));
    
    try
    {
      // The broadcast timeout is read fresh from the driver's global config on every call, so a
      // config change applies to the next discovery.
      long timeout = driver.getGlobalConfigContext().getVariable("config", Server.getCallerController()).rec().getLong("broadcastCommandTimeout");
      // The echo goes to the default discovery port, and the long timeout is narrowed to int
      // before the call; any failure while sending aborts discovery as a ContextException.
      replies = echo.sendViaUdpBroadcast(DeviceServerUtils.DS_BROADCAST_DEFAULT_PORT, new Long(timeout).intValue(), 3);
    }
    catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("edsErrSendingBcastCmd") + ex.getMessage(), ex);
    }
    
    // Reply parameter 0 is taken as the MAC, 4 as the owner and 5 as the name, and the sender's
    // address becomes the IP. Every entry starts as out-of-band on that method's default port.
    for (IncomingDSCommand reply : replies)
    {
      String mac = reply.getParameter(0);
      String ip = reply.getSenderAddress().getHostAddress();
      String owner = reply.getParameter(4);
      String dsname = reply.getParameter(5);
      int accessMethod = DeviceServerUtils.DS_ACCESS_METHOD_OUT_OF_BAND;
      
      ExternalDeviceServer eds = new ExternalDeviceServer(mac, ip, DeviceServerManager.getDefaultPort(accessMethod), owner, dsname, accessMethod);
      // Keyed by MAC in a TreeMap, so a later reply with the same MAC replaces an earlier one, and
      // the results come out sorted by MAC string.
      macToDs.put(mac, eds);
    }
    
    List<ExternalDeviceServer> edss = new LinkedList();
    
    for (ExternalDeviceServer eds : macToDs.values())
    {
      try
      {
        if (eds.getIp().equals(LOCALHOST_IP) || !isReachable(eds))
        {
          eds.setAccessMethod(DeviceServerUtils.DS_ACCESS_METHOD_BROADCAST);
          eds.setPort(DeviceServerManager.getDefaultPort(DeviceServerUtils.DS_ACCESS_METHOD_BROADCAST));
        }
      }
      catch (Exception ex)
      {
        Log.DEVICESERVER.warn("Error checking availability of IP: " + eds.getIp(), ex);
      }
      try
      {
        // The version query uses the timeout of whichever access method was just chosen. Only an
        // "A" reply stores a version, and a failure only logs, so the agent is still listed.
        IncomingDSCommand ans = DeviceServerManager.sendCommand(eds, "V", true, null, driver.getTimeout(eds.getAccessMethod()));
        if (ans.getCode().equals("A"))
        {
          eds.setVersion(ans.getParameter(0));
        }
      }
      catch (Exception ex)
      {
        Log.DEVICESERVER.warn("Error getting version of external device server", ex);
      }
      edss.add(eds);
    }
    
    // Every existing child is destroyed before new ones are added, so after each run the children
    // match exactly this run's results; an empty reply list leaves no children.
    for (Context child : this.getChildren(getContextManager().getCallerController()))
    {
      child.destroy(false);
    }
    
    for (ExternalDeviceServer eds : edss)
    {
      // The field order matches FOFT_DISCOVER: mac, ip, port, owner, name, accessMethod.
      res.addRecord().addString(eds.getMac()).addString(eds.getIp()).addInt(eds.getPort()).addString(eds.getOwner()).addString(eds.getName()).addInt(eds.getAccessMethod());
      // Child names come from the MAC, so two agents with the same MAC cannot both appear, which
      // the TreeMap above already ensures.
      addChild(new DiscoveredAgentContext(driver, this.macToContextName(eds.getMac()), eds));
    }
    
    return res;
  }
  
  public synchronized DataTable callFautoDiscover(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Discover runs with the server's own caller, not the caller passed in, and its result table
    // is discarded; only the child contexts it rebuilds are used next.
    this.callFunction(F_DISCOVER, getContextManager().getCallerController());
    // When the connect flag is false, this function only rediscovers; when true, each freshly
    // built child is asked to autoConnect, one after another.
    if (parameters.rec().getBoolean(FIF_AUTO_DISCOVER_CONNECT))
    {
      for (Context child : this.getChildren(getContextManager().getCallerController()))
      {
        child.callFunction("autoConnect", getContextManager().getCallerController());
      }
    }
    // The input format is non-empty but the output format is empty, so null is returned.
    return null;
  }
  
  private boolean isReachable(ExternalDeviceServer eds)
  {
    try
    {
      // The ping is a single echo to the default port of access method 1, using PING_TIMEOUT. Any
      // exception, timeouts included, counts as unreachable.
      DeviceServerManager.sendOutOfBand(eds.getIp(), DeviceServerManager.getDefaultPort(1), new OutgoingDSCommand("X"), true, PING_TIMEOUT);
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  
  private String macToContextName(String mac)
  {
    // Only dots are replaced, so for example "00.1A.2B" becomes "00_1A_2B"; other characters pass
    // through unchanged.
    return mac.replace(".", "_");
  }
  
  private void logIn(ByteChannel channel, int accessMethod, String ip, String mac, int port, String password) throws IOException, DeviceServerException, SyntaxErrorException, InterruptedException
  {
    // A null password fails before anything is sent, so the agent never sees a login attempt
    // without one.
    if (password == null)
    {
      throw new DeviceServerException(Lres.get().getString("discAgentPwdRequired"));
    }
    
    String command = "L" + password;
    // No reply checker is passed here, so a non-"A" reply is rejected below and its code is put
    // into the error message. Unlike the default checker, a "C" reply fails login.
    IncomingDSCommand reply = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, command, true, null, driver.getTimeout(accessMethod));
    if (!reply.getCode().equals("A"))
    {
      throw new DeviceServerException(MessageFormat.format(Lres.get().getString("discAgentLoginErr"),
          reply.getCode()));
    }
  }
  
  private boolean checkVersion(ByteChannel channel, int accessMethod, String ip, String mac, int port, boolean force) throws ContextException, DeviceServerException, InterruptedException, SyntaxErrorException, IOException
  {
    // The default checker throws on any reply code other than "A" or "C", so only those replies
    // reach the version parse.
    IncomingDSCommand reply = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "V", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    String versionStr = reply.getParameter(0);
    boolean programmable = DeviceServerUtils.isProgrammable(versionStr);
    // With force set, firmware that is not programmable is accepted; without it, the connect stops
    // here. The returned flag reports programmability either way.
    if (!programmable && !force)
    {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("edsDsFirmwareNoAutoconn"), versionStr));
    }
    return programmable;
  }
  
  private void ensureNotAlreadyConnected(ByteChannel channel, int accessMethod, String ip, String mac, int port, String serverIP) throws ContextException, NumberFormatException, DeviceServerException, InterruptedException, SyntaxErrorException, IOException
  {
    // All five queries go through the default checker, so any reply other than "A" or "C" ends the
    // check with an exception rather than a verdict.
    IncomingDSCommand reply = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "GIP", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    String dsip = reply.getParameter(0);
    reply = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "GDI", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    String destIp = reply.getParameter(0);
    reply = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "GDP", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    // A non-numeric destination port parameter throws NumberFormatException, which callFconnect
    // wraps like every other failure.
    int destPort = Integer.valueOf(reply.getParameter(0)).intValue();
    reply = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "GTP", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    // A "C" reply falls back to "1", which counts toward "already connected". For example, GTP
    // answering "C" and GTL answering "C" give proto "1" and login enabled.
    String proto = reply.getCode().equals("A") ? reply.getParameter(0) : "1";
    reply = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "GTL", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    boolean lsLoginEnabled = reply.getCode().equals("A") ? reply.getParameter(0).equals("1") : true;
    
    Log.DEVICESERVER.info("DS destination '" + destIp + ":" + destPort + "', protocol '" + proto + "', server login " + (lsLoginEnabled ? "enabled" : "disabled"));
    
    // Read from the plugin config at the moment of the check, the same way configureDevice reads
    // it, so both compare against the same value.
    int configuredPort = getConfiguredPort();
    
    // An agent counts as already connected only when it does not report the loopback address,
    // points at this server's IP on the configured port, reports "1" for both the GTP and GTL values, and
    // all five checks hold together; any single mismatch lets the connect go ahead.
    if (!dsip.equals(LOCALHOST_IP) && destIp.equals(serverIP) && destPort == configuredPort && proto.equals("1") && lsLoginEnabled)
    {
      throw new ContextException(Lres.get().getString("discAgentSeemsConnected"));
    }
  }
  
  private void createOrGetAccount(String password, String owner, String name) throws ContextException
  {
    // Looks the device up under the owner and name path; it is created with this plugin's driver
    // id only when missing.
    ServerContext deviceContext = Server.getContextManager().get(ContextUtils.deviceContextPath(owner, name), getContextManager().getCallerController());
    if (deviceContext == null)
    {
      deviceContext = Server.getDeviceManager().create(owner, name, null, "com.renretec.linkserver.plugin.device.agent");
    }
    // The password is written in both cases, so connecting an existing device overwrites its
    // stored password with the one just used to log in.
    deviceContext.setVariableField("connectionProperties", "password", password, getContextManager().getCallerController());
  }
  
  private void configureDevice(ByteChannel channel, int accessMethod, String ip, String mac, String dsOwner, String dsName, int port, String serverIP) throws ContextException, DeviceServerException, InterruptedException, SyntaxErrorException, IOException
  {
    // The order of sends matters: any reply other than "A" or "C" throws at once, and the settings
    // sent before it stay applied on the agent.
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SON" + dsOwner, true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SDN" + dsName, true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    // The IP setting is sent only for broadcast access, and the value sent is the ip argument as
    // it was passed in.
    if (accessMethod == DeviceServerUtils.DS_ACCESS_METHOD_BROADCAST)
    {
      DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SIP" + ip, true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    }
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SAR1", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SDD0", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SCT10", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "STP1", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "STL1", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SRM1", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SCM0", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    
    // These last two sends point the agent at serverIP and at the configured port, which are the
    // two values ensureNotAlreadyConnected compares against.
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SDI" + serverIP, true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
    
    int destPort = getConfiguredPort();
    
    DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "SDP" + String.valueOf(destPort), true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
  }
  
  /**
   * The port agents are pointed at: this plugin's global "config" variable.
   */
  private int getConfiguredPort() throws ContextException
  {
    Context agentConfigContext = Server.getContextManager().get(ContextUtils.pluginGlobalConfigContextPath("com.renretec.linkserver.plugin.device.agent"), getContextManager().getCallerController());
    return agentConfigContext.getVariable("config", getContextManager().getCallerController()).rec().getInt("port");
  }
  
  public DataTable callFconnect(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The channel is created only for in-band or telnet access; for other methods it stays null,
    // and null is passed to every send.
    ByteChannel channel = null;
    try
    {
      DataRecord rec = parameters.rec();
      int accessMethod = rec.getInt(FIF_CONNECT_ACCESS_METHOD);
      String mac = rec.getString(FIF_CONNECT_MAC);
      String ip = rec.getString(FIF_CONNECT_IP);
      Integer portval = rec.getInt(FIF_CONNECT_PORT);
      String password = rec.getString(FIF_CONNECT_PASSWORD);
      String dsOwner = rec.getString(FIF_CONNECT_OWNER);
      String dsName = rec.getString(FIF_CONNECT_NAME);
      boolean force = rec.getBoolean(FIF_CONNECT_FORCE);
      
      if ((mac == null || mac.length() == 0) && (ip == null || ip.length() == 0))
      {
        throw new ContextException(Lsres.get().getString("edsSpecifyMacOrIp"));
      }
      
      // A null port falls back to the default port of the chosen access method.
      int port = portval != null ? portval : DeviceServerManager.getDefaultPort(accessMethod);
      
      if (accessMethod == DeviceServerUtils.DS_ACCESS_METHOD_INBAND || accessMethod == DeviceServerUtils.DS_ACCESS_METHOD_TELNET)
      {
        channel = DeviceServerManager.connectToDeviceServer(ip, port);
      }
      
      String serverIP = null;
      // A configured server IP wins; when it is empty, the agent's reply to "T" supplies it, so
      // that send happens before login.
      if (Server.getConfig().getServerIp().length() > 0)
      {
        serverIP = Server.getConfig().getServerIp();
      }
      else
      {
        serverIP = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "T", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod)).getParameter(0);
      }
      
      Log.DEVICESERVER.info("Server IP for '" + this.toDetailedString() + "' is: " + serverIP);
      
      // The order is fixed: login first, then the version check. The already-connected check runs
      // only without force, so force skips both the firmware gate and that check.
      logIn(channel, accessMethod, ip, mac, port, password);
      checkVersion(channel, accessMethod, ip, mac, port, force);
      if (!force)
      {
        ensureNotAlreadyConnected(channel, accessMethod, ip, mac, port, serverIP);
      }
      
      IncomingDSCommand reply;
      // A null owner or name is read back from the agent; a value given in the input is kept and
      // later written to the agent by configureDevice.
      if (dsOwner == null)
      {
        reply = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "GON", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
        dsOwner = reply.getParameter(0);
      }

      if (dsName == null)
      {
        reply = DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "GDN", true, DEFAULT_REPLY_CODE_CHECKER, driver.getTimeout(accessMethod));
        dsName = reply.getParameter(0);
      }
      
      Context con = Server.getContextManager().get(ContextUtils.userContextPath(dsOwner), caller);
      
      // The owner must already have a user account, and this is checked before anything is written
      // to the agent.
      if (con == null)
      {
        throw new ContextException(Lsres.get().getString("edsUserAccountNotAvail") + dsOwner);
      }
      
      this.configureDevice(channel, accessMethod, ip, mac, dsOwner, dsName, port, serverIP);
      
      this.createOrGetAccount(password, dsOwner, dsName);
      
      EventHelper.fireInfoEvent("administration", EventLevel.INFO, "Connected new Agent: " + dsOwner + "." + dsName);
      
      // The final "E" is sent without waiting for a reply and without a checker, after the device
      // account exists.
      DeviceServerManager.sendCommand(channel, accessMethod, ip, mac, port, "E", false, null, driver.getTimeout(accessMethod));
      
      return new DataTable(new DataRecord(def.getOutputFormat()).addString(dsOwner).addString(dsName));
    }
    catch (Exception ex)
    {
      // Every failure, including ContextExceptions thrown above, is rewrapped with the connect
      // error prefix followed by the original message.
      throw new ContextException(Lres.get().getString("discErrConnectingAgent") + ex.getMessage(), ex);
    }
    finally
    {
      // The finally block runs on success and on failure; a close error is only logged, so it
      // neither hides the result nor replaces the original exception.
      if (channel != null)
      {
        try
        {
          channel.close();
        }
        catch (IOException ex)
        {
          Log.DEVICESERVER.warn("Error closing agent communication channel", ex);
        }
      }
    }
  }
  
  static
  {
    FOFT_CONNECT.addField("<owner><S>");
    FOFT_CONNECT.addField("<name><S>");
    
    ACCESS_METHODS.put(0, Lsres.get().getString("edsAccessMethodBroadcast"));
    ACCESS_METHODS.put(1, Lsres.get().getString("edsAccessMethodUdpOob"));
    ACCESS_METHODS.put(2, Lsres.get().getString("edsAccessMethodTcpInb"));
    ACCESS_METHODS.put(3, Lsres.get().getString("edsAccessMethodTelnet"));
    
    // A single-record input with one boolean field, read by callFautoDiscover.
    FIFT_AUTO_DISCOVER = new TableFormat(1, 1, "<" + FIF_AUTO_DISCOVER_CONNECT + "><B><D=" + Lres.get().getString("discTryToAutoConnect") + ">");
    
    FOFT_DISCOVER = new TableFormat();
    FOFT_DISCOVER.addField("<" + FIF_CONNECT_MAC + "><S>");
    FOFT_DISCOVER.addField("<" + FIF_CONNECT_IP + "><S>");
    FOFT_DISCOVER.addField("<" + FIF_CONNECT_PORT + "><I>");
    FOFT_DISCOVER.addField("<" + FIF_CONNECT_OWNER + "><S>");
    FOFT_DISCOVER.addField("<" + FIF_CONNECT_NAME + "><S>");
    FOFT_DISCOVER.addField("<" + FIF_CONNECT_ACCESS_METHOD + "><I>");
    
    FIFT_CONNECT = new TableFormat(1, 1);
    // The access method is offered through ACCESS_METHODS, so only keys 0 to 3 appear as choices.
    FieldFormat ff = FieldFormat.create("<" + FIF_CONNECT_ACCESS_METHOD + "><I><A=1><D=" + Lsres.get().getString("edsAccessMethod") + ">");
    ff.setSelectionValues(ACCESS_METHODS);
    FIFT_CONNECT.addField(ff);
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_MAC + "><S><F=N><D=" + Lsres.get().getString("edsMacAddr") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_IP + "><S><D=" + Lsres.get().getString("edsIpAddr") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_PORT + "><I><F=N><D=" + Lsres.get().getString("edsPortNumber") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_PASSWORD + "><S><D=" + Lsres.get().getString("edsLoginPwd") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_OWNER + "><S><F=NE><D=" + Lsres.get().getString("dsOwnerName") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_NAME + "><S><F=N><D=" + Lres.get().getString("discDeviceName") + ">"));
    FIFT_CONNECT.addField(FieldFormat.create("<" + FIF_CONNECT_FORCE + "><B><D=" + Lres.get().getString("discForceConnection") + ">"));
    
    // The owner field's choices come from the users expression, matching the check in callFconnect
    // that the owner's user context must exist.
    String ref = "owner#choices";
    String exp = "{utilities:users()}";
    FIFT_CONNECT.addBinding(ref, exp);
    ref = "mac#enabled";
    // MAC is enabled only when the access method is 0, and IP only when it is not 0; for example,
    // method 2 enables IP and disables MAC.
    exp = "{" + FIF_CONNECT_ACCESS_METHOD + "} == 0";
    FIFT_CONNECT.addBinding(ref, exp);
    ref = "ip#enabled";
    exp = "{" + FIF_CONNECT_ACCESS_METHOD + "} != 0";
    FIFT_CONNECT.addBinding(ref, exp);
  }
}
