/*
 * Drives one connection to a remote peer. Variable reads, variable writes, function calls and
 * listener changes become protocol operations, and each waits for the reply paired with it by
 * command id. The reply code then becomes either a result or an exception. Outgoing tables are
 * encoded with or without their formats. Incoming tables are decoded through a shared format
 * cache, which can ask the peer for a format it has only seen by id. Event messages skip the reply
 * path: they are queued to a lazily created single-thread executor that fires them on proxy
 * contexts found through the context manager, and disconnectImpl shuts that executor down and
 * stops the manager.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.communication.AbstractDeviceController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextSecurityException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.server.CommonServerFormats;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The client side of the client protocol: sends operations on remote contexts and pairs replies
 * with them by id, and passes the events the peer sends to the proxy contexts they belong to. Events
 * are handled one by one, in their order, by a thread of their own, so a listener may call the
 * peer again.
 */
public abstract class AbstractAggreGateDeviceController<D extends AggreGateDevice, C extends RemoteContextManager> extends AbstractDeviceController<IncomingAggreGateCommand, OutgoingAggreGateCommand> implements AggreGateDeviceController<D, C>
{
  /**
   * Seconds an idle event thread lingers before it ends. Because allowCoreThreadTimeOut is set,
   * even the single core thread can expire, and the next event then starts a new one.
   */
  private static final long EVENT_THREAD_KEEP_ALIVE = 60;
  
  private final D device;
  private C contextManager;
  /**
   * Used for context lookups and for loading user settings, so a different controller must be set
   * before those happen if they are to act for another caller.
   */
  private CallerController callerController = new UncheckedCallerController();
  private UserSettings settings;
  
  private boolean avoidSendingFormats;
  /**
   * Shared by all decoding of incoming tables, so a format id learned from one table can be
   * resolved for a later one.
   */
  private final FormatCache formatCache = new FormatCache()
  {
    // A format the peer refers to by a bare id that was never received is asked from the peer
    @Override
    public TableFormat get(int id)
    {
      TableFormat format = super.get(id);
      if (format == null)
      {
        try
        {
          // The lookup is itself a synchronous remote call on the root path. It passes the id as
          // the single input field and gives the known output format, so the reply decodes even
          // when the peer omits formats.
          DataTable reply = callRemoteFunction("", CommonServerFormats.F_GET_FORMAT, CommonServerFormats.FOFT_GET_FORMAT, new DataTable(CommonServerFormats.FIFT_GET_FORMAT, new Object[] {id}));
          format = new TableFormat(reply.rec().getString("format"), new ClassicEncodingSettings(false));
          // Cached so that the next reference to this id needs no round trip.
          put(id, format);
        }
        catch (ContextException ex)
        {
          // On failure null is returned and nothing is cached, so a later lookup of the same id
          // asks the peer again.
          getLogger().warn("Error getting format with ID " + id + " from peer", ex);
        }
      }
      return format;
    }
  };
  
  /**
   * Created on the first event and cleared on disconnect; read and written only while holding
   * eventProcessorLock.
   */
  private ExecutorService eventProcessor;
  private final Object eventProcessorLock = new Object();
  
  public AbstractAggreGateDeviceController(D device, Logger logger)
  {
    // The device's command timeout bounds how long each sendCommand waits for its reply.
    super(device.getCommandTimeout(), logger);
    this.device = device;
  }
  
  public D getDevice()
  {
    return device;
  }
  
  public C getContextManager()
  {
    return contextManager;
  }
  
  public void setContextManager(C contextManager)
  {
    this.contextManager = contextManager;
  }
  
  public CallerController getCallerController()
  {
    return callerController;
  }
  
  public void setCallerController(CallerController callerController)
  {
    this.callerController = callerController;
  }
  
  /**
   * Settings of the logged in user; defaults until then.
   */
  public UserSettings getSettings()
  {
    if (settings == null)
    {
      // Before login, or with no manager, fresh defaults are returned each time and never kept.
      // The real settings are therefore loaded on the first call after login.
      if (!isLoggedIn() || contextManager == null)
      {
        return new UserSettings();
      }
      
      settings = new UserSettings(contextManager, callerController);
    }
    
    return settings;
  }
  
