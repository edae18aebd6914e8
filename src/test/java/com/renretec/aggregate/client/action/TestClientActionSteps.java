/*
 * Starts a full server on a free client port and connects a RemoteServerController to it. The
 * tests then drive server actions from the client side: each one is invoked by name, the test
 * waits for the Swing dialog it opens, and fills or dismisses that dialog on the event thread.
 * StepsAction runs on the server and reports what it received through a static queue that the
 * tests poll. Teardown waits for threads named "Action: " to finish before disposing windows and
 * disconnecting.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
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
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.plugin.context.scripts.ScriptContext;
import com.renretec.linkserver.plugin.context.scripts.ScriptManager;
import com.renretec.linkserver.tests.ServerTestCase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.gjt.sp.jedit.textarea.StandaloneTextArea;

/**
 * A server action with user-interface steps run from the desktop client through
 * InvokeActionOperation: the client's executors show the steps and the server gets the answers. A
 * script's Edit source opens its code in an editor, and the root's Compare shows two texts asked
 * for side by side.
 */
public class TestClientActionSteps extends ServerTestCase
{
  /**
   * Format of the table StepsAction asks to have edited; its field named value starts as before
   * and is read back afterwards.
   */
  private static final TableFormat FORMAT = new TableFormat(1, 1, "<value><S><F=N>");
  
  /**
   * The action definition receives only StepsAction's class, so the test never holds an instance;
   * this static queue is how outcomes reach the test, and setUp clears it so a leftover entry
   * cannot satisfy a later poll.
   */
  private static final BlockingQueue<String> OUTCOMES = new LinkedBlockingQueue<String>();
  
  /**
   * Asks to go on, then for a value, and tells the test what it got.
   */
  public static class StepsAction extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      // On refusal the queue receives refused, and the action's result is false.
      if (!getProcessor().confirm("Go on?"))
      {
        OUTCOMES.add("refused");
        return new DefaultActionResult(false);
      }
      DataTable answer = getProcessor().editData("Value", new SimpleDataTable(FORMAT, "before"));
      // A null answer from editData means the edit was cancelled, which the second half of
      // testConfirmAndEditedData expects as cancelled.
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
    // Binding port 0 lets the system pick a free port; try-with-resources closes the socket, so
    // only the number is handed to the server config.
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
    // The action is added to the server's root, and the client invokes it by the name steps on its
    // own view of that root.
    getContextManager().getRoot().addActionDefinition(new ServerActionDefinition("steps", StepsAction.class));
    
    client = new RemoteServerController(new RemoteServer("localhost", clientPort, DEFAULT_OWNER, DEFAULT_OWNER), true);
    client.connect();
    client.login();
    
