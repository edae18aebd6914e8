package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.DefaultActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A server action with user-interface steps run from the desktop client through
 * InvokeActionOperation: the client's executors show the steps and the server gets the answers.
 */
public class TestClientActionSteps extends ServerTestCase
{
  private static final TableFormat FORMAT = new TableFormat(1, 1, "<value><S><F=N>");
  
  private static final BlockingQueue<String> OUTCOMES = new LinkedBlockingQueue<String>();
  
  /**
   * Asks to go on, then for a value, and tells the test what it got.
   */
  public static class StepsAction extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      if (!getProcessor().confirm("Go on?"))
      {
        OUTCOMES.add("refused");
        return new DefaultActionResult(false);
      }
      DataTable answer = getProcessor().editData("Value", new SimpleDataTable(FORMAT, "before"));
      OUTCOMES.add(answer == null ? "cancelled" : answer.rec().getString("value"));
      return new DefaultActionResult(answer != null);
    }
  }
  
  private int clientPort;
  
  private RemoteServerController client;
  
  public TestClientActionSteps()
  {
    super(SetupType.FULL);
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      clientPort = socket.getLocalPort();
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
    config.setClientPort(clientPort);
    config.setNonSecureClientCommunicationEnabled(false);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    OUTCOMES.clear();
    ((ServerContext) getContextManager().getRoot()).addActionDefinition(new ServerActionDefinition("steps", StepsAction.class));
    
    client = new RemoteServerController(new RemoteServer("localhost", clientPort, DEFAULT_OWNER, DEFAULT_OWNER), true);
    client.connect();
    client.login();
    
    DefaultExecutors.registerAll();
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // the operations' workers send their last step before the connection goes
    for (Thread thread : Thread.getAllStackTraces().keySet())
    {
      if (thread.getName().startsWith("Action: "))
      {
        thread.join(30000);
      }
    }
    if (client != null)
    {
      client.disconnect();
    }
    super.tearDown();
  }
  
  public void testConfirmAndEditedData() throws Exception
  {
    Context root = client.getContextManager().getRoot();
    InvokeActionOperation.invoke("steps", root, client, null);
    
    pressYes();
    final DataTableEditorDialog editor = findWindow(DataTableEditorDialog.class);
    assertEquals("before", editor.getDataTableEditor().getDataTable().rec().getString("value"));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        // the shown editor starts editing its focused cell, whose value OK would write back
        editor.getDataTableEditor().cancelEditing();
        editor.getDataTableEditor().getDataTable().rec().setValue("value", "edited");
        editor.onOk();
      }
    });
    assertEquals("edited", OUTCOMES.poll(30, TimeUnit.SECONDS));
    
    InvokeActionOperation.invoke("steps", root, client, null);
    pressYes();
    final DataTableEditorDialog second = findWindow(DataTableEditorDialog.class);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        second.onCancel();
      }
    });
    assertEquals("cancelled", OUTCOMES.poll(30, TimeUnit.SECONDS));
  }
  
  private void pressYes() throws Exception
  {
    Window window = findWindow(Window.class);
    final JOptionPane pane = find(window, JOptionPane.class);
    assertNotNull("The confirmation is a question", pane);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        pane.setValue(JOptionPane.YES_OPTION);
      }
    });
  }
  
  /**
   * Waits for a visible window of the type to be shown.
   */
  private static <T extends Window> T findWindow(Class<T> type) throws InterruptedException
  {
    for (int i = 0; i < 600; i++)
    {
      for (Window window : Window.getWindows())
      {
        if (type.isInstance(window) && window.isShowing())
        {
          return type.cast(window);
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No " + type.getSimpleName() + " shown");
  }
  
  private static <T> T find(Component component, Class<T> type)
  {
    if (type.isInstance(component))
    {
      return type.cast(component);
    }
    if (component instanceof Container)
    {
      for (Component child : ((Container) component).getComponents())
      {
        T found = find(child, type);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }
}
