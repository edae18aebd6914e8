/*
 * Serves one connection from a device server over a socket channel, which is wrapped in TLS when
 * an SSLEngine is given. It first runs a login dialogue of one-letter commands and then relays raw
 * bytes. Each call to run does one step: commandMode reads and answers one command, or dataMode
 * moves one batch of bytes each way. A successful D command switches between the two. Login state
 * lives in fields across calls: L records owner, name and addresses and issues a challenge, P
 * checks a hash built from that challenge, K and R are optional side steps, and D completes login
 * and picks the device plugin. In data mode, received bytes are queued for the plugin, bytes from
 * sendToDevice are written out, inband commands with replies go through an InbandFilterChannel,
 * and shutdown releases timers, notifies listeners and closes the socket.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.communication.Command;
import com.renretec.aggregate.common.communication.CommandParser;
import com.renretec.aggregate.common.communication.ReplyMonitor;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultRequestController;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Md5Utils;
import com.renretec.aggregate.common.util.SslByteChannel;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.ThreadManager;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DdnsUtils;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerException;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;
import com.renretec.linkserver.plugin.device.agent.deviceservers.OutgoingDSCommand;
import com.renretec.linkserver.user.UserContext;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLEngine;

import org.apache.log4j.Logger;

public class DeviceServerController
{
  /**
   * Keepalive interval in milliseconds; the timer first fires after half of it (15000 ms) and then
   * every 30000 ms.
   */
  public static final int KEEPALIVE_PERIOD = 30 * 1000;
  public static final String DEFAULT_DEVICE_PLUGIN_ID = "com.renretec.linkserver.plugin.device.stub";

  /**
   * At most this many bytes are taken from the channel in one dataMode pass.
   */
  private static final int BLOCK_LENGTH = 1024;
  /**
   * Extra milliseconds per command added to the wait cap in sendSyncInbands; with a 10 s inband
   * timeout and 4 commands the cap is 10000 + 4 * 500 = 12000 ms.
   */
  private static final int TIMEOUT_ADDITION_FOR_BATCHES = 500;
  /**
   * Soft cap for both byte queues: the size is checked with <= before a whole block is added, so a
   * queue holding exactly 100000 bytes still accepts a 1024-byte block and ends at 101024.
   */
  private static final int DATA_QUEUE_MAX_SIZE = 100 * 1000;
  private static final int CHALLENGE_LEN = 8;
  /**
   * Appended as-is to the K command fields before hashing, so the device server must use the same
   * value for its hash to match.
   */
  private static final String DS_MAGIC = "D1vtR3gL";
  /**
   * Appended as-is to the fresh key challenge before it is hashed for the K reply.
   */
  private static final String KEY_MAGIC = "0sYv5kLJ";
  /**
   * Only these two versions are accepted by L, and only this one turns on the keepalive timer in
   * enterDataMode.
   */
  private static final String NORMAL_DS_LOGIN_PROTOCOL_VERSION = "01";
  private static final String PROGRAMMABLE_LOGIN_PROTOCOL_VERSION = "02";

  /**
   * The thread that calls run. L renames it, and interrupt interrupts and joins it.
   */
  private final DeviceServerThread controllingThread;
  private final SocketChannel sourceSocketChannel;
  /**
   * Either the raw socket channel or an SslByteChannel over it; all command and data I/O uses
   * this, while the selector always watches the raw socket.
   */
  private ByteChannel sourceChannel;
  private Selector selector;
  /**
   * Registered for OP_READ only; isReadable reports the ready set left by the latest select.
   */
  private final SelectionKey selectionKey;

  private User user;
  private DeviceServer deviceServer;
  /**
   * Bytes waiting to be written to the device server; sendToDevice fills it from other threads and
   * dataMode drains it.
   */
  private final LinkedBlockingQueue<Byte> deviceServerDataQueue = new LinkedBlockingQueue<Byte>();
  /**
   * Bytes received from the device server for the plugin; dataMode drains it when the plugin does
   * not poll, otherwise readers take it through getClientDataQueue.
   */
  private final LinkedBlockingQueue<Byte> clientDataQueue = new LinkedBlockingQueue<Byte>();
  /**
   * Null until a D command succeeds, so the inband send methods can only be used after login.
   */
  private InbandFilterChannel dataChannel;
  /**
   * Reads framed commands directly from sourceChannel, so it sees decrypted bytes when TLS is on.
   */
  private final CommandParser<IncomingDSCommand> commandParser;

  /**
   * Holds the keepalive timer; it is set only for protocol version 01 and cleared by
   * disableKeepaliveTimer.
   */
  private Timer getStatusTimer = null;

  private String loginProtocolVersion;
  /**
   * Selects data mode versus command mode in run; D sets it and shutdown clears it.
   */
  private boolean deviceServerLoggedIn = false;
  /**
   * Byte counters since the last updateTrafficStats, which adds them into the stored totals and
   * resets them to zero.
   */
  private long bytesDsToServer;
  private long bytesServerToDs;
  private String externalIp;
  private String internalIp;
  private String tempDSName;
  private String tempDSOwner;
  /**
   * Challenge from the latest L reply; P hashes it with the stored password, and a repeated L
   * replaces it.
   */
  private String challenge = new String();
  /**
   * Set by L even when no context exists for the device server, so that a following R can register
   * it; P and R require it.
   */
  private boolean isLCommandReceived = false;
  /**
   * Set only by a successful P; K and D require it.
   */
  private boolean isPCommandReceived = false;
  private DeviceServerPlugin devicePlugin;
  private DeviceServerContext deviceServerContext;
  /**
   * Started when data mode begins and interrupted by interrupt.
   */
  private ReadInfoThread readInfoThread;

  public DeviceServerController(DeviceServerThread controllingThread, SocketChannel sourceSocketChannel, SSLEngine sslEngine) throws IOException
  {
    this.controllingThread = controllingThread;
    this.sourceSocketChannel = sourceSocketChannel;

    // A null engine means plain TCP, and the socket channel is used directly.
    if (sslEngine != null)
    {
      sourceChannel = new SslByteChannel(sourceSocketChannel, sslEngine);
    } else
    {
      sourceChannel = sourceSocketChannel;
    }
    commandParser = new DeviceServerCommandParser(sourceChannel, (byte) 2, (byte) 13, (byte) 10, true);

    selector = Selector.open();
    // Selector registration requires the caller to have put the socket in non-blocking mode
    // already, otherwise it throws IllegalBlockingModeException.
    selectionKey = sourceSocketChannel.register(selector, SelectionKey.OP_READ);
  }

  /**
   * Builds CHALLENGE_LEN characters from SecureRandom. For each position it first picks one of
   * three classes with equal chance, then a character inside that class. For example, class 2 then
   * value 7 appends '7'. A single digit is therefore more likely than a single letter.
   */
  private String createChallenge()
  {
    StringBuffer chal = new StringBuffer();
    Random r = new SecureRandom();
    for (int i = 0; i < CHALLENGE_LEN; i++)
    {
      int rng = r.nextInt(3);
      switch (rng)
      {
        case 0:
          chal.append((char) ('a' + r.nextInt(26)));
          break;
        case 1:
          chal.append((char) ('A' + r.nextInt(26)));
          break;
        case 2:
          chal.append((char) ('0' + r.nextInt(10)));
          break;
      }
    }
    return chal.toString();
  }

  /**
   * Echoes the first parameter back; a command without parameters throws, and processCommand wraps
   * that error.
   */
  private void processECommand(List<String> parameters, OutgoingDSCommand ans)
  {
    ans.addParam(parameters.get(0));
  }

  /**
   * Expects version, owner, name and internal IP, and takes the external IP from the socket peer.
   * Replies are D for an unsupported version, unknown user or blocked server, C for an empty owner
   * or name, U or D when the context is missing, and A plus the challenge on success. Too few
   * parameters throw and are wrapped as DeviceServerException. A blocked server raises
   * DisconnectionException, which passes through unchanged and ends the connection.
   */
  private void processLCommand(List<String> parameters, OutgoingDSCommand ans) throws DeviceServerException, DisconnectionException
  {
    try
    {
      loginProtocolVersion = parameters.get(0);

      tempDSOwner = parameters.get(1);
      tempDSName = parameters.get(2);
      internalIp = parameters.get(3);
      externalIp = sourceSocketChannel.socket().getInetAddress().getHostAddress();

      Logger.getLogger("ag.device_server").debug("Checking Device Server " + tempDSOwner + "." + tempDSName + " (internal IP " + internalIp + ")");

      if (!loginProtocolVersion.equals(NORMAL_DS_LOGIN_PROTOCOL_VERSION) && !loginProtocolVersion.equals(PROGRAMMABLE_LOGIN_PROTOCOL_VERSION))
      {
        ans.setCode("D");
        throw new DeviceServerException("Login failed: unsupported Device Server version");
      }

      if (tempDSOwner.length() == 0)
      {
        ans.setCode("C");
        throw new DeviceServerException("Login failed: zero length owner name");
      }

      if (tempDSName.length() == 0)
      {
        ans.setCode("C");
        throw new DeviceServerException("Login failed: zero length device name");
      }

      // A null result means no user account exists under this owner name.
      UserContext userContext = (UserContext) Server.getContextManager().get(ContextUtils.userContextName(tempDSOwner), Server.getCallerController());
      if (userContext == null)
      {
        ans.setCode("D");
        EventHelper.fireInfoEvent("administration",
                                  EventLevel.WARNING,
                                  MessageFormat.format(Lsres.get().getString("dsDsUserNotFound"), tempDSOwner, tempDSName));
        throw new DeviceServerException("Login failed: user '" + tempDSOwner + "' not found");
      }
      user = userContext.getUser();

      deviceServerContext = (DeviceServerContext) Server.getContextManager().get(ContextUtils.deviceServerContextName(tempDSOwner, tempDSName), Server.getCallerController());

      // Set before the context check so that a device server unknown to the server can still
      // continue with R.
      isLCommandReceived = true;

      if (deviceServerContext == null)
      {
        Logger.getLogger("ag.device_server").debug("Device Server " + user.getName() + "." + tempDSName + " not found");
        EventHelper.fireInfoEvent(ContextUtils.userContextName(user.getName()),
                                  EventLevel.WARNING,
                                  MessageFormat.format(Lsres.get().getString("dsDsNotFound"), tempDSName));
        // Returns normally instead of throwing, so the U or D reply is sent and the connection
        // stays in command mode.
        ans.setCode(isAutoRegistration() ? "U" : "D");
        return;
      }

      deviceServer = deviceServerContext.getDeviceServer();

      // Thread names carry the device server from here on, which is also reused by ReadInfoThread.
      controllingThread.setName("DS/" + deviceServer + "/" + controllingThread.getOriginalName());

      // Addresses and port are written into the status variable before the block check, so they
      // are recorded even for a blocked device server.
      DataTable tab = deviceServerContext.getVariable("status", Server.getCallerController());
      tab.rec().setValue("realip", externalIp);
      tab.rec().setValue("internalip", internalIp);
      tab.rec().setValue("realport", sourceSocketChannel.socket().getPort());
      deviceServerContext.setVariable("status", Server.getCallerController(), tab);

      if (getDeviceServer().isBlocked())
      {
        ans.setCode("D");
        EventHelper.fireInfoEvent(ContextUtils.deviceServerContextName(deviceServer.getOwner(),
                                                                       deviceServer.getName()),
                                  EventLevel.WARNING,
                                  Lsres.get().getString("dsDsBlocked"));

        throw new DisconnectionException("Device Server '" + tempDSOwner + "." + tempDSName + "' is blocked");
      }

      // A new challenge on every successful L, so P must hash the most recent one.
      challenge = createChallenge();
      ans.setCode("A").addParam(challenge.toString());

    } catch (DisconnectionException ex)
    {
      throw ex;
    } catch (DeviceServerException ex)
    {
      throw ex;
    } catch (Exception ex)
    {
      throw new DeviceServerException(ex.getMessage(), ex);
    }
  }

  /**
   * Needs a prior L. The expected value is the hex MD5 of challenge followed by the stored
   * password; for challenge "aB3x9Qz1" and password "pw" the hashed text is "aB3x9Qz1pw". A
   * mismatch replies D and fires a warning. Every failure, including the ones raised here, is
   * rewrapped with the same message by the catch below.
   */
  private void processPCommand(List<String> parameters, OutgoingDSCommand ans) throws DeviceServerException
  {
    try
    {
      if (!isLCommandReceived)
      {
        ans.setCode("C");
        throw new DeviceServerException("Invalid command sequence");
      }

      String passwordHash = parameters.get(0);
      String expectedPasswordHash = Md5Utils.hexHash(challenge + getDeviceServer().getPassword());

      if (!passwordHash.equals(expectedPasswordHash))
      {
        ans.setCode("D");
        EventHelper.fireInfoEvent(ContextUtils.deviceServerContextName(deviceServer.getOwner(),
                                                                       deviceServer.getName()),
                                  EventLevel.WARNING,
                                  Lsres.get().getString("dsDsInvalidPwd"));
        throw new DeviceServerException("Invalid Device Server password");
      }

      isPCommandReceived = true;

      ans.setCode("A");
    } catch (Exception ex)
    {
      throw new DeviceServerException(ex.getMessage(), ex);
    }
  }

  /**
   * Needs a successful P. The device server sends its hash, its own challenge, an id and a MAC.
   * The hex MD5 of challenge + id + MAC + DS_MAGIC is recomputed and compared with the sent hash.
   * On a match the reply carries the MD5 of a fresh challenge plus KEY_MAGIC, followed by that
   * challenge.
   */
  private void processKCommand(List<String> parameters, OutgoingDSCommand ans) throws DeviceServerException
  {
    try
    {
      if (!isPCommandReceived)
      {
        ans.setCode("C");
        throw new DeviceServerException("Invalid command sequence");
      }

      String deviceHash = parameters.get(0);
      String deviceChallenge = parameters.get(1);
      String deviceServerId = parameters.get(2);
      String deviceMac = parameters.get(3);

      String ownHashSrc = deviceChallenge + deviceServerId + deviceMac + DS_MAGIC;
      String ownHash = Md5Utils.hexHash(ownHashSrc);

      if (!Util.equals(ownHash, deviceHash))
      {
        ans.setCode("D");
        throw new DeviceServerException("Error while authenticating Device Server");
      }

      String keyChallenge = createChallenge();
      String keyHashSrc = keyChallenge + KEY_MAGIC;
      String keyHash = Md5Utils.hexHash(keyHashSrc);

      ans.setCode("A").addParam(keyHash).addParam(keyChallenge);
    } catch (DeviceServerException ex)
    {
      throw ex;
    } catch (Exception ex)
    {
      throw new DeviceServerException(ex);
    }
  }

  /**
   * Needs only L, not P, so an unknown device server can register itself. The add function of the
   * owner's device-servers context gets the name, the password (empty when no parameter is given),
   * a fixed comment and false. A disabled option replies D, and a failing add replies C.
   */
  private void processRCommand(List<String> parameters, OutgoingDSCommand ans) throws DeviceServerException
  {
    try
    {
      if (!isLCommandReceived)
      {
        ans.setCode("C");
        throw new DeviceServerException("Invalid command sequence");
      }

      // Looked up before the permission check, but only used once auto-registration is allowed.
      Context con = Server.getContextManager().get(ContextUtils.deviceServersContextName(tempDSOwner), Server.getCallerController());

      if (!isAutoRegistration())
      {
        ans.setCode("D");
        String msg = MessageFormat.format(Lsres.get().getString("dsNoAutoReg"), tempDSOwner, tempDSName);
        EventHelper.fireInfoEvent(ContextUtils.deviceServerContextName(tempDSOwner, tempDSName), EventLevel.WARNING, msg);
        throw new DeviceServerException("Automatic registration of Device Servers is disabled");
      }

      String password = parameters.size() > 0 ? parameters.get(0) : "";

      try
      {
        con.callFunction("add",
                         Server.getCallerController(),
                         new Object[]
                         {
                           tempDSName,
                           password,
                           Lsres.get().getString("dsAutoRegisteredDsComment"),
                           false});
      }
      catch (ContextException ex)
      {
        ans.setCode("C");
        throw new DeviceServerException("Error registering Device Server: " + ex.getMessage(), ex);
      }

      EventHelper.fireInfoEvent(ContextUtils.deviceServerContextName(tempDSOwner, tempDSName),
                                EventLevel.INFO,
                                Lsres.get().getString("dsAutoRegisteredDs"));

      ans.setCode("A");
    } catch (DeviceServerException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new DeviceServerException(ex);
    }
  }

  /**
   * Reads the autoRegistration flag from the owner's config. user is set here because both callers
   * get past the user lookup in L before calling it.
   */
  private Boolean isAutoRegistration() throws ContextException
  {
    Context userConfigContext = controllingThread.getDeviceServersPlugin().getUserConfigContext(user.getName());
    return userConfigContext.getVariable("config", Server.getCallerController()).rec().getBoolean("autoRegistration");
  }

  /**
   * Needs P. Steps in order: stop any other controller of this device server, mark login, register
   * addresses through DdnsUtils, choose and store the plugin id, wrap the channel for inband
   * traffic, stamp the status update time, fire an event and reply A. run then sees the flag and
   * enters data mode.
   */
  private void processDCommand(List<String> parameters, OutgoingDSCommand ans) throws DeviceServerException
  {
    try
    {
      if (!isPCommandReceived)
      {
        ans.setCode("C");
        throw new DeviceServerException("Invalid command sequence");
      }

      // Must run before this controller is marked as logged in, so an older connection of the same
      // device server is stopped first.
      stopAnotherController(ans);

      Logger.getLogger("ag.device_server").info("Device Server " + getDeviceServer() + " logged in");
      deviceServerLoggedIn = true;

      DdnsUtils.registerDeviceServer(getDeviceServer(), externalIp, internalIp);

      // The first parameter, if non-empty, overrides the default plugin id. It is only stored when
      // deviceServerInfo has no plugin yet and the id is known to the plugin director. For
      // example, a stored plugin "x" stays "x" whatever id is sent.
      if (devicePlugin == null)
      {
        String pluginId = DEFAULT_DEVICE_PLUGIN_ID;
        if (parameters.size() > 0 && parameters.get(0).length() > 0)
        {
          pluginId = parameters.get(0);
        }
        String pluginName = Server.getPluginDirector().getDeviceServerPluginsMap().get(pluginId);
        DataTable dsInfo = deviceServerContext.getVariable("deviceServerInfo", Server.getCallerController());
        String oldPlugin = dsInfo.rec().getString("deviceplugin");

        if ("".equals(oldPlugin) && pluginName != null)
        {
          dsInfo.rec().setValue("deviceplugin", pluginId);
          deviceServerContext.setVariable("deviceServerInfo",
                                          Server.getCallerController(),
                                          new DefaultRequestController(this),
                                          dsInfo);

          String msg = Lsres.get().getString("dsDetectedDriver") + pluginName;
          EventHelper.fireInfoEvent(ContextUtils.deviceServerContextName(deviceServer.getOwner(),
                                                                         deviceServer.getName()),
                                    EventLevel.INFO,
                                    msg);
        }
      }

      // Uses whatever the context reports after the possible update, so an already stored choice
      // wins over the parameter.
      devicePlugin = deviceServerContext.getDevicePlugin();
      if (devicePlugin == null)
      {
        ans.setCode("C");
        throw new DeviceServerException("Device plugin not detected");
      }

      // From here on data and inband commands pass through the filter over the same source
      // channel.
      dataChannel = new InbandFilterChannel(sourceChannel, this);

      deviceServerContext.setVariableField("status", "updatetime", new Date(), Server.getCallerController());

      String msg = MessageFormat.format(Lsres.get().getString("dsDsLoggedInFrom"), sourceSocketChannel.socket().getInetAddress().getHostAddress(), sourceSocketChannel.socket().getPort());
      EventHelper.fireInfoEvent(deviceServerContext,
                                EventLevel.INFO,
                                msg);

      ans.setCode("A");

    } catch (DeviceServerException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new DeviceServerException(ex);
    }
  }

  /**
   * Interrupts the controller currently recorded on the context with wait=true, which joins its
   * thread for the thread manager's shutdown timeout. If that thread does not stop, D replies C
   * and fails. Having no controller is not an error.
   */
  private void stopAnotherController(OutgoingDSCommand ans) throws DeviceServerException, InterruptedException
  {
    DeviceServerController dsc = deviceServerContext.getController();

    if (dsc == null)
    {
      return;
    }

    if (!dsc.interrupt(true))
    {
      ans.setCode("C");
      String msg = "Unable to stop thread '" + controllingThread.getName() + "' (" + Arrays.toString(controllingThread.getStackTrace()) + ")";
      throw new DeviceServerException(msg);
    }
  }

  /**
   * Called once by run, in the same call where D succeeded. It informs the context and then the
   * plugin, starts keepalive only for version 01, and starts ReadInfoThread so the device info
   * fetch runs without holding up run.
   */
  private void enterDataMode() throws PluginException
  {
    deviceServerContext.onConnect(this);
    devicePlugin.onConnect(this);
    if (loginProtocolVersion.equals(NORMAL_DS_LOGIN_PROTOCOL_VERSION))
    {
      enableKeepaliveTimer();
    }
    readInfoThread = new ReadInfoThread();
    readInfoThread.start();
  }

  /**
   * Dispatches on the first character of the code. Any error other than DisconnectionException is
   * rewrapped with the command letter, and an unknown letter fails the same way.
   */
  private void processCommand(IncomingDSCommand command, OutgoingDSCommand ans) throws IOException, DeviceServerException, DisconnectionException
  {
    try
    {
      Logger.getLogger("ag.device_server").debug("Processing command: " + command.toString());
      switch (command.getCode().charAt(0))
      {
        case 'D':
          processDCommand(command.getParameters(), ans);
          break;
        case 'E':
          processECommand(command.getParameters(), ans);
          break;
        case 'K':
          processKCommand(command.getParameters(), ans);
          break;
        case 'L':
          processLCommand(command.getParameters(), ans);
          break;
        case 'P':
          processPCommand(command.getParameters(), ans);
          break;
        case 'R':
          processRCommand(command.getParameters(), ans);
          break;
        default:
          throw new DeviceServerException("Unknown command code: " + command.getCode().charAt(0));
      }
    } catch (DisconnectionException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new DeviceServerException("Error processing command '" + command.getCode().charAt(0) + "': " + ex.getMessage(), ex);
    }
  }

  /**
   * Waits up to timeoutDsCommands seconds for input (for example 30 becomes 30000 ms). readCommand
   * may return null when no full command is available, and then nothing is sent. The finally block
   * sends the reply whenever a code is set, including failures, so the device server gets C or D
   * before the exception propagates. A send error replaces any pending exception with
   * DisconnectionException.
   */
  private void commandMode() throws DeviceServerException, DisconnectionException
  {
    OutgoingDSCommand ans = new OutgoingDSCommand();

    try
    {
      selector.select(Server.getConfig().getTimeoutDsCommands() * 1000);

      if (selectionKey.isReadable())
      {
        IncomingDSCommand command = commandParser.readCommand();

        if (command != null)
        {
          Logger.getLogger("ag.commands.device_server").debug("Received: " + command);
          processCommand(command, ans);
          // A handler that neither set a code nor threw still gets a C reply, so every parsed
          // command is answered.
          if (!ans.isCodeSet())
          {
            Logger.getLogger("ag.device_server").warn("Command code was not set during command execution");
            ans.setCode("C");
          }
        }
      }
    } catch (DisconnectionException ex)
    {
      throw ex;
    } catch (Exception ex)
    {
      if (!ans.isCodeSet())
      {
        ans.setCode("C");
      }
      throw new DeviceServerException("Error in command mode", ex);
    } finally
    {
      if (ans.isCodeSet())
      {
        try
        {
          ans.send(sourceChannel);
          Logger.getLogger("ag.commands.device_server").debug("Sent: " + ans);
        } catch (IOException ex)
        {
          throw new DisconnectionException("Error sending command: " + ex.getMessage(), ex);
        }
      }
    }
  }

  /**
   * One data pass: read up to BLOCK_LENGTH bytes, queue them for the plugin or drop them when the
   * client queue is over its cap (dropped bytes still count in bytesDsToServer), end the
   * connection on -1, feed a non-polling plugin, then write everything queued by sendToDevice.
   * sendToDevice calls wakeup so the select returns early instead of waiting out the timeout.
   */
  private void dataMode() throws InterruptedException, IOException, DisconnectionException, PluginException
  {
    // Receive data from Device Server, put it into clientDataQueue
    selector.select(Server.getConfig().getTimeoutDsCommands() * 1000);
    if (selectionKey.isReadable())
    {

      ByteBuffer buf = ByteBuffer.allocate(BLOCK_LENGTH);
      // Clear buffer
      buf.clear();
      int read = dataChannel.read(buf);
      if (read > 0)
      {
        bytesDsToServer += read;
        if (clientDataQueue.size() <= DATA_QUEUE_MAX_SIZE)
        {
          buf.flip();
          byte[] data = new byte[buf.remaining()];
          buf.get(data);

          for (int i = 0; i < data.length; i++)
          {
            clientDataQueue.put(data[i]);
          }
          if (Server.isDebugging())
          {
            deviceServerContext.fireEvent("in", EventLevel.INFO, new Object[]
            {
              new String(data, StringUtils.UTF8_CHARSET)
            });
          }
        } else
        {
          Logger.getLogger("ag.device_server").warn("Discarding " + read + " bytes from Device Server: client queue overflow");
        }
      }

      // End of stream is checked after the read branch, so a closed peer ends the connection on
      // this pass.
      if (read == -1)
      {
        throw new DisconnectionException("Connection closed by remote side");
      }
    }

    // If the plugin does not poll, pass newly received data from clientDataQueue to it

    if (!devicePlugin.isPollingEnabled())
    {
      List<Byte> data = new LinkedList<Byte>();
      // drainTo takes what is queued now; bytes added afterwards wait for the next pass.
      clientDataQueue.drainTo(data);
      if (data.size() > 0)
      {
        byte[] buf = new byte[data.size()];
        for (int i = 0; i < data.size(); i++)
        {
          buf[i] = data.get(i);
        }
        devicePlugin.onReceive(buf);
      }
    }

    // Take data from deviceServerDataQueue, send it to Device Server
    List<Byte> data = new LinkedList<Byte>();
    deviceServerDataQueue.drainTo(data);
    if (data.size() > 0)
    {
      // Counts bytes handed to the channel; they are written with one write call.
      bytesServerToDs += data.size();
      byte[] buf = new byte[data.size()];

      for (int i = 0; i < data.size(); i++)
      {
        buf[i] = data.get(i);
      }

      ByteBuffer bb = ByteBuffer.allocate(buf.length).put(buf);
      bb.flip();
      dataChannel.write(bb);
      if (Server.isDebugging())
      {
        deviceServerContext.fireEvent("out", EventLevel.INFO, new Object[]
        {
          new String(buf, StringUtils.UTF8_CHARSET)
        });
      }
    }
  }

  /**
   * Performs one step per call and keeps no loop of its own, so progress needs repeated calls. A
   * disconnection or I/O error is logged and sets the current thread's interrupt flag instead of
   * throwing. Anything else is wrapped into the exception type declared by run.
   */
  public void run() throws AggreGateException
  {
    try
    {
      if (deviceServerLoggedIn) // Execute this code once the Device Server has logged in
      {
        dataMode();
      } else                   // Execute this code until the Device Server has logged in
      {
        commandMode();
        if (deviceServerLoggedIn)
        {
          // The A reply for D has already been sent in commandMode's finally before data mode
          // starts.
          enterDataMode();
        }
      }
    } catch (DisconnectionException ex)
    {
      Logger.getLogger("ag.device_server").info("Device Server disconnected: " + ex.getMessage());
      Thread.currentThread().interrupt();
    } catch (IOException ex)
    {
      String msg = "I/O error while communicating with Device Server";
      Logger.getLogger("ag.device_server").debug(msg, ex);
      Logger.getLogger("ag.device_server").info(msg + ": " + ex);
      Thread.currentThread().interrupt();
    } catch (Exception ex)
    {
      throw new AggreGateException("Error in Device Server controller: ", ex);
    }
  }

  /**
   * Wakes the selector so a blocked select returns, then interrupts the thread. With wait it joins
   * for the thread manager's shutdown timeout, or does not join at all when there is no manager.
   * It returns false if the wait is interrupted or the thread is still alive. ReadInfoThread is
   * interrupted only when true is returned.
   */
  public boolean interrupt(boolean wait)
  {
    this.selector.wakeup();
    controllingThread.interrupt();
    if (wait)
    {
      try
      {
        ThreadManager threadManager = controllingThread.getThreadManager();
        if (threadManager != null)
        {
          controllingThread.join(threadManager.getThreadShutdownTimeout());
        }
      } catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
        return false;
      }
      if (controllingThread.isAlive())
      {
        return false;
      }
    }
    if (readInfoThread != null)
    {
      readInfoThread.interrupt();
    }
    return true;
  }

  /**
   * Order: stop keepalive, flush the traffic counters, and if logged in clear the flag, fire the
   * disconnection events and call the context's onDisconnect. The plugin's onDisconnect runs
   * whether or not login completed. An exception skips the remaining steps of the try block, but
   * the finally block still cancels the key and closes the selector and channel.
   */
  public void shutdown()
  {
    try
    {
      disableKeepaliveTimer();
      updateTrafficStats();
      if (deviceServerLoggedIn)
      {
        deviceServerLoggedIn = false;
        Context dsCon = Server.getContextManager().get(ContextUtils.deviceServerContextName(getDeviceServer().getOwner(),
                                                                                                getDeviceServer().getName()),
                                                           Server.getCallerController());
        if (dsCon != null)
        {
          EventHelper.fireInfoEvent(dsCon,
                                    EventLevel.INFO,
                                    Lsres.get().getString("dsDsDisconnected"));
        }

        ServerContext dsc = Server.getContextManager().get(ContextUtils.deviceServersContextName(user.getName()), Server.getCallerController());
        dsc.fireEvent("disconnection", new Object[] { getDeviceServer().getName() });
        if (deviceServerContext != null)
        {
          deviceServerContext.onDisconnect();
        }
      }
      if (devicePlugin != null)
      {
        try
        {
          devicePlugin.onDisconnect();
        } catch (PluginException ex)
        {
          Logger.getLogger("ag.device_server").warn("Error stopping device plugin", ex);
        }
      }

    } catch (Exception ex)
    {
      Logger.getLogger("ag.device_server").info("Error shutting down Device Server controller: ", ex);
    } finally
    {
      try
      {
        if (selectionKey != null)
        {
          selectionKey.cancel();
        }
        if (selector != null)
        {
          selector.close();
        }
        if (sourceChannel != null)
        {
          sourceChannel.close();
        }
      } catch (Exception ex)
      {
        Logger.getLogger("ag.device_server").info("Error shutting down Device Server controller: ", ex);
      }
    }
  }

  public void wakeup()
  {
    this.selector.wakeup();
  }

  /**
   * Synchronized, so arrays from concurrent callers of this method are not interleaved in the
   * queue. The cap is checked once per array: a queue at 100000 accepts a 500-byte array and
   * reaches 100500, while at 100001 the whole array is discarded. Empty arrays are ignored.
   */
  public synchronized void sendToDevice(byte[] data) throws InterruptedException, IOException
  {
    if (data.length > 0)
    {
      if (deviceServerDataQueue.size() <= DATA_QUEUE_MAX_SIZE)
      {
        for (int i = 0; i < data.length; i++)
        {
          deviceServerDataQueue.put(data[i]);
        }
        wakeup();
      } else
      {
        Logger.getLogger("ag.device_server").warn("Discarding " + data.length + " bytes: Device Server queue overflow");
      }
    }
  }

  /**
   * Requires a completed D, since dataChannel is created there.
   */
  public ReplyMonitor sendInband(OutgoingDSCommand cmd, boolean waitReply) throws IOException, InterruptedException
  {
    return dataChannel.sendInband(cmd, waitReply);
  }

  /**
   * Waits up to timeoutDsInbandCommands seconds for the reply; with no reply by then it throws
   * SocketTimeoutException naming the command.
   */
  public IncomingDSCommand sendSyncInband(OutgoingDSCommand cmd) throws IOException, InterruptedException
  {
    ReplyMonitor mon = dataChannel.sendInband(cmd, true);
    mon.waitReply(Server.getConfig().getTimeoutDsInbandCommands() * 1000);
    if (mon.getReply() != null)
    {
      return (IncomingDSCommand) mon.getReply();
    } else
    {
      throw new SocketTimeoutException(Lsres.get().getString("dsInbandTimeout") + ": '" + cmd.toString() + "'");
    }
  }

  /**
   * Any reply code other than "A" becomes a DeviceServerException carrying that code and the
   * command.
   */
  public IncomingDSCommand sendSyncInbandAndCheckReplyCode(OutgoingDSCommand cmd) throws IOException, InterruptedException, DeviceServerException
  {
    IncomingDSCommand reply = sendSyncInband(cmd);
    if (!reply.getCode().equals("A"))
    {
      throw new DeviceServerException(MessageFormat.format(Lsres.get().getString("dsDsErr"),
                                                           reply.getCode(),
                                                           cmd));
    }
    return reply;
  }

  /**
   * Sends every command first, then waits collectively. Each round waits on the first monitor
   * still lacking a reply for a tenth of the inband timeout, then counts replies. It stops when
   * all have replied or the batch cap passes. With a 10 s timeout and 3 commands the cap is 11500
   * ms and each wait is 1000 ms. Replies keep the command order, with null where none arrived.
   */
  public List sendSyncInbands(List<OutgoingDSCommand> commands) throws IOException, InterruptedException
  {
    List<ReplyMonitor> monitors = new LinkedList<ReplyMonitor>();
    List<Command> replies = new LinkedList<Command>();

    int numOfCommands = 0;

    for (OutgoingDSCommand cmd : commands)
    {
      monitors.add(sendInband(cmd, true));
      numOfCommands++;
    }

    long startTime = System.currentTimeMillis();
    long curTime = System.currentTimeMillis();

    int timeout = Server.getConfig().getTimeoutDsInbandCommands() * 1000 + numOfCommands * TIMEOUT_ADDITION_FOR_BATCHES;

    while (curTime - startTime < timeout)
    {
      for (ReplyMonitor mon : monitors)
      {
        synchronized (mon)
        {
          if (mon.getReply() == null)
          {
            mon.waitReply(Server.getConfig().getTimeoutDsInbandCommands() * 1000 / 10);
            // Only one wait per round, so reply counting and the deadline check run at least every
            // tenth of the timeout.
            break;
          }
        }
      }

      int numOfReplies = 0;

      for (ReplyMonitor mon : monitors)
      {
        if (mon.getReply() != null)
        {
          numOfReplies++;
        }
      }

      if (numOfReplies == numOfCommands)
      {
        break;
      }
      curTime = System.currentTimeMillis();
    }

    for (ReplyMonitor mon : monitors)
    {
      replies.add(mon.getReply());
    }

    return replies;
  }

  public boolean isDeviceServerLoggedIn()
  {
    return deviceServerLoggedIn;
  }

  public DeviceServer getDeviceServer()
  {
    return deviceServer;
  }

  public LinkedBlockingQueue getClientDataQueue()
  {
    return clientDataQueue;
  }

  public DeviceServerContext getDeviceServerContext()
  {
    return deviceServerContext;
  }

  /**
   * Adds the session counters into the totals in the status variable and zeroes them; it does
   * nothing before L has found a context. Keepalive and shutdown both call it.
   */
  private void updateTrafficStats() throws ContextException
  {
    if (deviceServerContext != null)
    {
      DataTable tr = deviceServerContext.getVariable("status", Server.getCallerController());
      DataRecord traffic = tr.rec();
      traffic.setValue("dsToServer", bytesDsToServer + traffic.getLong("dsToServer"));
      traffic.setValue("serverToDs", bytesServerToDs + traffic.getLong("serverToDs"));
      deviceServerContext.setVariable("status", Server.getCallerController(), tr);
      bytesDsToServer = 0;
      bytesServerToDs = 0;
    }
  }

  /**
   * The timer runs on its own thread, named after the calling thread.
   */
  private void enableKeepaliveTimer()
  {
    KeepaliveTimerTask gs = new KeepaliveTimerTask();
    getStatusTimer = new Timer(Thread.currentThread().getName() + "/Keepalive");
    getStatusTimer.schedule(gs, KEEPALIVE_PERIOD / 2, KEEPALIVE_PERIOD);
  }

  /**
   * Clearing the field makes repeated calls harmless, as shutdown may run without keepalive ever
   * being enabled.
   */
  private void disableKeepaliveTimer()
  {
    if (getStatusTimer != null)
    {
      getStatusTimer.cancel();
      getStatusTimer = null;
    }
  }

  /**
   * Sends a V command inband and waits for the reply, then flushes traffic stats. Failures,
   * including a timeout, are only logged at debug level, so this task never ends the connection
   * itself.
   */
  private class KeepaliveTimerTask extends TimerTask
  {

    public void run()
    {
      try
      {
        Logger.getLogger("ag.device_server").debug("Running keepalive timer task for '" + getDeviceServer() + "'");
        sendSyncInband(new OutgoingDSCommand("V"));
        updateTrafficStats();
      } catch (Exception ex)
      {
        Logger.getLogger("ag.device_server").debug("Error in keepalive timer task '" + getDeviceServer() + "': ", ex);
      }
    }
  }

  /**
   * Runs fetchAndProcessSdf once and ends; errors are logged, not propagated.
   */
  private class ReadInfoThread extends Thread
  {

    public ReadInfoThread()
    {
      super();
      setName(controllingThread.getName() + "/ReadInfo");
    }

    public void run()
    {
      try
      {
        Logger.getLogger("ag.device_server").debug("Running read info for '" + getDeviceServer() + "'");
        deviceServerContext.fetchAndProcessSdf(Server.getCallerController());
      } catch (Exception ex)
      {
        Logger.getLogger("ag.device_server").info("Error getting info of Device Server '" + getDeviceServer() + "': ", ex);
      }
    }
  }
}