    DefaultExecutors.registerAll();
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // the operations' workers send their last step before the connection goes
    waitForActions();
    // Disposal runs on the event thread, so windows a failed test left open do not turn up in the
    // next test's findWindow.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        for (Window window : Window.getWindows())
        {
          window.dispose();
        }
      }
    });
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
    // Confirms that the table seeded on the server arrives in the client's editor unchanged.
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
    // poll returns null after 30 seconds, which fails the assertion instead of hanging the test.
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
  
  public void testEditSourceAndCompare() throws Exception
  {
    // The script is created on the server with default text; clientScript is the client's context
    // at the same path.
    ScriptContext script = ScriptManager.get().create(DEFAULT_OWNER, "greeting", "Greeting", ScriptContext.getDefaultScriptText(null));
    Context clientScript = client.getContextManager().get(script.getPath());
    editSource(clientScript, "saved", true);
    editSource(clientScript, "cancelled", false);
    // Running the script shows the saved code is in place and the later cancelled edit did not
    // replace it.
    assertEquals("saved", script.callFunction("execute", getCallerController()).rec().getString("v"));
    
    // cancelled at its parameters, Compare shows nothing
    Context root = client.getContextManager().getRoot();
    InvokeActionOperation.invoke("compare", root, client, null);
    final DataTableEditorDialog cancelled = findWindow(DataTableEditorDialog.class);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        cancelled.onCancel();
      }
    });
    waitForActions();
    // The short sleep gives any window that opens late time to appear, so the check below can see
    // it.
    Thread.sleep(500);
    for (Window window : Window.getWindows())
    {
      assertFalse(window.getClass().getName(), window.isShowing());
    }
    
    InvokeActionOperation.invoke("compare", root, client, null);
    final DataTableEditorDialog texts = findWindow(DataTableEditorDialog.class);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        texts.getDataTableEditor().cancelEditing();
        // setValue returns the record, which allows all four fields to be set in one chain.
        texts.getDataTableEditor().getDataTable().rec().setValue("leftTitle", "Monday").setValue("leftValue", "a\nb").setValue("rightTitle", "Tuesday").setValue("rightValue", "a\nc");
        texts.onOk();
      }
    });
    final OkCancelDialog diff = findWindow(OkCancelDialog.class);
    List<Component> shown = new ArrayList<Component>();
    collect(diff, shown);
    List<String> labels = new ArrayList<String>();
    List<Component> areas = new ArrayList<Component>();
    for (Component c : shown)
    {
      if (c instanceof JLabel)
      {
        labels.add(((JLabel) c).getText());
      }
      if (c instanceof JTextArea)
      {
        areas.add(c);
      }
    }
    assertEquals(Arrays.asList("Monday", "Tuesday"), labels);
    assertEquals("a\nb", ((JTextArea) areas.get(0)).getText());
    assertEquals("a\nc", ((JTextArea) areas.get(1)).getText());
    // Side by side means the second area's left edge lies past the first area's right edge on
    // screen.
    assertTrue("side by side", areas.get(1).getLocationOnScreen().x > areas.get(0).getLocationOnScreen().x + areas.get(0).getWidth());
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        diff.onOk();
      }
    });
  }
  
  /**
   * Edit source on the script, its code set to return the value, then saved or cancelled.
   */
  private void editSource(Context script, String value, final boolean save) throws Exception
  {
    InvokeActionOperation.invoke("editSource", script, client, null);
    final OkCancelDialog dialog = findWindow(OkCancelDialog.class);
    // The dialog's text editor is found by type and should open on the script's current code.
    final StandaloneTextArea editor = find(dialog, StandaloneTextArea.class);
    assertTrue(editor.getText().contains("implements Script"));
    // The default script text wraps a body that returns a one-field table, with v holding the
    // given value.
    final String code = ScriptContext.getDefaultScriptText("    return new SimpleDataTable(new TableFormat(1, 1, \"<v><S>\"), \"" + value + "\");");
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        editor.setText(code);
        if (save)
        {
          dialog.onOk();
        }
        else
        {
          dialog.onCancel();
        }
      }
    });
    // Waiting here makes a save complete before the next edit or the script call reads the code.
    waitForActions();
  }
  
  /**
   * Joins every thread whose name starts with "Action: ", for up to 30 seconds each; only threads
   * alive at the time of the call are seen.
   */
  private static void waitForActions() throws InterruptedException
  {
    for (Thread thread : Thread.getAllStackTraces().keySet())
    {
      if (thread.getName().startsWith("Action: "))
      {
        thread.join(30000);
      }
    }
  }
  
  /**
   * Depth-first pre-order, so the labels and text areas are collected in container order, which is
   * what the index checks in testEditSourceAndCompare rely on.
   */
  private static void collect(Component component, List<Component> all)
  {
    all.add(component);
    if (component instanceof Container)
    {
      for (Component child : ((Container) component).getComponents())
      {
        collect(child, all);
      }
    }
  }
  
  private void pressYes() throws Exception
  {
    // The first showing window is taken to be the confirmation, and the assertion below fails if
    // it holds no JOptionPane.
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
    // Polls every 50 ms, 600 times, which gives about 30 seconds before the AssertionError.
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
  
  /**
   * The component itself is tested first, then its children depth-first; the first match wins, and
   * null means no match.
   */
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
