/*
 * Serves one client connection. run reads a single command through the AggreGateCommandParser and
 * hands it to the command execution service, or runs it on the reader thread. processCommand
 * dispatches on the message code: a start message opens the session, and operations are refused
 * until one has arrived. Operations run against the context manager as the client's caller
 * controller, and sendCommand writes the reply while holding the dataChannel lock.
 * ForwardingEventListener objects turn context events into encoded commands and put them on
 * eventQueue. A single EventSender drains that queue through SendersPool. shutdown sets shutDown
 * under the queue's lock, so nothing is queued afterwards.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.communication.SendersPool;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextSecurityException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableRegistry;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * The server side of the client protocol on one connection: reads messages from the channel,
 * runs each operation against the context manager under the client's caller controller and writes
 * the reply. Events of the contexts the client listens to are queued and written by the senders
 * pool; when more than maxEventQueueLength wait, new ones are discarded.
 */
public class DefaultClientController<T extends CallerData> extends AbstractClientController<T>
{
  /**
   * Matched with contains, so any flags text holding "N" suppresses the result data.
   */
  public static final String FLAG_NO_REPLY_DATA = "N";
  
  /**
   * May be null, in which case there is no parser and isConnected is always false. The channel is
   * also the lock that serializes writes.
   */
  private final BlockingChannel dataChannel;
  /**
   * May be null; commands then run inline on the reading thread, one after another.
   */
  private final ExecutorService commandExecutionService;
  private final FormatCache formatCache;
  private final DataTableRegistry dataTableRegistry;
  /**
   * An event is queued only while fewer than this many are waiting; with 0, every event is
   * discarded.
   */
  private final int maxEventQueueLength;
  private final AggreGateCommandParser commandParser;
  
  /**
   * Volatile because it is set on the thread that handles the start message and read on whatever
   * thread runs later operations.
   */
  private volatile boolean startMessageReceived;
  /**
   * Written under the eventQueue lock, but also read without that lock in isConnected, so it is
   * volatile.
   */
  private volatile boolean shutDown;
  
  /**
   * Guarded by its own monitor, as is eventSenderActive.
   */
  private final LinkedList<OutgoingAggreGateCommand> eventQueue = new LinkedList<OutgoingAggreGateCommand>();
  /**
   * True while an EventSender is scheduled or running, so that at most one drains the queue and
   * events keep their order.
   */
  private boolean eventSenderActive;
  /**
   * Incremented in discardEvent, which runs under the eventQueue lock.
   */
  protected long discardedEventsCount;
  
  private final ContextEventListener defaultEventListener;
  
  public DefaultClientController(BlockingChannel dataChannel, ContextManager contextManager, ExecutorService commandExecutionService, FormatCache formatCache, DataTableRegistry dataTableRegistry, int maxEventQueueLength)
  {
    super(contextManager);
    this.dataChannel = dataChannel;
    this.commandExecutionService = commandExecutionService;
    this.formatCache = formatCache;
    this.dataTableRegistry = dataTableRegistry;
    this.maxEventQueueLength = maxEventQueueLength;
    this.commandParser = dataChannel != null ? new AggreGateCommandParser(dataChannel) : null;
    // Created last, after all fields are set; it has no listener code, filter or fingerprint.
    this.defaultEventListener = createListener(null, null, null);
  }
  
  public DefaultClientController(BlockingChannel dataChannel, ContextManager contextManager, ExecutorService commandExecutionService, FormatCache formatCache, int maxEventQueueLength)
  {
    this(dataChannel, contextManager, commandExecutionService, formatCache, null, maxEventQueueLength);
  }
  
  /**
   * Reads and dispatches one command. Returns false once the connection is gone.
   */
  public boolean run() throws IOException, DisconnectionException
  {
    try
    {
      runImpl();
    }
    catch (DisconnectionException ex)
    {
      Log.CLIENTS.debug("Client disconnected: " + ex.getMessage());
      return false;
    }
    
    // A timeout or a skipped command still returns true while the channel is open, so the caller
    // keeps looping.
    return isConnected();
  }
  
