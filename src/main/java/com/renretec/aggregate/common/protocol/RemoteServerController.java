/*
 * Opens and runs a client session with a remote server over one socket channel shared by all
 * sends. connectImpl opens the socket, or reuses an open or supplied channel, and wraps it in a
 * command parser. On the first connect only it creates the context manager with a proxy root, then
 * sends the start message. loginImpl logs in with the device's account, reloads the proxies and
 * starts the session. Sends are serialised on the channel, getSettings reads the server's variable
 * and event actions through the utilities context once logged in, and disconnectImpl closes the
 * channel after the base class.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.server.CommonServerFormats;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.UserSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * A connection to a server's client port (SSL), logged in with the account of the RemoteServer.
 * The server's contexts appear as proxies in the context manager, whose root is the server's root.
 */
public class RemoteServerController extends AbstractAggreGateDeviceController<RemoteServer, RemoteContextManager>
{
  private static final Logger DEFAULT_LOGGER = Logger.getLogger("ag.commands");
  
  /**
   * Passed to the context manager when connectImpl creates it.
   */
  private final boolean async;
  /**
   * Copied to the root proxy when the context manager is created.
   */
  private final boolean notManageRemoteListeners;
  
  /**
   * Replaced by checkAndConnect when missing or closed, or supplied through setDataChannel. send
   * and getAddress read it without locking.
   */
  private BlockingChannel dataChannel;
  
  /**
   * With async, the context manager delivers events to listeners in a thread of its own.
   */
  public RemoteServerController(RemoteServer device, boolean async)
  {
    this(device, async, false, DEFAULT_LOGGER);
  }
  
  /**
   * With notManageRemoteListeners, listeners added to the proxies are not registered at the
   * server, so no events come.
   */
  public RemoteServerController(RemoteServer device, boolean async, boolean notManageRemoteListeners, Logger logger)
  {
    super(device, logger);
    this.async = async;
    this.notManageRemoteListeners = notManageRemoteListeners;
  }
  
  public BlockingChannel getDataChannel()
  {
    return dataChannel;
  }
  
  /**
   * For a connection opened by the server: the channel to use instead of opening one.
   */
  public void setDataChannel(BlockingChannel dataChannel)
  {
    this.dataChannel = dataChannel;
  }
  
  /**
   * Opens the SSL connection to the server unless a channel is open already.
   */
  protected void checkAndConnect() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException
  {
    // A supplied or still-open channel is reused, so a connect after setDataChannel opens no
    // socket of its own.
    if (dataChannel != null && dataChannel.isOpen())
    {
      return;
    }
    
    RemoteServer server = getDevice();
    
    if (server.getAddress() == null)
    {
      throw new DisconnectionException("Server address not specified");
    }
    
    Socket socket;
    
    try
    {
      // The factory is created once and shared by all controllers. A failure to create it is
      // rethrown as an IOException, so callers handle one kind of error.
      socket = SslHelper.getTrustedSocketFactory().createSocket();
    }
    catch (GeneralSecurityException ex)
    {
      throw new IOException(ex.getMessage(), ex);
    }
    
    try
    {
      // The device's timeout is a long. Capping it at Integer.MAX_VALUE keeps the int cast from
      // wrapping to a negative value, which Socket.connect rejects.
      socket.connect(new InetSocketAddress(server.getAddress(), server.getPort()), (int) Math.min(server.getConnectionTimeout(), Integer.MAX_VALUE));
      socket.setKeepAlive(true);
      
      // The handshake runs here, so a TLS error is thrown while this method can still close the
      // socket, not on the first command.
      if (socket instanceof SSLSocket)
      {
        ((SSLSocket) socket).startHandshake();
      }
    }
    catch (IOException ex)
    {
      // The field is not set yet at this point, so without this the failed socket would be left
      // open.
      socket.close();
      throw ex;
    }
    
    dataChannel = new BlockingChannel(socket);
  }
  
  /**
   * Connects, makes the context manager with the server's root as a proxy, and starts the session.
   */
  @Override
  protected boolean connectImpl() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException
  {
    checkAndConnect();
    
    // A new parser is made on every connect, bound to the current channel.
    setCommandParser(new AggreGateCommandParser(dataChannel));
    
    // The manager and its proxies are made on the first connect only. Later reconnects keep the
    // same objects that callers already hold.
    if (getContextManager() == null)
    {
      RemoteContextManager cm = new RemoteContextManager(this, getDevice(), async);
      // The root proxy has the empty path, which RemoteContextManager.get returns for an empty
      // path.
      ProxyContext root = new ProxyContext("", this);
      root.setNotManageRemoteListeners(notManageRemoteListeners);
      cm.setRoot(root);
      setContextManager(cm);
    }
    
    sendCommandAndCheckReplyCode(AggreGateCommandUtils.startMessage());
    
    return true;
  }
  
