/*
 * Registers the client's command executors and holds the helpers they share. Executors use
 * invokeAndWait to run their Swing work on the event thread and wait for its result;
 * getController, getSettings and getContext reach the server behind an operation; and showFrame
 * puts a component into the main window or, when there is none, into a window of its own. dispose
 * and showUnsupported return at once and act later on the event thread.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.ClientFrame;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.client.util.UniqueFrameNameMaker;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.action.command.ActivateDashboard;
import com.renretec.aggregate.common.action.command.Confirm;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.action.command.EditText;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.action.command.SelectEntities;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.action.command.ShowReport;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The desktop client's executors of the user-interface steps of server actions, one per command
 * type, and what they share.
 */
public class DefaultExecutors
{
  /**
   * Registers every executor with ExecutionHelper; the client calls it once at start.
   */
  public static void registerAll()
  {
    ExecutionHelper.registerExecutor(ActivateDashboard.CMD_ACTIVATE_DASHBOARD, ActivateDashboardExecutor.class);
    ExecutionHelper.registerExecutor(ServerActionCommandProcessor.CMD_BROWSE, BrowseExecutor.class);
    ExecutionHelper.registerExecutor(Confirm.CMD_CONFIRM, ConfirmExecutor.class);
    ExecutionHelper.registerExecutor(EditData.CMD_EDIT_DATA, EditDataExecutor.class);
    ExecutionHelper.registerExecutor(EditProperties.CMD_EDIT_PROPERTIES, EditPropertiesExecutor.class);
    ExecutionHelper.registerExecutor(ServerActionCommandProcessor.CMD_EDIT_REPORT, EditReportExecutor.class);
    // EditTextExecutor serves both text and code editing.
    ExecutionHelper.registerExecutor(EditText.CMD_EDIT_TEXT, EditTextExecutor.class);
    ExecutionHelper.registerExecutor(EditText.CMD_EDIT_CODE, EditTextExecutor.class);
    ExecutionHelper.registerExecutor(ServerActionCommandProcessor.CMD_EDIT_WIDGET, EditWidgetExecutor.class);
    ExecutionHelper.registerExecutor(LaunchWidget.CMD_LAUNCH_WIDGET, LaunchWidgetExecutor.class);
    ExecutionHelper.registerExecutor(SelectEntities.CMD_SELECT_ENTITIES, SelectEntitiesExecutor.class);
    ExecutionHelper.registerExecutor(ServerActionCommandProcessor.CMD_SHOW_DIFF, ShowDiffExecutor.class);
    ExecutionHelper.registerExecutor(ServerActionCommandProcessor.CMD_SHOW_ERROR, ShowErrorExecutor.class);
    ExecutionHelper.registerExecutor(ShowEventLog.CMD_SHOW_EVENT_LOG, ShowEventLogExecutor.class);
    ExecutionHelper.registerExecutor(ServerActionCommandProcessor.CMD_SHOW_GUIDE, ShowGuideExecutor.class);
    ExecutionHelper.registerExecutor(ServerActionCommandProcessor.CMD_SHOW_MESSAGE, ShowMessageExecutor.class);
    ExecutionHelper.registerExecutor(ShowReport.CMD_SHOW_REPORT, ShowReportExecutor.class);
    ExecutionHelper.registerExecutor(ShowSystemTree.CMD_SHOW_SYSTEM_TREE, ShowSystemTreeExecutor.class);
  }
  
  /**
   * The controller the operation runs through, else the one of the proxy context it runs on.
   */
  static AggreGateDeviceController getController(Operation op)
  {
    // The operation's own controller wins; otherwise a proxy context gives its controller, and any
    // other context gives null.
    if (op instanceof InvokeActionOperation && ((InvokeActionOperation) op).getDeviceController() != null)
    {
      return ((InvokeActionOperation) op).getDeviceController();
    }
    return op.getContext() instanceof ProxyContext ? ((ProxyContext) op.getContext()).getController() : null;
  }
  
  /**
   * Settings of the operation first, else those of its controller; null when there are neither.
   */
  static UserSettings getSettings(Operation op)
  {
    if (op instanceof InvokeActionOperation && ((InvokeActionOperation) op).getSettings() != null)
    {
      return ((InvokeActionOperation) op).getSettings();
    }
    AggreGateDeviceController controller = getController(op);
    return controller != null ? controller.getSettings() : null;
  }
  