  /**
   * Reads one command, if one arrives before the read timeout, and hands it to the command
   * execution service.
   */
  public void runImpl() throws IOException, DisconnectionException
  {
    IncomingAggreGateCommand cmd;
    
    try
    {
      // A null result means no complete command was read; the check below then returns.
      cmd = commandParser.readCommand();
    }
    catch (SocketTimeoutException ex)
    {
      // A read timeout just ends this round, so run can check the connection and try again.
      return;
    }
    catch (SyntaxErrorException ex)
    {
      // A malformed frame gets no reply, since it has no usable id.
      Log.CLIENTS.warn("Malformed command from client: " + ex.getMessage());
      return;
    }
    
    if (cmd == null)
    {
      return;
    }
    
    if (cmd.isReply())
    {
      // Nothing in this controller waits for a reply from the client.
      Log.CLIENTS.debug("Unexpected reply from client ignored: " + cmd);
      return;
    }
    
    // A final copy is needed so the anonymous Runnable can capture it.
    final IncomingAggreGateCommand command = cmd;
    
    Runnable task = new Runnable()
    {
      public void run()
      {
        processAndReply(command);
      }
    };
    
    if (commandExecutionService == null)
    {
      task.run();
      return;
    }
    
    try
    {
      commandExecutionService.execute(task);
    }
    catch (RejectedExecutionException ex)
    {
      // A rejected task runs on the reader thread instead, so every accepted command still gets a
      // reply.
      task.run();
    }
  }
  
