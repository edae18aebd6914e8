/*
 * Base for device links with a request-reply protocol. sendCommand() registers a ReplyMonitor in
 * activeCommands before sending, then waits in WAIT_STEP slices until a reply, a timeout or a
 * disconnection. The daemon CommandProcessor thread reads from the current parser, and
 * processCommand() hands each reply to the first matching monitor, removing that monitor from the
 * list. The volatile connected flag is shared by all threads: clearing it ends the processor loop
 * and every reply wait. A parser must be set, during connectImpl() or later, before any reply can
 * arrive.
 */
package com.renretec.aggregate.common.communication;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Connects to a device, logs in, sends commands and pairs them with replies. Once connected, a
 * processor thread reads commands through the command parser set by connectImpl(): a reply goes to
 * the oldest waiting command it answers, anything else to processAsyncCommand().
 */
public abstract class AbstractDeviceController<I extends Command, O extends Command>
{
  /**
   * The longest single wait in milliseconds, so a waiting sender checks the connection and the
   * deadline at least this often.
   */
  private static final long WAIT_STEP = 100;
  
  /**
   * Used for any command whose own timeout is null.
   */
  private long commandTimeout;
  private final Logger logger;
  
  private CommandParser<I> commandParser;
  /**
   * Monitors of sent commands awaiting replies, appended in sending order and always accessed
   * while synchronized on the list.
   */
  private final List<ReplyMonitor<O, I>> activeCommands = new LinkedList<ReplyMonitor<O, I>>();
  
  private volatile boolean connected;
  private volatile boolean loggedIn;
  /**
   * Written by the processor thread on each received command and read by waitReply().
   */
  private volatile long lastDataTime;
  private boolean resetTimeoutsOnData;
  
  /**
   * Replaced by a new instance on every connect().
   */
  private volatile CommandProcessorStatistics statistics;
  private final Object processorLock = new Object();
  /**
   * The running processor thread; a CommandProcessor stops once this field no longer points to it.
   */
  private volatile Thread processor;
  
  /**
   * A command timeout of 0 or less means that no replies are awaited.
   */
  public AbstractDeviceController(long commandTimeout, Logger logger)
  {
    this.commandTimeout = commandTimeout;
    this.logger = logger != null ? logger : Logger.getLogger("ag.commands");
  }
  
  protected abstract boolean connectImpl() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException;
  
  protected abstract boolean loginImpl() throws ContextException;
  
  protected abstract void disconnectImpl() throws IOException, InterruptedException, RemoteDeviceErrorException;
  
  protected abstract void send(O cmd) throws DisconnectionException, IOException, InterruptedException;
  
  /**
   * The controller counts as connected while connectImpl() runs, so that it can already exchange
   * commands (e.g. a handshake) once it has set a command parser.
   */
  public synchronized boolean connect() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException
  {
    if (connected)
    {
      return true;
    }
    
    // Statistics start fresh for each connection.
    statistics = new CommandProcessorStatistics();
    connected = true;
    
    boolean ok = false;
    
    try
    {
      // If connectImpl() throws, ok stays false, so the finally block also undoes the connected
      // flag.
      ok = connectImpl();
      
      if (ok)
      {
        // Does nothing if no parser is set yet, or if setCommandParser() already started the
        // thread during connectImpl().
        startCommandProcessor();
      }
      
      return ok;
    }
    finally
    {
      if (!ok)
      {
        connected = false;
        // Also stops a processor that setCommandParser() may have started while connectImpl() ran.
        stopCommandProcessor();
      }
    }
  }
  
  public synchronized boolean login() throws ContextException, DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException
  {
    if (!connected && !connect())
    {
      return false;
    }
    
    if (!loggedIn)
    {
      // loginImpl() runs only while not logged in; a false result leaves loggedIn false, so the
      // next login() tries again.
      loggedIn = loginImpl();
    }
    
    return loggedIn;
  }
  
  /**
   * Stops the processor thread and closes the connection; errors are logged, not thrown. Commands
   * still waiting for a reply are released.
   */
  public void disconnect()
  {
    // Cleared first, so the processor loop and every waitReply() loop see the disconnection while
    // the link is still being closed.
    connected = false;
    loggedIn = false;
    
    stopCommandProcessor();
    
    try
    {
      disconnectImpl();
    }
    catch (InterruptedException ex)
    {
      // Restores the interrupt status that catching the exception cleared.
      Thread.currentThread().interrupt();
    }
    catch (Exception ex)
    {
      logger.warn("Error disconnecting: " + ex.getMessage(), ex);
    }
    
    // Runs after disconnectImpl(), when connected is already false, so woken senders leave their
    // wait loop.
    releaseActiveCommands();
  }
  
