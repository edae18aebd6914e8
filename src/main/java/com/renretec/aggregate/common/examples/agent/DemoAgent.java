/*
 * The constructor builds and starts a context manager around AgentRootContext. connect opens a
 * socket and wraps it in a DefaultClientController over that manager and a shared executor. A
 * daemon thread then calls controller.run until it returns false, throws or the controller field
 * is nulled. disconnect nulls the field first, then shuts the controller down, closes the socket
 * and stops the executor. login and register read the constructor's credentials, and increment
 * reads and writes the setting variable through the caller it is given.
 */
package com.renretec.aggregate.common.examples.agent;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.protocol.DefaultClientController;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.Md5Utils;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An example agent: a program that connects to the agent port of a server and offers its own
 * contexts there, so that the server sees it as a device of its owner. The agent answers the
 * server's login challenge with the device password, and offers one setting ("setting") and one
 * function ("increment").
 */
public class DemoAgent
{
  public static final int DEFAULT_PORT = 6480;
  
  public static final String F_LOGIN = "login";
  public static final String F_REGISTER = "register";
  public static final String V_SETTING = "setting";
  public static final String F_INCREMENT = "increment";
  
  /**
   * One string, challenge, is login's input. FOFT_LOGIN is its output of owner, name and response,
   * in the order the login implementation passes them to SimpleDataTable.
   */
  public static final TableFormat FIFT_LOGIN = new TableFormat(1, 1, "<challenge><S>");
  public static final TableFormat FOFT_LOGIN = new TableFormat(1, 1, "<owner><S>").addField("<name><S>").addField("<response><S>");
  public static final TableFormat FOFT_REGISTER = new TableFormat(1, 1, "<password><S>");
  /**
   * One integer field, used both as the setting variable's format and as increment's output.
   */
  public static final TableFormat VFT_SETTING = new TableFormat(1, 1, "<value><I>");
  
  /**
   * Passed to the client controller as its event queue length.
   */
  private static final int MAX_EVENT_QUEUE_LENGTH = 1000;
  
  private final String owner;
  private final String name;
  private final String password;
  
  private final DefaultContextManager<Context> contextManager;
  /**
   * Handed to every controller built by connect, and shut down for good in disconnect.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  
  /**
   * Volatile because the serving thread reads it on every pass while disconnect sets it to null
   * from another thread; that null ends the loop.
   */
  private volatile DefaultClientController controller;
  private Socket socket;
  
  /**
   * @param owner the user whose device the agent is
   * @param name the name of the device
   * @param password the password of the device (its connection properties on the server)
   */
  public DemoAgent(String owner, String name, String password)
  {
    this.owner = owner;
    this.name = name;
    this.password = password;
    
    contextManager = new DefaultContextManager<Context>(new AgentRootContext(), false);
    contextManager.start();
  }
  
  public ContextManager getContextManager()
  {
    return contextManager;
  }
  
  /**
   * Connects to the server and serves its requests in a thread of its own until disconnected.
   */
  public void connect(String address, int port) throws IOException
  {
    // An unreachable server throws here, before any controller or thread exists.
    socket = new Socket(address, port);
    BlockingChannel channel = new BlockingChannel(socket);
    controller = new DefaultClientController(channel, contextManager, executor, new FormatCache(), MAX_EVENT_QUEUE_LENGTH);
    // Server requests are served under an UncheckedCallerController.
    controller.setCallerController(new UncheckedCallerController());
    
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // Each pass rechecks the field, so disconnect ends the loop even while run keeps
          // returning true.
          while (controller != null && controller.run())
          {
            // Each pass serves one request of the server
          }
        }
        catch (Exception ex)
        {
          // Any exception ends the thread with an info log and is not rethrown.
          Log.DEVICE_AGENT.info("Demo agent disconnected: " + ex.getMessage());
        }
      }
    }, "DemoAgent/" + name);
    // A daemon thread, so a still-running serving loop does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }
  
  public boolean isConnected()
  {
    return controller != null && controller.isConnected();
  }
  
  public void disconnect() throws IOException
  {
    // Take the controller, then null the field before shutdown, so the serving loop stops on its
    // next check.
    DefaultClientController current = controller;
    controller = null;
    if (current != null)
    {
      current.shutdown();
    }
    // Null when connect was never called.
    if (socket != null)
    {
      socket.close();
    }
    executor.shutdownNow();
  }
  
  /**
   * The agent's single context, the root of its tree.
   */
  private class AgentRootContext extends AbstractContext<Context, ContextManager>
  {
    AgentRootContext()
    {
      // Empty name: the root of the agent's tree.
      super("");
    }
    
    @Override
    public void setupMyself() throws ContextException
    {
      super.setupMyself();
      
      setDescription(Cres.get().getString("demoAgent"));
      
      FunctionDefinition fd = new FunctionDefinition(F_LOGIN, FIFT_LOGIN, FOFT_LOGIN);
      fd.setImplementation(new FunctionImplementation()
      {
        @Override
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
        {
          String challenge = parameters.rec().getString("challenge");
          // The response is Md5Utils.hexHash of the challenge followed by the password; for
          // example, challenge "abc" and password "pw" hash the string "abcpw".
          return new SimpleDataTable(FOFT_LOGIN, owner, name, Md5Utils.hexHash(challenge + password));
        }
      });
      addFunctionDefinition(fd);
      
      fd = new FunctionDefinition(F_REGISTER, TableFormat.EMPTY_FORMAT, FOFT_REGISTER);
      fd.setImplementation(new FunctionImplementation()
      {
        @Override
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
        {
          // Returns the password exactly as given to the constructor.
          return new SimpleDataTable(FOFT_REGISTER, new Object[] { password });
        }
      });
      addFunctionDefinition(fd);
      
      addVariableDefinition(new VariableDefinition(V_SETTING, VFT_SETTING, true, true, Cres.get().getString("setting"), "remote"));
      
      fd = new FunctionDefinition(F_INCREMENT, TableFormat.EMPTY_FORMAT, VFT_SETTING, Cres.get().getString("increment"), "remote");
      fd.setImplementation(new FunctionImplementation()
      {
        @Override
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
        {
          // Read, add one, write back through the same caller: a stored 5 yields and stores 6.
          DataTable value = getVariable(V_SETTING, caller);
          DataTable incremented = new SimpleDataTable(VFT_SETTING, new Object[] { value.rec().getInt("value") + 1 });
          setVariable(V_SETTING, caller, incremented);
          return incremented;
        }
      });
      addFunctionDefinition(fd);
    }
  }
}