  @Override
  protected void send(OutgoingAggreGateCommand cmd) throws DisconnectionException, IOException, InterruptedException
  {
    // The field is read once into a local, so the check and the send use the same channel even if
    // another thread replaces the field.
    BlockingChannel channel = dataChannel;
    
    if (channel == null || !channel.isOpen())
    {
      throw new DisconnectionException("Not connected to server");
    }
    
    // Locking on the channel keeps two commands from interleaving their bytes on the stream.
    synchronized (channel)
    {
      cmd.send(channel);
    }
  }
  
  /**
   * Logs in with the account of the RemoteServer (nothing to do without a user name), then starts
   * the context manager.
   */
  @Override
  protected boolean loginImpl() throws ContextException
  {
    RemoteServer server = getDevice();
    
    // With no username the login call is skipped, but start still runs.
    if (server.getUsername() != null)
    {
      // The username and password are the values of the one input record, in that order.
      DataTable parameters = new DataTable(CommonServerFormats.FIFT_LOGIN, server.getUsername(), server.getPassword());
      callRemoteFunction("", "login", CommonServerFormats.FOFT_LOGIN, parameters);
      
      // What the proxies read before now was what an anonymous user may see
      ((ProxyContext) getContextManager().getRoot()).reinitialize();
    }
    
    try
    {
      // Context exceptions pass through unchanged. Any other failure is wrapped, so loginImpl
      // throws only ContextException.
      start();
    }
    catch (ContextException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    return true;
  }
  
  /**
   * The settings of the account's user, with the actions that the server offers for variables and
   * events (see its utilities), a target of every user's (users.%.widgets) being the account's own.
   */
  @Override
  public UserSettings getSettings()
  {
    UserSettings settings = super.getSettings();
    // Actions are fetched only while the settings have no variable actions and the session is
    // logged in. Both lists are fetched together, each with its own remote call.
    if (settings.getVariableActions() == null && isLoggedIn())
    {
      settings.setVariableActions(entityRelatedActions("variableActions"));
      settings.setEventActions(entityRelatedActions("eventActions"));
    }
    return settings;
  }
  
  private List<EntityRelatedActionDescriptor> entityRelatedActions(String function)
  {
    List<EntityRelatedActionDescriptor> res = new LinkedList<EntityRelatedActionDescriptor>();
    // Without a utilities context an empty table is iterated, so the result is an empty list, not
    // null.
    Context utilities = getContextManager().get(Data.UTILITIES_CONTEXT);
    try
    {
      for (DataRecord rec : utilities != null ? utilities.callFunction(function) : new DataTable())
      {
        String target = rec.getString(EntityRelatedActionDescriptor.FIELD_TARGET);
        // Each "%" in the target becomes the account's username, so with username "operator",
        // "users.%.widgets" becomes "users.operator.widgets". With no username the target is kept
        // as it is.
        rec.setValue(EntityRelatedActionDescriptor.FIELD_TARGET, target != null && getDevice().getUsername() != null ? target.replace("%", getDevice().getUsername()) : target);
        res.add(new EntityRelatedActionDescriptor(rec));
      }
    }
    catch (ContextException ex)
    {
      // A failed call is logged and the method returns the list built so far instead of throwing.
      getLogger().warn("Error reading the server's " + function + ": " + ex.getMessage(), ex);
    }
    return res;
  }
  
  @Override
  protected void disconnectImpl()
  {
    // The base class goes first and the channel is closed after it. The field is not cleared.
    super.disconnectImpl();
    
    if (dataChannel != null)
    {
      try
      {
        dataChannel.close();
      }
      catch (IOException ex)
      {
        // Close errors are logged at debug level only, because the connection is being dropped in
        // any case.
        getLogger().debug("Error closing connection: " + ex.getMessage(), ex);
      }
    }
  }
  
  public boolean isAsync()
  {
    return async;
  }
  
  /**
   * Where the server is.
   */
  public String getAddress()
  {
    // The connected socket's peer IP comes first, so a connection opened by the server shows where
    // it came from. Otherwise the configured address:port is used.
    if (dataChannel != null && dataChannel.getSocket() != null && dataChannel.getSocket().getInetAddress() != null)
    {
      return dataChannel.getSocket().getInetAddress().getHostAddress();
    }
    
    return getDevice().getInfo();
  }
}