  public boolean isConnected()
  {
    return connected;
  }
  
  public boolean isLoggedIn()
  {
    return loggedIn;
  }
  
  protected void setConnected(boolean connected)
  {
    this.connected = connected;
  }
  
  protected void setLoggedIn(boolean loggedIn)
  {
    this.loggedIn = loggedIn;
  }
  
  /**
   * Sends the command and waits for its reply, for the command's own timeout or else the
   * controller's. Returns null at once if no reply is awaited (a timeout of 0 or less).
   */
  public I sendCommand(O cmd) throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException
  {
    if (!connected)
    {
      throw new DisconnectionException("Not connected");
    }
    
    // For example, a command timeout of null with a controller timeout of 3000 waits 3000 ms,
    // while a command timeout of 0 sends without waiting even when the controller would wait.
    long timeout = cmd.getTimeout() != null ? cmd.getTimeout() : commandTimeout;
    
    if (timeout <= 0)
    {
      send(cmd);
      commandSent(cmd);
      return null;
    }
    
    ReplyMonitor<O, I> mon = new ReplyMonitor<O, I>(cmd);
    
    synchronized (activeCommands)
    {
      // Registered before sending, so a reply that arrives before waitReply() starts is still
      // matched, and the wait loop then ends at once.
      activeCommands.add(mon);
    }
    
    try
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Sending command: " + cmd);
      }
      
      send(cmd);
      commandSent(cmd);
      
      waitReply(mon, timeout);
      
      I reply = mon.getReply();
      
      if (reply == null)
      {
        // A missing reply after a disconnection is reported as a disconnection, not as a timeout.
        if (!connected)
        {
          throw new DisconnectionException("Connection lost while waiting for reply to command: " + cmd);
        }
        
        if (statistics != null)
        {
          statistics.replyTimedOut();
        }
        
        throw new SocketTimeoutException("Timeout waiting for reply to command: " + cmd);
      }
      
      if (statistics != null)
      {
        statistics.replyReceived(System.currentTimeMillis() - mon.getStartTime());
      }
      
      if (logger.isDebugEnabled())
      {
        logger.debug("Received reply: " + reply);
      }
      