  public void setSettings(UserSettings settings)
  {
    this.settings = settings;
  }
  
  public boolean isAvoidSendingFormats()
  {
    return avoidSendingFormats;
  }
  
  /**
   * When set, tables are sent without their formats, for peers that know the formats of their
   * own entities.
   */
  public void setAvoidSendingFormats(boolean avoidSendingFormats)
  {
    this.avoidSendingFormats = avoidSendingFormats;
  }
  
  /**
   * Starts the context manager, if not yet started.
   */
  public void start() throws IOException, InterruptedException, ContextException, RemoteDeviceErrorException
  {
    if (contextManager != null && !contextManager.isStarted())
    {
      contextManager.start();
    }
  }
  
  @Override
  protected boolean isReplyTo(OutgoingAggreGateCommand cmd, IncomingAggreGateCommand reply)
  {
    return reply.isReply() && Util.equals(cmd.getId(), reply.getId());
  }
  
  /**
   * The default suits a connection opened by the peer: the channel and command parser are set
   * already, so it starts reading and opens the session with the start message.
   */
  @Override
  protected boolean connectImpl() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException
  {
    setCommandParser(getCommandParser());
    // The start message must get an OK reply; any other reply, or none at all, makes the
    // connection fail with a ContextException.
    sendCommandAndCheckReplyCode(AggreGateCommandUtils.startMessage());
    return true;
  }
  
  @Override
  protected boolean loginImpl() throws ContextException
  {
    // Reports success at once, without exchanging anything with the peer.
    return true;
  }
  