  private void processAndReply(IncomingAggreGateCommand cmd)
  {
    try
    {
      OutgoingAggreGateCommand reply = processCommand(cmd);
      sendCommand(reply);
    }
    catch (Exception ex)
    {
      // Errors are logged rather than thrown, because this may run on a pool thread with no caller
      // to receive them.
      Log.CLIENTS.info("Error replying to client command '" + cmd + "': " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Runs a received message and returns the reply to it. Faults of the message itself and errors
   * of the operation give REPLY_CODE_ERROR, a missing entity or permission REPLY_CODE_DENIED.
   */
  public OutgoingAggreGateCommand processCommand(IncomingAggreGateCommand cmd)
  {
    OutgoingAggreGateCommand ans = new OutgoingAggreGateCommand();
    // The id is read before the try, so that error and denial replies still carry it back.
    String id = cmd.getId();
    
    if (Log.CLIENTS.isDebugEnabled())
    {
      Log.CLIENTS.debug("Processing client command: " + cmd);
    }
    
    try
    {
      String code = cmd.getMessageCode();
      
      if (AggreGateCommand.MESSAGE_CODE_START.equals(code))
      {
        processMessageStart(cmd, ans);
      }
      else if (AggreGateCommand.MESSAGE_CODE_OPERATION.equals(code))
      {
        // Operations sent before a start message are refused with DENIED, not run.
        if (!startMessageReceived)
        {
          ans.constructReply(id, AggreGateCommand.REPLY_CODE_DENIED, "Session not started", null);
        }
        else
        {
          processMessageOperation(cmd, ans);
        }
      }
      else
      {
        // Thrown as an error so that the catch below turns it into an ERROR reply carrying the id.
        throw new SyntaxErrorException("Unknown message: " + cmd);
      }
    }
    catch (ContextSecurityException ex)
    {
      Log.CLIENTS.debug("Access denied to client: " + ex.getMessage(), ex);
      ans.constructReply(id, AggreGateCommand.REPLY_CODE_DENIED, ex.getMessage(), null);
    }
    catch (Throwable ex)
    {
      Log.CLIENTS.debug("Error processing client command '" + cmd + "': " + ex.getMessage(), ex);
      // Some exceptions have no message, so toString is used instead; the details field carries
      // the stack trace.
      ans.constructReply(id, AggreGateCommand.REPLY_CODE_ERROR, ex.getMessage() != null ? ex.getMessage() : ex.toString(), getErrorDetails(ex));
    }
    
    return ans;
  }
  
  protected void processMessageStart(IncomingAggreGateCommand cmd, OutgoingAggreGateCommand ans) throws SyntaxErrorException
  {
    String version = cmd.getParameter(AggreGateCommand.INDEX_PROTOCOL_VERSION);
    
    // Compared as text: the client must send exactly String.valueOf(PROTOCOL_VERSION), so a padded
    // or differently formatted number fails.
    if (!String.valueOf(AggreGateCommand.PROTOCOL_VERSION).equals(version))
    {
      throw new SyntaxErrorException("Incompatible protocol version: " + version + ", expected " + AggreGateCommand.PROTOCOL_VERSION);
    }
    
    // A repeated start message, used as a ping, is answered again but does not add the custom
    // listeners a second time.
    if (!startMessageReceived)
    {
      startMessageReceived = true;
      
      Context root = getContextManager() != null ? getContextManager().getRoot() : null;
      
      if (root != null)
      {
        addCustomListeners(root);
      }
    }
    
    ans.constructReply(cmd.getId(), AggreGateCommand.REPLY_CODE_OK, String.valueOf(AggreGateCommand.PROTOCOL_VERSION));
  }
  
  protected void processMessageOperation(IncomingAggreGateCommand cmd, OutgoingAggreGateCommand ans) throws ContextException, SyntaxErrorException
  {
    String id = cmd.getId();
    String operation = cmd.getParameter(AggreGateCommand.INDEX_OPERATION_CODE);
    String contextPath = cmd.getParameter(AggreGateCommand.INDEX_OPERATION_CONTEXT);
    String name = cmd.getParameter(AggreGateCommand.INDEX_OPERATION_NAME);
    
    // If any of the three required fields is null, the reply is ERROR.
    if (operation == null || contextPath == null || name == null)
    {
      throw new SyntaxErrorException("Incomplete operation: " + cmd);
    }
    
    // Listener operations skip the context lookup, because their context and name may be masks
    // rather than one path.
    if (AggreGateCommand.COMMAND_OPERATION_ADD_EVENT_LISTENER.equals(operation) || AggreGateCommand.COMMAND_OPERATION_REMOVE_EVENT_LISTENER.equals(operation))
    {
      String listenerParam = cmd.getOptionalParameter(AggreGateCommand.INDEX_OPERATION_LISTENER);
      Integer listener;
      
      try
      {
        // A non-numeric code, for example "abc", becomes a SyntaxErrorException and so an ERROR
        // reply.
        listener = listenerParam != null ? Integer.valueOf(listenerParam) : null;
      }
      catch (NumberFormatException ex)
      {
        throw new SyntaxErrorException("Invalid listener code: " + listenerParam);
      }
      
      String filter = cmd.getOptionalParameter(AggreGateCommand.INDEX_OPERATION_FILTER);
      String fingerprint = cmd.getOptionalParameter(AggreGateCommand.INDEX_OPERATION_FINGERPRINT);
      
      if (AggreGateCommand.COMMAND_OPERATION_ADD_EVENT_LISTENER.equals(operation))
      {
        processOperationAddEventListener(id, contextPath, name, listener, filter, fingerprint, ans);
      }
      else
      {
        processOperationRemoveEventListener(id, contextPath, name, listener, filter, fingerprint, ans);
      }
      
      return;
    }
    
    // The lookup runs as the client's caller controller; a null result gives DENIED.
    Context con = getContextManager().get(contextPath, getCallerController());
    
    if (con == null)
    {
      ans.constructReply(id, AggreGateCommand.REPLY_CODE_DENIED, "Context not available: " + contextPath, null);
      return;
    }
    
    if (AggreGateCommand.COMMAND_OPERATION_GET_VARIABLE.equals(operation))
    {
      processOperationGetVar(id, con, name, ans);
    }
    else if (AggreGateCommand.COMMAND_OPERATION_SET_VARIABLE.equals(operation))
    {
      processOperationSetVar(id, con, name, cmd.getParameter(AggreGateCommand.INDEX_OPERATION_DATA), ans);
    }
    else if (AggreGateCommand.COMMAND_OPERATION_CALL_FUNCTION.equals(operation))
    {
      processOperationCallFunction(id, con, name, cmd.getParameter(AggreGateCommand.INDEX_OPERATION_DATA), cmd.getOptionalParameter(AggreGateCommand.INDEX_OPERATION_FLAGS), ans);
    }
    else
    {
      throw new SyntaxErrorException("Unknown operation: " + operation);
    }
  }
  
  public void processOperationGetVar(String id, Context con, String name, OutgoingAggreGateCommand ans) throws ContextException
  {
    // The definition is looked up first, so a variable that is missing or not visible gives DENIED
    // instead of failing in getVariable.
    VariableDefinition def = con.getVariableDefinition(name, getCallerController());
    
    if (def == null)
    {
      ans.constructReply(id, AggreGateCommand.REPLY_CODE_DENIED, "Variable not available: " + name, null);
      return;
    }
    
    DataTable value = con.getVariable(name, getCallerController());
    
    ans.constructReply(id, AggreGateCommand.REPLY_CODE_OK, encode(value));
  }
  
  public void processOperationSetVar(String id, Context con, String name, String encodedValue, OutgoingAggreGateCommand ans) throws ContextException
  {
    VariableDefinition def = con.getVariableDefinition(name, getCallerController());
    
    if (def == null)
    {
      ans.constructReply(id, AggreGateCommand.REPLY_CODE_DENIED, "Variable not available: " + name, null);
      return;
    }
    
    // Decoded against the variable's own format, so the client may send the table without its
    // format.
    DataTable value = decode(encodedValue, def.getFormat());
    
    if (value == null)
    {
      // An empty or missing value becomes a table of the variable's format built with the true
      // flag, so setVariable always gets a table.
      value = new DataTable(def.getFormat(), true);
    }
    
    con.setVariable(name, getCallerController(), value);
    
    ans.constructReply(id, AggreGateCommand.REPLY_CODE_OK);
  }
  
  /**
   * flags may hold FLAG_NO_REPLY_DATA: the function runs, but its result is not sent back.
   */
  public void processOperationCallFunction(String id, Context con, String name, String encodedParameters, String flags, OutgoingAggreGateCommand ans) throws ContextException
  {
    // Never throws: any lookup failure comes back as null and ends as DENIED.
    FunctionDefinition def = getFunctionDefinition(con, name);
    
    if (def == null)
    {
      ans.constructReply(id, AggreGateCommand.REPLY_CODE_DENIED, "Function not available: " + name, null);
      return;
    }
    
    // An empty or missing text decodes to null, and the line below then builds a table of the
    // input format.
    DataTable parameters = decode(encodedParameters, def.getInputFormat());
    
    if (parameters == null)
    {
      parameters = new DataTable(def.getInputFormat(), true);
    }
    
    DataTable result = callFunction(con, name, parameters);
    
    // For example, flags "N" or "XN" give a plain OK even when the function returned data.
    if (result == null || (flags != null && flags.contains(FLAG_NO_REPLY_DATA)))
    {
      ans.constructReply(id, AggreGateCommand.REPLY_CODE_OK);
    }
    else
    {
      ans.constructReply(id, AggreGateCommand.REPLY_CODE_OK, encode(result));
    }
  }
  
  public void processOperationAddEventListener(String id, String context, String name, Integer listener, String filter, String fingerprint, OutgoingAggreGateCommand ans)
  {
    // Compiles the filter text once here; the filter is then evaluated for each event in
    // ForwardingEventListener.shouldHandle.
    addMaskListener(context, name, createListener(listener, filter != null ? new Expression(filter) : null, fingerprint), false);
    ans.constructReply(id, AggreGateCommand.REPLY_CODE_OK);
  }
  
  public void processOperationRemoveEventListener(String id, String context, String name, Integer listener, String filter, String fingerprint, OutgoingAggreGateCommand ans)
  {
    // Builds a new listener that is equal, by ForwardingEventListener.equals, to the one added
    // earlier, and removal relies on that equality.
    removeMaskListener(context, name, createListener(listener, filter != null ? new Expression(filter) : null, fingerprint));
    ans.constructReply(id, AggreGateCommand.REPLY_CODE_OK);
  }
  
  protected FunctionDefinition getFunctionDefinition(Context con, String name)
  {
    try
    {
      return con.getFunctionDefinition(name, getCallerController());
    }
    catch (Exception ex)
    {
      Log.CLIENTS.debug("Error getting definition of function '" + name + "': " + ex.getMessage(), ex);
      return null;
    }
  }
  
  /**
   * Kept separate so subclasses can wrap or redirect the call.
   */
  protected DataTable callFunction(Context con, String name, DataTable parameters) throws ContextException
  {
    return con.callFunction(name, getCallerController(), parameters);
  }
  
  /**
   * Hook for listeners a client always has, added once the session starts; con is the root
   * context.
   */
  protected void addCustomListeners(Context con)
  {
  }
  
  /**
   * Settings for encoding tables sent to this client; with useFormatCache, formats are taken from
   * the format cache.
   */
  protected ClassicEncodingSettings createClassicEncodingSettings(boolean useFormatCache)
  {
    // The flag passed to the constructor is the same for encoding and decoding; only the format
    // cache differs.
    ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
    
    if (useFormatCache)
    {
      // Only encode asks for the cache; decode passes false and reads formats from the text or
      // from the given format.
      settings.setFormatCache(formatCache);
    }
    
    return settings;
  }
  
  protected String encode(DataTable table)
  {
    return table.encode(createClassicEncodingSettings(true));
  }
  
  /**
   * Null for an empty text. A table the peer sends without its format is read with format, the
   * format of the entity it is for.
   */
  protected DataTable decode(String encoded, TableFormat format) throws DataTableException
  {
    if (encoded == null || encoded.length() == 0)
    {
      return null;
    }
    
    return new DataTable(format, encoded, createClassicEncodingSettings(false));
  }
  
  /**
   * Details of an error for the client: its stack trace.
   */
  protected String getErrorDetails(Throwable error)
  {
    StringWriter sw = new StringWriter();
    error.printStackTrace(new PrintWriter(sw));
    // The whole stack trace of the error is sent to the client.
    return sw.toString();
  }
  
  /**
   * Writes a command to the client.
   */
  public void sendCommand(OutgoingAggreGateCommand cmd) throws IOException
  {
    // Fails early with an IOException, which the event sender logs and processAndReply reports.
    if (!isConnected())
    {
      throw new IOException("Client not connected");
    }
    
    // Replies and events are written from different threads, and holding the channel's lock keeps
    // their bytes from interleaving.
    synchronized (dataChannel)
    {
      cmd.send(dataChannel);
    }
  }
  
  public boolean isConnected()
  {
    // shutDown makes the controller look disconnected even while the socket is still open.
    return dataChannel != null && dataChannel.isOpen() && !shutDown;
  }
  
  public ContextEventListener createListener(Integer listener, Expression filter, String fingerprint)
  {
    // Returns a new object on every call; equal listeners are told apart by equals, not by
    // identity.
    return new ForwardingEventListener(getContextManager(), listener, filter, fingerprint);
  }
  
  public ContextEventListener getDefaultEventListener()
  {
    return defaultEventListener;
  }
  
  /**
   * Tells whether an event may go to this client; a hook for permission checks and filters of
   * the session.
   */
  public boolean controllerShouldHandle(Event ev, ContextEventListener listener) throws EventHandlingException
  {
    return true;
  }
  
  /**
   * Queues an event for the client, or discards it when the queue is full.
   */
  protected void queueEvent(OutgoingAggreGateCommand cmd)
  {
    synchronized (eventQueue)
    {
      // After shutdown, events are dropped silently and are not counted as discarded.
      if (shutDown)
      {
        return;
      }
      
      // For example, with a maximum of 100 and 100 events waiting, the 101st is counted and
      // dropped.
      if (eventQueue.size() >= maxEventQueueLength)
      {
        discardEvent();
        return;
      }
      
      eventQueue.add(cmd);
      
      if (!eventSenderActive)
      {
        // Set before execute while still holding the lock, so a concurrent caller cannot start a
        // second sender.
        eventSenderActive = true;
        
        try
        {
          SendersPool.get().execute(new EventSender());
        }
        catch (RejectedExecutionException ex)
        {
          // Reset so that the next queued event tries again to start a sender; this event stays in
          // the queue.
          eventSenderActive = false;
          Log.CLIENTS.warn("Event sender not started: " + ex.getMessage());
        }
      }
    }
  }
  
  protected void discardEvent()
  {
    discardedEventsCount++;
    
    if (Log.CLIENTS.isDebugEnabled())
    {
      Log.CLIENTS.debug("Event queue of client is full (" + maxEventQueueLength + " events), event discarded");
    }
  }
  
  public int getPendingEventsCount()
  {
    synchronized (eventQueue)
    {
      return eventQueue.size();
    }
  }
  
  public long getDiscardedEventsCount()
  {
    return discardedEventsCount;
  }
  
  public DataTableRegistry getDataTableRegistry()
  {
    return dataTableRegistry;
  }
  
  public FormatCache getFormatCache()
  {
    return formatCache;
  }
  
  public BlockingChannel getDataChannel()
  {
    return dataChannel;
  }
  
  /**
   * The client's address.
   */
  public String getAddress()
  {
    // The caller controller's address wins; the socket's remote address is the fallback, and null
    // means neither is known.
    if (getCallerController() != null && getCallerController().getAddress() != null)
    {
      return getCallerController().getAddress();
    }
    
    if (dataChannel != null && dataChannel.getSocket() != null && dataChannel.getSocket().getInetAddress() != null)
    {
      return dataChannel.getSocket().getInetAddress().getHostAddress();
    }
    
    return null;
  }
  
  /**
   * Removes the client's listeners and drops the events not yet sent.
   */
  @Override
  public void shutdown()
  {
    synchronized (eventQueue)
    {
      // Setting the flag and clearing the queue under the queueEvent lock ensures that no event is
      // added after the clear.
      shutDown = true;
      eventQueue.clear();
    }
    
    super.shutdown();
  }
  
  /**
   * Writes queued events in order, until the queue is empty.
   */
  private class EventSender implements Runnable
  {
    public void run()
    {
      while (true)
      {
        OutgoingAggreGateCommand cmd;
        
        // The check for an empty queue and the reset of the flag share one lock with queueEvent,
        // so an event added right after is never left without a sender.
        synchronized (eventQueue)
        {
          cmd = eventQueue.poll();
          
          if (cmd == null)
          {
            eventSenderActive = false;
            return;
          }
        }
        
        try
        {
          // Sent outside the lock, so slow network writes do not block threads that queue events.
          sendCommand(cmd);
        }
        catch (Exception ex)
        {
          // A failed send does not stop the loop; after a disconnect each remaining event fails in
          // turn until the queue is empty.
          Log.CLIENTS.debug("Error sending event to client: " + ex.getMessage(), ex);
        }
      }
    }
  }
  
  /**
   * Sends the events it gets to the client, tagged with the listener code the client gave (events
   * fired for another listener code are not sent). Two
   * listeners are equal when their code, filter and fingerprint are, so a client can remove a
   * listener by naming it again.
   */
  public class ForwardingEventListener extends DefaultContextEventListener<CallerController>
  {
    private final ContextManager contextManager;
    private final Expression filter;
    private final String fingerprint;
    
    public ForwardingEventListener(ContextManager contextManager, Integer listenerCode, Expression filter, String fingerprint)
    {
      super(null, listenerCode);
      // Events that carry no listener code are accepted as well as those that carry this
      // listener's code.
      setAcceptEventsWithoutListenerCode(true);
      this.contextManager = contextManager;
      this.filter = filter;
      this.fingerprint = fingerprint;
    }
    
    @Override
    public CallerController getCallerController()
    {
      // Reads the controller's current caller controller on each call instead of storing one.
      return DefaultClientController.this.getCallerController();
    }
    
    @Override
    public boolean shouldHandle(Event ev) throws EventHandlingException
    {
      // Short-circuits, so the filter is evaluated only when the base check and the controller
      // hook both pass.
      if (!super.shouldHandle(ev) || !controllerShouldHandle(ev, this))
      {
        return false;
      }
      
      if (filter == null)
      {
        return true;
      }
      
      try
      {
        // The filter's references are resolved against the event's data table; any failure is
        // wrapped as an EventHandlingException.
        return new Evaluator(new DefaultReferenceResolver(ev.getData())).evaluateToBoolean(filter);
      }
      catch (Exception ex)
      {
        throw new EventHandlingException("Error evaluating event filter '" + filter.getText() + "': " + ex.getMessage(), ex);
      }
    }
    
    public void handle(Event ev) throws EventHandlingException
    {
      if (!isConnected())
      {
        return;
      }
      
      OutgoingAggreGateCommand cmd = new OutgoingAggreGateCommand();
      // An event without data is sent with a null data field.
      String data = ev.getData() != null ? encode(ev.getData()) : null;
      cmd.constructEvent(ev.getContext(), ev.getName(), ev.getLevel(), data, ev.getId(), ev.getCreationtime(), getListenerCode());
      // Queued rather than written here, so the thread firing the event does not wait on the
      // network.
      queueEvent(cmd);
    }
    
    public ContextManager getContextManager()
    {
      return contextManager;
    }
    
    public Expression getFilter()
    {
      return filter;
    }
    
    public String getFingerprint()
    {
      return fingerprint;
    }
    
    private DefaultClientController getController()
    {
      return DefaultClientController.this;
    }
    
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      
      if (!(obj instanceof DefaultClientController.ForwardingEventListener))
      {
        return false;
      }
      
      DefaultClientController.ForwardingEventListener other = (DefaultClientController.ForwardingEventListener) obj;
      
      // The owning controller is compared by identity, so equal settings on two different clients
      // stay distinct; filters are compared by their text.
      return getController() == other.getController() && Util.equals(getListenerCode(), other.getListenerCode()) && Util.equals(filter != null ? filter.getText() : null, other.filter != null ? other.filter.getText() : null)
          && Util.equals(fingerprint, other.fingerprint);
    }
    
    @Override
    public int hashCode()
    {
      // Uses the fields of equals except the controller; equal listeners therefore still hash the
      // same.
      int result = 17;
      result = 31 * result + (getListenerCode() != null ? getListenerCode().hashCode() : 0);
      result = 31 * result + (filter != null && filter.getText() != null ? filter.getText().hashCode() : 0);
      result = 31 * result + (fingerprint != null ? fingerprint.hashCode() : 0);
      return result;
    }
  }
}
