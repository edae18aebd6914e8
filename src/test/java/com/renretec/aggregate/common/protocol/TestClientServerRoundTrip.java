/*
 * Runs a real client and server over a loopback socket. The server side is a
 * DefaultClientController serving a context tree on its own thread, and the client is a
 * RemoteServerController whose context manager hands out ProxyContext objects for remote contexts.
 * setUp builds root with children child and other, starts the manager, connects the sockets,
 * starts the server loop, and only then connects and logs in the client; tearDown closes them in
 * reverse. Tests read and write a variable, call a function, list visible children and receive
 * events through proxies, checking effects on the server's own TestContext. Events arrive on
 * another thread, so they are collected in blocking queues polled with a timeout.
 */
package com.renretec.aggregate.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextSecurityException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.util.BlockingChannel;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A client controller and a server's client controller talk over a local socket: the client's
 * proxies read and write the server's contexts, call their functions and get their events.
 */
public class TestClientServerRoundTrip
{
  /**
   * One-record formats shared by the server's definitions and the test's own calls, so both sides
   * encode values with the same field names.
   */
  private static final TableFormat VALUE_FORMAT = new TableFormat(1, 1, FieldFormat.create("<value><S>"));
  private static final TableFormat NUMBER_FORMAT = new TableFormat(1, 1, FieldFormat.create("<number><I>"));
  private static final TableFormat TICK_FORMAT = new TableFormat(1, 1, FieldFormat.create("<text><S>"));
  /**
   * No record limits, so the visible-children table may hold any number of paths, including none.
   */
  private static final TableFormat PATHS_FORMAT = new TableFormat(FieldFormat.create("<path><S>"));
  
  private static class TestContext extends AbstractContext<Context, ContextManager>
  {
    /**
     * Backs the value variable, so a write from the client ends up in this field on the server.
     */
    private String value = "initial";
    /**
     * Path reported as the only visible child; when it is null the table is empty.
     */
    private String visibleChild;
    
    TestContext(String name)
    {
      super(name);
    }
    
    @Override
    public void setupMyself() throws ContextException
    {
      super.setupMyself();
      
      // The definitions are added during setup, so they exist once the manager is started in
      // setUp.
      addVariableDefinition(new VariableDefinition("value", VALUE_FORMAT, true, true, "Value", "default"));
      addVariableDefinition(new VariableDefinition(ProxyContext.V_VISIBLE_CHILDREN, PATHS_FORMAT, true, false, "Visible children", "default"));
      
      FunctionDefinition fd = new FunctionDefinition("double", NUMBER_FORMAT, NUMBER_FORMAT, "Double", "default");
      fd.setImplementation(new FunctionImplementation()
      {
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
        {
          // Reads number from the single parameter record and returns twice it; 21 gives 42.
          return new DataTable(NUMBER_FORMAT, new Object[] { parameters.rec().getInt("number") * 2 });
        }
      });
      addFunctionDefinition(fd);
      
      addEventDefinition(new EventDefinition("tick", TICK_FORMAT, "Tick", "default"));
    }
    
    public DataTable getVvalue(VariableDefinition def, CallerController caller, RequestController request)
    {
      // Built from the current field, so a read right after setUp returns initial.
      return new DataTable(VALUE_FORMAT, value);
    }
    
    public DataTable getVvisibleChildren(VariableDefinition def, CallerController caller, RequestController request)
    {
      // setUp sets this to other for child, so child reports a sibling as visible even though that
      // sibling is not below it.
      return visibleChild != null ? new DataTable(PATHS_FORMAT, visibleChild) : new DataTable(PATHS_FORMAT);
    }
    
    public void setVvalue(VariableDefinition def, CallerController caller, RequestController request, DataTable table)
    {
      // Takes the new value from the first record of the incoming table.
      value = table.rec().getString("value");
    }
  }
  
  private ServerSocket serverSocket;
  private TestContext serverChild;
  private DefaultClientController server;
  private RemoteServerController client;
  private Thread serverThread;
  
