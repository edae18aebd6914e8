package com.renretec.aggregate.client;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.protocol.AggreGateDevice;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * The client's start against a test server on a free client port, with the account saved in the
 * workspace of a new client home: its system tree shows the server's root contexts, or keeps the
 * account disconnected with the server's message when the password is wrong.
 */
public class TestClientMainFrame extends ServerTestCase
{
  /**
   * 60000 ms: each wait for the client's tree or dialogs gives up after one minute.
   */
  private static final int TIMEOUT = 60000;
  
  private int port;
  private File home;
  private ClientMainFrame frame;
  
  public TestClientMainFrame()
  {
    super(SetupType.FULL);
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    // Both client ports are picked free, so the server does not depend on fixed ports being
    // available.
    port = freePort();
    config.setClientPort(port);
    config.setNonSecureClientPort(freePort());
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    if (frame != null)
    {
      frame.shutdown();
    }
    // the client's state is per process: the next test in this JVM starts without this window
    ComponentHelper.setMainFrame(null);
    ComponentHelper.setStopFlag(false);
    super.tearDown();
    // Deleted last, after the frame has shut down and the server has stopped.
    FileUtils.deleteQuietly(home);
  }
  
  private static int freePort()
  {
    // Port 0 makes the system pick a free port on loopback. The socket closes before the server
    // binds it, so the port is only known to be free at that moment.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return socket.getLocalPort();
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  private Context account() throws Exception
  {
    // launch saves exactly one account, so the first child under servers is that account. Before
    // the tree holds it, this throws or returns null, and the conditions count that as not yet
    // ready.
    return frame.getSystemTree().getContextManager().get("servers") != null ? (Context) frame.getSystemTree().getContextManager().get("servers").getChildren().get(0) : null;
  }
  
  private void launch(String password) throws Exception
  {
    // The client's stop flag is per process. It is cleared before each start.
    ComponentHelper.setStopFlag(false);
    home = Files.createTempDirectory("client-test-").toFile();
    ComponentHelper.getConfig().setHomeDirectory(home.getAbsolutePath());
    // Written before the frame starts, so the client finds the account on its first read of the
    // workspace.
    Workspace workspace = new Workspace(new File(home, ClientMainFrame.USER_FOLDER + "/" + ClientMainFrame.WORKSPACE_FILE));
    workspace.setDevices(Collections.<AggreGateDevice> singletonList(new RemoteServer("localhost", port, "admin", password)));
    workspace.save();
    
    frame = ClientMainFrame.launch();
  }
  
  public void testTreeShowsServerRootContexts() throws Exception
  {
    launch("admin");
    
    final List<String> expected = Arrays.asList("users", "devices", "alerts", "dashboards", "widgets");
    for (String name : expected)
    {
      // Checked on the server first. A later timeout then points at the client's tree, not at the
      // server.
      assertNotNull(getContextManager().getRoot().getChild(name));
    }
    
    TestUtils.wait(TIMEOUT, 100, "the server's root contexts in the tree", new Condition()
    {
      public boolean check()
      {
        try
        {
          List<String> shown = new ArrayList<String>();
          for (Object child : account().getChildren())
          {
            shown.add(((Context) child).getName());
          }
          return shown.containsAll(expected);
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    });
    
    assertTrue(frame.hasActiveControllers());
    assertEquals("admin", ComponentHelper.getUsername());
    assertEquals(ClientPermissionChecker.ADMIN, ComponentHelper.getPerms());
    
    // frame is nulled so tearDown does not shut it down a second time. Rereading the file shows
    // that shutdown kept the one account and its port.
    assertTrue(frame.shutdown());
    frame = null;
    List<AggreGateDevice> saved = new Workspace(new File(home, ClientMainFrame.USER_FOLDER + "/" + ClientMainFrame.WORKSPACE_FILE)).getDevices();
    assertEquals(1, saved.size());
    assertEquals(port, ((RemoteServer) saved.get(0)).getPort());
  }
  
  public void testWrongPasswordLeavesAccountDisconnected() throws Exception
  {
    launch("wrong");
    
    final JOptionPane[] question = new JOptionPane[1];
    TestUtils.wait(TIMEOUT, 100, "the question after the failed login", new Condition()
    {
      public boolean check()
      {
        for (Window w : Window.getWindows())
        {
          // The failed login's question is a dialog whose first content component is a
          // JOptionPane.
          if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
          {
            question[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            return true;
          }
        }
        return false;
      }
    });
    
    assertTrue(question[0].getMessage().toString().contains(Lsres.get().getString("userInvalidUsernameAndOrPwd")));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Sets the answer on the event thread, as a click would, declining the question.
        question[0].setValue(JOptionPane.NO_OPTION);
      }
    });
    
    TestUtils.wait(TIMEOUT, 100, "the account shown as not connected", new Condition()
    {
      public boolean check()
      {
        try
        {
          return account().getDescription().contains(Pres.get().getString("stNotConnected"));
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    });
    // No child contexts, because the account never logged in.
    assertFalse(frame.getSystemTree().getDeviceController(account().getName()).isLoggedIn());
    assertEquals(0, account().getChildren().size());
  }
}