  /**
   * Stops event processing and the context manager.
   */
  @Override
  protected void disconnectImpl()
  {
    ExecutorService processor;
    
    // The executor is taken and cleared under the lock, so a concurrent getEventProcessor sees
    // either the old executor or none. shutdownNow then runs outside the lock.
    synchronized (eventProcessorLock)
    {
      processor = eventProcessor;
      eventProcessor = null;
    }
    
    if (processor != null)
    {
      // Queued events that have not started are dropped, and a running one is interrupted.
      processor.shutdownNow();
    }
    
    if (contextManager != null && contextManager.isStarted())
    {
      try
      {
        contextManager.stop();
      }
      catch (Exception ex)
      {
        getLogger().warn("Error stopping context manager: " + ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * Ends the connection for good: disconnects and stops the context manager.
   */
  public void destroy()
  {
    disconnect();
  }
  
  /**
   * Sends the command and returns its reply if the reply code is REPLY_CODE_OK. A denial is thrown
   * as ContextSecurityException, any other code as ContextException; a lost connection or timeout
   * as ContextException too.
   */
  public IncomingAggreGateCommand sendCommandAndCheckReplyCode(OutgoingAggreGateCommand cmd) throws ContextException
  {
    IncomingAggreGateCommand reply;
    
    try
    {
      reply = sendCommand(cmd);
    }
    catch (ContextException ex)
    {
      // ContextException passes through unchanged. All other failures from sendCommand are
      // wrapped, so callers only ever have to catch ContextException.
      throw ex;
    }
    catch (InterruptedException ex)
    {
      // Restores the interrupt flag before wrapping, so code further up can still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw new ContextException(ex.getMessage(), ex);
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    if (reply == null)
    {
      // A missing reply becomes an error rather than a null result.
      throw new ContextException("No reply to command: " + cmd);
    }
    
    String code = reply.getReplyCode();
    
    if (AggreGateCommand.REPLY_CODE_OK.equals(code))
    {
      return reply;
    }
    
    // In an error reply the fourth parameter holds the message and the fifth its details; both are
    // optional.
    String message = reply.getOptionalParameter(AggreGateCommand.INDEX_REPLY_ERROR_MESSAGE);
    
    if (AggreGateCommand.REPLY_CODE_DENIED.equals(code))
    {
      throw new ContextSecurityException(message != null ? message : "Access denied");
    }
    
    String details = reply.getOptionalParameter(AggreGateCommand.INDEX_REPLY_ERROR_DETAILS);
    
    if (details != null)
    {
      // Details go only to the debug log; the thrown exception carries just the message.
      getLogger().debug("Error details from peer: " + details);
    }
    
    throw new ContextException(message != null ? message : "Error reply to command: " + cmd);
  }
  
  public DataTable getRemoteVariable(String context, String name) throws ContextException
  {
    IncomingAggreGateCommand reply = sendCommandAndCheckReplyCode(AggreGateCommandUtils.getVariableOperation(context, name));
    // No format is passed, so an empty reply gives null rather than an empty table.
    return decodeRemoteDataTable(null, reply.getParameter(AggreGateCommand.INDEX_REPLY_DATA));
  }
  
  public void setRemoteVariable(String context, String name, DataTable value) throws ContextException
  {
    sendCommandAndCheckReplyCode(AggreGateCommandUtils.setVariableOperation(context, name, encodeForRemote(value)));
  }
  
  /**
   * Calls a function of a remote context. outputFormat is the format of the result, used when the
   * peer sends no formats and for an empty result; it may be null.
   */
  public DataTable callRemoteFunction(String context, String name, TableFormat outputFormat, DataTable parameters) throws ContextException
  {
    // A null parameters table is sent as no data at all.
    String encoded = parameters != null ? encodeForRemote(parameters) : null;
    IncomingAggreGateCommand reply = sendCommandAndCheckReplyCode(AggreGateCommandUtils.callFunctionOperation(context, name, encoded));
    return decodeRemoteDataTable(outputFormat, reply.getParameter(AggreGateCommand.INDEX_REPLY_DATA));
  }
  
  public void addRemoteListener(String context, String event, Integer listener, String filter, String fingerprint) throws ContextException
  {
    sendCommandAndCheckReplyCode(AggreGateCommandUtils.addEventListenerOperation(context, event, listener, filter, fingerprint));
  }
  
  public void removeRemoteListener(String context, String event, Integer listener, String filter, String fingerprint) throws ContextException
  {
    sendCommandAndCheckReplyCode(AggreGateCommandUtils.removeEventListenerOperation(context, event, listener, filter, fingerprint));
  }
  
  protected ClassicEncodingSettings createClassicEncodingSettings()
  {
    ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
    // Incoming tables decoded with these settings both register formats that arrive with ids and
    // resolve bare ids through formatCache.
    settings.setFormatCache(formatCache);
    return settings;
  }
  
  public String encodeForRemote(DataTable table)
  {
    // Outgoing tables use fresh settings that do not involve formatCache; avoidSendingFormats only
    // turns off format encoding.
    ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
    
    if (avoidSendingFormats)
    {
      settings.setEncodeFormat(false);
    }
    
    return table.encode(settings);
  }
  
  /**
   * Decodes a format the peer sent in a definition: one sent with an id is kept, a bare id is taken
   * from those kept.
   */
  public TableFormat decodeRemoteFormat(String source)
  {
    return formatCache.resolve(new TableFormat(source, new ClassicEncodingSettings(false)));
  }
  
  /**
   * Decodes a table the peer sent. Formats it sends with an id are kept, so later tables may refer
   * to them by id alone. An empty text gives an empty table of format (null if no format either).
   */
  public DataTable decodeRemoteDataTable(TableFormat format, String encoded)
  {
    if (encoded == null || encoded.length() == 0)
    {
      // For example, callRemoteFunction with an output format and an empty reply returns an empty
      // table of that format, while getRemoteVariable, which passes null, returns null.
      return format != null ? new DataTable(format) : null;
    }
    
    DataTable table = new DataTable(encoded, createClassicEncodingSettings());
    
    // A decoded table with no fields, when the expected format has fields, is replaced by an empty
    // table of the expected format.
    if (format != null && table.getFieldCount() == 0 && format.getFieldCount() > 0)
    {
      table = new DataTable(format);
    }
    
    return table;
  }
  
  /**
   * Events go to the event thread; other unasked commands are only logged.
   */
  @Override
  protected void processAsyncCommand(final IncomingAggreGateCommand cmd)
  {
    if (!AggreGateCommand.MESSAGE_CODE_EVENT.equals(cmd.getMessageCode()))
    {
      super.processAsyncCommand(cmd);
      return;
    }
    
    // The receiving thread only queues the event. An event that throws is logged, and the next
    // queued event still runs.
    getEventProcessor().execute(new Runnable()
    {
      public void run()
      {
        try
        {
          processEvent(cmd);
        }
        catch (Exception ex)
        {
          getLogger().warn("Error processing event '" + cmd + "': " + ex.getMessage(), ex);
        }
      }
    });
  }
  
  private ExecutorService getEventProcessor()
  {
    synchronized (eventProcessorLock)
    {
      if (eventProcessor == null)
      {
        // A single thread with an unbounded queue keeps events in arrival order and never rejects
        // one, so a slow listener delays every later event.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, EVENT_THREAD_KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("RemoteEventProcessor"));
        executor.allowCoreThreadTimeOut(true);
        eventProcessor = executor;
      }
      
      return eventProcessor;
    }
  }
  
  /**
   * Fires a received event in every proxy of its context, then lets the peer know it arrived.
   */
  protected void processEvent(IncomingAggreGateCommand cmd) throws ContextException
  {
    String contextPath = cmd.getParameter(AggreGateCommand.INDEX_EVENT_CONTEXT);
    String name = cmd.getParameter(AggreGateCommand.INDEX_EVENT_NAME);
    
    if (contextPath == null || name == null)
    {
      getLogger().warn("Malformed event received: " + cmd);
      return;
    }
    
    // The level is required: a missing or non-numeric value makes parseInt throw, and the event
    // thread logs the failure.
    int level = Integer.parseInt(cmd.getParameter(AggreGateCommand.INDEX_EVENT_LEVEL));
    String encodedData = cmd.getOptionalParameter(AggreGateCommand.INDEX_EVENT_DATA);
    String idParam = cmd.getOptionalParameter(AggreGateCommand.INDEX_EVENT_ID);
    String timeParam = cmd.getOptionalParameter(AggreGateCommand.INDEX_EVENT_CREATION_TIME);
    String listenerParam = cmd.getOptionalParameter(AggreGateCommand.INDEX_EVENT_LISTENER);
    
    // Optional fields stay null when absent. The creation time is read as milliseconds since the
    // epoch.
    Long id = idParam != null ? Long.valueOf(idParam) : null;
    Date creationtime = timeParam != null ? new Date(Long.parseLong(timeParam)) : null;
    Integer listener = listenerParam != null ? Integer.valueOf(listenerParam) : null;
    
    for (ProxyContext con : getProxyContexts(contextPath))
    {
      EventDefinition def = con.getEventDefinition(name);
      
      if (def == null)
      {
        getLogger().debug("Event '" + name + "' not defined in " + con.getPath() + ", ignored");
        continue;
      }
      
      // Data is decoded separately for each proxy with that proxy's event format, so an empty
      // payload yields an empty table of the declared format.
      DataTable data = decodeRemoteDataTable(def.getFormat(), encodedData);
      
      Event event = con.fireRemoteEvent(def, data, level, id, creationtime, listener);
      
      // Only events the proxy actually fired are confirmed; a null result skips confirmEvent.
      if (event != null)
      {
        confirmEvent(con, def, event);
      }
    }
  }
  
  /**
   * The proxies that show the remote context with path.
   */
  protected List<ProxyContext> getProxyContexts(String path)
  {
    // With no context manager set, events have nowhere to go and are silently skipped.
    if (contextManager == null)
    {
      return Collections.emptyList();
    }
    
    // Looks up the one context at path under callerController; the list is empty if no context is
    // found there.
    ProxyContext con = contextManager.get(path, callerController);
    
    return con != null ? Collections.singletonList(con) : Collections.<ProxyContext> emptyList();
  }
  
  /**
   * Hook called once a received event has been fired locally, e.g. to acknowledge it to the peer.
   */
  protected void confirmEvent(Context con, EventDefinition def, Event event) throws ContextException
  {
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + " [" + device + "]";
  }
}