  @Before
  public void setUp() throws Exception
  {
    TestContext root = new TestContext("");
    DefaultContextManager<Context> serverManager = new DefaultContextManager<Context>(root, false);
    serverChild = new TestContext("child");
    serverChild.visibleChild = "other";
    root.addChild(serverChild);
    root.addChild(new TestContext("other"));
    serverManager.start();
    
    // Port 0 picks a free port, and a backlog of 1 is enough for the single client connecting
    // next.
    serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
    // The client's connect already completed against the backlog, so accept returns at once
    // without a helper thread.
    Socket serverSide = serverSocket.accept();
    
    server = new DefaultClientController(new BlockingChannel(serverSide), serverManager, null, new FormatCache(), null, 100);
    // An unchecked caller lets the client's requests through without permission checks, so the
    // tests see the data itself.
    server.setCallerController(new UncheckedCallerController());
    
    serverThread = new Thread("TestServerSide")
    {
      @Override
      public void run()
      {
        try
        {
          // Calls server.run() repeatedly until it returns false or the thread is interrupted; an
          // exception, such as the socket closing during tearDown, ends the thread quietly.
          while (server.run() && !isInterrupted())
          {
          }
        }
        catch (Exception ex)
        {
          // Connection closed
        }
      }
    };
    serverThread.start();
    
    // The connection actually used is the client socket set as the data channel below, not one
    // opened from this host and port.
    RemoteServer device = new RemoteServer("localhost", serverSocket.getLocalPort(), null, null);
    // Ten seconds to wait for each reply before a command times out.
    device.setCommandTimeout(10000);
    client = new RemoteServerController(device, false);
    client.setDataChannel(new BlockingChannel(clientSocket));
    // connect comes before login, and both finish before any test asks the client's manager for
    // proxies.
    client.connect();
    client.login();
  }
  
  @After
  public void tearDown() throws Exception
  {
    // Closing runs in reverse of setup: client first, then the server controller, its thread and
    // the listening socket.
    client.disconnect();
    server.shutdown();
    serverThread.interrupt();
    serverSocket.close();
  }
  
  @Test
  public void testVariablesAndFunctions() throws Exception
  {
    ProxyContext proxy = client.getContextManager().get("child");
    assertNotNull(proxy);
    // The remote path equals the local one because the client's tree mirrors the server's from its
    // root.
    assertEquals("child", proxy.getRemotePath());
    
    assertEquals("initial", proxy.getVariable("value").rec().getString("value"));
    
    proxy.setVariable("value", new DataTable(VALUE_FORMAT, "changed"));
    // Checked on the server's own object, which shows the write crossed the socket.
    assertEquals("changed", serverChild.getVariable("value").rec().getString("value"));
    
    // 21 is sent in the number field and the server's implementation returns 42.
    assertEquals(Integer.valueOf(42), proxy.callFunction("double", 21).rec().getInt("number"));
    
    assertNull(client.getContextManager().get("missing"));
    
    try
    {
      // Asking for a variable the server never defined comes back as a security denial, not as a
      // missing-entity error.
      client.getRemoteVariable("child", "nothing");
      fail("Denial expected");
    }
    catch (ContextSecurityException ex)
    {
      // A variable the server does not have is denied
    }
  }
  
  @Test
  public void testVisibleChildElsewhereInTree() throws Exception
  {
    ProxyContext proxy = client.getContextManager().get("child");
    // The list comes from the server's visible-children variable, so other keeps its own
    // root-level path.
    List<Context> visible = proxy.getVisibleChildren(client.getContextManager().getCallerController());
    assertEquals(1, visible.size());
    assertEquals("other", visible.get(0).getPath());
  }
  
  @Test
  public void testEventsReachProxyListeners() throws Exception
  {
    final LinkedBlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
    
    ProxyContext proxy = client.getContextManager().get("child");
    proxy.addEventListener("tick", new DefaultContextEventListener()
    {
      @Override
      public void handle(Event event)
      {
        received.add(event);
      }
    });
    
    // Fired on the server at level 2; the listener runs on a client thread, which is why it feeds
    // a queue.
    serverChild.fireEvent("tick", 2, new DataTable(TICK_FORMAT, "hello"));
    
    Event event = received.poll(10, TimeUnit.SECONDS);
    assertNotNull(event);
    // The event carries the remote context's path.
    assertEquals("child", event.getContext());
    assertEquals("hello", event.getData().rec().getString("text"));
    assertEquals(2, event.getLevel());
  }
  
  @Test
  public void testOneChildEventPerChange() throws Exception
  {
    final LinkedBlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
    DefaultContextEventListener listener = new DefaultContextEventListener()
    {
      @Override
      public void handle(Event event)
      {
        received.add(event);
      }
    };
    
    ProxyContext proxy = client.getContextManager().get("child");
    proxy.getChildren(client.getContextManager().getCallerController());
    proxy.addEventListener(ProxyContext.E_CHILD_ADDED, listener);
    proxy.addEventListener(ProxyContext.E_CHILD_REMOVED, listener);
    
    // Each server change must give exactly one event. The loop collects events until the removal
    // arrives, and the assertion then rules out duplicates or extra events before it.
    serverChild.addChild(new TestContext("grandchild"));
    serverChild.removeChild("grandchild");
    
    List<String> names = new ArrayList<String>();
    while (!names.contains(ProxyContext.E_CHILD_REMOVED))
    {
      // poll returns null after 10 seconds, so a missing event ends the test with an exception
      // instead of hanging.
      names.add(received.poll(10, TimeUnit.SECONDS).getName());
    }
    assertEquals(Arrays.asList(ProxyContext.E_CHILD_ADDED, ProxyContext.E_CHILD_REMOVED), names);
  }
}