  /**
   * The context of the path in the context manager of the operation's context; null for a null path.
   */
  static Context getContext(Operation op, String path)
  {
    return path != null ? op.getContext().getContextManager().get(path) : null;
  }
  
  static Frame getOwner()
  {
    ClientFrame mainFrame = ComponentHelper.getMainFrame();
    // Null when there is no main window, in which case JOptionPane dialogs fall back to Swing's
    // shared default owner.
    return mainFrame != null ? mainFrame.getFrame() : null;
  }
  
  /**
   * Runs the task on the event thread and waits for its result; a failure is rethrown unchecked.
   */
  static <T> T invokeAndWait(Callable<T> task)
  {
    // The FutureTask carries the result or the failure back to the waiting thread.
    FutureTask<T> future = new FutureTask<T>(task);
    // On the event thread the task runs at once: queuing it and then waiting there would block
    // forever, since the thread meant to run it is the one waiting.
    if (SwingUtilities.isEventDispatchThread())
    {
      future.run();
    }
    else
    {
      SwingUtilities.invokeLater(future);
    }
    try
    {
      return future.get();
    }
    catch (Exception ex)
    {
      // get wraps a failure of the task in an ExecutionException, so its cause is rethrown: a
      // RuntimeException as it is, anything else, a checked exception or an Error, inside
      // IllegalStateException. An InterruptedException from get has no cause and is wrapped
      // itself.
      Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
      throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause.getMessage(), cause);
    }
  }
  
  /**
   * Closes a dialog an executor waits on, from any thread; nothing for null.
   */
  static void dispose(final Window dialog)
  {
    if (dialog != null)
    {
      // Queued, not waited for, so cancel returns before the dialog is gone.
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          dialog.dispose();
        }
      });
    }
  }
  
  /**
   * Tells the user that this client cannot perform the step, without waiting for an answer.
   */
  static void showUnsupported(final GenericActionCommand cmd)
  {
    // Queued, so the executor returns its response without waiting for the user.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        JOptionPane.showMessageDialog(getOwner(), Pres.get().getString("clActionCommandUnsupported") + " " + cmd.getType(), cmd.getTitle(), JOptionPane.WARNING_MESSAGE);
      }
    });
  }
  
  /**
   * Shows the component in a frame of the main window, placed by the command's location and
   * dashboard; without a main window, in a window of its own. Closing the frame shuts the
   * component down.
   */
  static void showFrame(final String key, final String title, final DmfComponent component, final GenericActionCommand cmd, final Dimension defaultSize, final String helpId)
  {
    invokeAndWait(new Callable<Void>()
    {
      @Override
      public Void call()
      {
        // With no location in the command the frame is docked at 0,0 with the default size.
        WindowLocation location = cmd.getLocation();
        if (location == null)
        {
          location = new WindowLocation(WindowLocation.STATE_DOCKED, 0, 0, defaultSize);
        }
        location.applyDefaultSize(defaultSize);
        DashboardProperties dashboard = cmd.getDashboard();
        ClientFrame mainFrame = ComponentHelper.getMainFrame();
        if (mainFrame == null)
        {
          JFrame frame = new JFrame(title);
          frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
          frame.addWindowListener(new WindowAdapter()
          {
            @Override
            public void windowClosed(WindowEvent e)
            {
              component.shutdown();
            }
          });
          frame.getContentPane().add(component);
          frame.setSize(location.getWidth(), location.getHeight());
          frame.setLocationRelativeTo(null);
          frame.setVisible(true);
          return null;
        }
        // The frame key is made by UniqueFrameNameMaker from the given key.
        InternalFrame frame = new InternalFrame(UniqueFrameNameMaker.getInstance().makeUniqueName(key), title, location, dashboard, component, true, true, helpId);
        // A named dashboard from the command wins over any dashboard the location names.
        if (dashboard != null && dashboard.getName() != null)
        {
          mainFrame.addFrame(dashboard.getName(), dashboard.getDescription(), frame);
        }
        else
        {
          mainFrame.addFrame(location, frame);
        }
        return null;
      }
    });
  }
}