      return reply;
    }
    finally
    {
      synchronized (activeCommands)
      {
        // processCommand() may already have removed the monitor; removing it again does nothing.
        activeCommands.remove(mon);
      }
    }
  }
  
  /**
   * Returns on a reply, a disconnection or the deadline. With resetTimeoutsOnData, start at 1000,
   * timeout 5000 and data last seen at 4000, the deadline moves from 6000 to 9000.
   */
  private void waitReply(ReplyMonitor<O, I> mon, long timeout) throws InterruptedException
  {
    long start = System.currentTimeMillis();
    
    while (mon.getReply() == null && connected)
    {
      long from = resetTimeoutsOnData ? Math.max(start, lastDataTime) : start;
      long left = from + timeout - System.currentTimeMillis();
      
      if (left <= 0)
      {
        return;
      }
      
      // Each wait lasts at most WAIT_STEP ms, so disconnection and newly arrived data are noticed
      // promptly.
      mon.waitReply(Math.min(left, WAIT_STEP));
    }
  }
  
  private void commandSent(O cmd)
  {
    if (statistics != null)
    {
      statistics.commandSent(cmd.size());
    }
  }
  
  /**
   * Tells whether reply answers cmd. The default pairs replies with commands in sending order.
   */
  protected boolean isReplyTo(O cmd, I reply)
  {
    // Always true, so each reply goes to the oldest command still without one.
    return true;
  }
  
  /**
   * Hands a received command to the oldest waiting command it answers, or to processAsyncCommand().
   */
  protected void processCommand(I cmd)
  {
    // Async commands never take part in matching; non-async ones that find no waiting command end
    // up in processAsyncCommand() as well.
    if (!cmd.isAsync())
    {
      ReplyMonitor<O, I> mon = null;
      
      synchronized (activeCommands)
      {
        for (ReplyMonitor<O, I> cur : activeCommands)
        {
          if (cur.getReply() == null && isReplyTo(cur.getCommand(), cmd))
          {
            mon = cur;
            break;
          }
        }
        
        if (mon != null)
        {
          // Removed while the lock is held, so a second reply cannot match the same monitor; the
          // reply is set after the lock is released.
          activeCommands.remove(mon);
        }
      }
      
      if (mon != null)
      {
        mon.setReply(cmd);
        return;
      }
    }
    
    processAsyncCommand(cmd);
  }
  
  protected void processAsyncCommand(I cmd)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Received async command: " + cmd);
    }
  }
  
  private void releaseActiveCommands()
  {
    List<ReplyMonitor<O, I>> monitors;
    
    synchronized (activeCommands)
    {
      // Copied under the lock so that no list lock is held while each monitor's lock is taken.
      monitors = new ArrayList<ReplyMonitor<O, I>>(activeCommands);
    }
    
    for (ReplyMonitor<O, I> mon : monitors)
    {
      // notifyAll() requires holding the monitor's lock, otherwise it throws
      // IllegalMonitorStateException.
      synchronized (mon)
      {
        mon.notifyAll();
      }
    }
  }
  
  private void startCommandProcessor()
  {
    synchronized (processorLock)
    {
      if (commandParser == null || processor != null)
      {
        return;
      }
      
      processor = new CommandProcessor();
      processor.start();
    }
  }
  
  private void stopCommandProcessor()
  {
    Thread proc;
    
    synchronized (processorLock)
    {
      proc = processor;
      // Clearing the field makes the running loop end at its next check, even if the interrupt
      // does not reach a blocking read.
      processor = null;
    }
    
    // Skipped when called from the processor thread itself, as when connectionLost() disconnects;
    // that thread leaves its loop through break.
    if (proc != null && proc != Thread.currentThread())
    {
      proc.interrupt();
    }
  }
  
  /**
   * Reads and dispatches commands until the connection ends.
   */
  private class CommandProcessor extends Thread
  {
    public CommandProcessor()
    {
      super("CommandProcessor/" + AbstractDeviceController.this.getClass().getSimpleName());
      setDaemon(true);
    }
    
    @Override
    public void run()
    {
      // Each pass checks for interruption, for connected, and that this thread is still the
      // current processor.
      while (!isInterrupted() && connected && processor == this)
      {
        try
        {
          // Read again on every pass, so a parser replaced by setCommandParser() is used from the
          // next read on.
          CommandParser<I> parser = commandParser;
          
          if (parser == null)
          {
            break;
          }
          
          I cmd = parser.readCommand();
          
          if (cmd == null)
          {
            continue;
          }
          
          // Recorded before dispatch, so a waiting sender can extend its deadline by this data.
          lastDataTime = System.currentTimeMillis();
          
          if (statistics != null)
          {
            statistics.commandReceived(cmd.size());
          }
          
          processCommand(cmd);
        }
        catch (SocketTimeoutException ex)
        {
          // Nothing arrived in time, read again
        }
        catch (SyntaxErrorException ex)
        {
          logger.warn("Malformed command received: " + ex.getMessage(), ex);
        }
        catch (Exception ex)
        {
          // An error that follows disconnect() or a replacement of this thread ends the loop
          // quietly; only an unexpected failure is treated as a lost connection.
          if (connected && !isInterrupted() && processor == this)
          {
            logger.info("Connection closed: " + ex.getMessage());
            logger.debug(ex.getMessage(), ex);
            connectionLost();
          }
          
          break;
        }
      }
    }
  }
  
  /**
   * Called by the processor thread when reading fails; disconnects.
   */
  protected void connectionLost()
  {
    // Runs on the processor thread; subclasses can override it to react before or instead of
    // disconnecting.
    disconnect();
  }
  
  /**
   * Waiting commands, oldest first.
   */
  public List<ReplyMonitor<O, I>> getActiveCommands()
  {
    synchronized (activeCommands)
    {
      return new ArrayList<ReplyMonitor<O, I>>(activeCommands);
    }
  }
  
  public CommandParser<I> getCommandParser()
  {
    return commandParser;
  }
  
  /**
   * A parser set after connect() starts the processor thread at once.
   */
  public void setCommandParser(CommandParser<I> commandParser)
  {
    this.commandParser = commandParser;
    
    if (connected)
    {
      // If a processor is already running, this does nothing; the running loop picks up the new
      // parser on its next read.
      startCommandProcessor();
    }
  }
  
  public long getCommandTimeout()
  {
    return commandTimeout;
  }
  
  public void setCommandTimeout(long commandTimeout)
  {
    this.commandTimeout = commandTimeout;
  }
  
  public boolean isResetTimeoutsOnData()
  {
    return resetTimeoutsOnData;
  }
  
  /**
   * When set, any data received restarts the reply timeouts, so a busy link does not time out.
   */
  public void setResetTimeoutsOnData(boolean resetTimeoutsOnData)
  {
    this.resetTimeoutsOnData = resetTimeoutsOnData;
  }
  
  /**
   * Null before the first connect().
   */
  public CommandProcessorStatistics getStatistics()
  {
    return statistics;
  }
  
  public Logger getLogger()
  {
    return logger;
  }
}
