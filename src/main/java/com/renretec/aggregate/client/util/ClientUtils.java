/*
 * Static helpers for the Swing client. Error reporting always logs to "ag.core" first and then
 * shows an ErrorDialog, either without waiting or blocking through invokeAndWait. Frame helpers
 * look a key up in every docking manager the main frame exposes, and they do nothing when there is
 * no main frame. Further helpers cover yes/no confirmation, recursive tree expansion, a
 * form-encoded HTTP POST, opening help pages in the desktop browser, sizing of widget frames and
 * dialogs, and saving and restoring docking layouts, where failures are logged and not thrown.
 */
package com.renretec.aggregate.client.util;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.FloatingContainer;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.gui.dialog.ErrorDialog;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ClientUtils {
  
  /**
   * One shared instance, so enableEventLogging always registers the same listener object; each
   * event is logged at INFO to "ag.test".
   */
  private static final AWTEventListener AWT_EVENT_LISTENER = new AWTEventListener() {
    @Override
    public void eventDispatched(final AWTEvent e) {
      Logger.getLogger("ag.test").info("AWTEvent: " + e.toString());
    }
  };
  
  public static void enableEventLogging() {
    // Mouse and key masks are not in this set, so input events are not logged, while paint and
    // invocation events are.
    Toolkit.getDefaultToolkit().addAWTEventListener(AWT_EVENT_LISTENER, AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK | AWTEvent.ADJUSTMENT_EVENT_MASK | AWTEvent.ITEM_EVENT_MASK | AWTEvent.PAINT_EVENT_MASK | AWTEvent.INVOCATION_EVENT_MASK | AWTEvent.HIERARCHY_EVENT_MASK | AWTEvent.HIERARCHY_BOUNDS_EVENT_MASK | AWTEvent.WINDOW_STATE_EVENT_MASK | AWTEvent.WINDOW_FOCUS_EVENT_MASK);
  }
  
  public static void showError(final Level level, final String title, final String message, final Throwable ex) {
    showError(ComponentHelper.getMainFrame(), level, title, message, ex);
  }
  
  public static void showError(final Window parent, final Level level, final String title, final String message, final Throwable ex) {
    // The error is logged before any dialog, so it is recorded even if the dialog cannot be shown.
    Logger.getLogger("ag.core").log(level, message, ex);
    // The dialog is opened through the worker's execute, and this method does not wait for the
    // dialog to close.
    new AggreGateSwingWorker() {
      @Override
      public void run() {
        showDetailedErrorImpl(parent, title, message, ex);
      }
    }.execute();
  }
  
  public static void showError(final Level level, final Throwable ex) {
    showError(ComponentHelper.getMainFrame(), level, ex);
  }
  
  public static void showError(final Frame parent, final Level level, final Throwable ex) {
    // With a null title the dialog keeps its own default title, and with a null message only the
    // exception is given to it.
    showError(parent, level, null, null, ex);
  }
  
  public static void showErrorAndWait(final Level level, final String title, final String message, final Throwable ex) throws InterruptedException, InvocationTargetException {
    showErrorAndWait(ComponentHelper.getMainFrame(), level, title, message, ex);
  }
  
  public static void showErrorAndWait(final Frame parent, final Level level, final String title, final String message, final Throwable ex) throws InterruptedException, InvocationTargetException {
    Logger.getLogger("ag.core").log(level, message, ex);
    
    // invokeAndWait blocks until the dialog's run returns, and it throws an Error if called on the
    // event dispatch thread, so callers must be on another thread.
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        showDetailedErrorImpl(parent, title, message, ex);
      }
    });
  }
  
  private static void showDetailedErrorImpl(final Window parent, final String title, final String message, final Throwable ex) throws HeadlessException {
    ErrorDialog ed = new ErrorDialog(parent, message, ex);
    
    if (title != null) {
      ed.setTitle(title);
    }
    
    ed.run();
  }
  
  public static boolean confirm(final String msg) {
    return confirm(ComponentHelper.getMainFrame(), msg, Pres.get().getString("stConfirmation"));
  }
  
  public static boolean confirm(final Component parentComponent, final String msg, final String title) {
    int res = JOptionPane.showConfirmDialog(parentComponent, msg, title, JOptionPane.YES_NO_OPTION);
    // Only YES gives true; NO and closing the dialog (CLOSED_OPTION) both give false.
    if (res == JOptionPane.YES_OPTION) {
      return true;
    } else {
      return false;
    }
  }
  
  public static void treeExpandAll(final JTree tree, final boolean expand) {
    TreeNode root = (TreeNode) tree.getModel().getRoot();
    treeExpandPath(tree, new TreePath(root), expand);
  }
  
  /**
   * Depth-first and children first: every descendant is expanded or collapsed before the parent
   * path itself, and recursion depth equals the subtree depth.
   */
  public static void treeExpandPath(final JTree tree, final TreePath parent, final boolean expand) {
    TreeNode node = (TreeNode) parent.getLastPathComponent();
    if (node.getChildCount() >= 0) {
      Enumeration e = node.children();
      while (e.hasMoreElements()) {
        TreeNode n = (TreeNode) e.nextElement();
        TreePath path = parent.pathByAddingChild(n);
        treeExpandPath(tree, path, expand);
      }
    }
    if (expand) {
      tree.expandPath(parent);
    } else {
      tree.collapsePath(parent);
    }
  }
  
  /**
   * Parameters are URL-encoded in UTF-8 and joined as key=value with "&".
   */
  public static String httpPost(final URL url, final Map<String, String> parameters)
      throws IOException
  {
    URLConnection urlConn = url.openConnection();
    // Connect timeout of 10000 ms, that is 10 seconds.
    urlConn.setConnectTimeout(10000);
    urlConn.setDoInput(true);
    urlConn.setDoOutput(true);
    urlConn.setUseCaches(false);
    
    urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
    
    OutputStream output = urlConn.getOutputStream();
    StringBuffer content = new StringBuffer();
    
    // i only decides whether a separator goes before the pair; pairs follow the map's iteration
    // order.
    int i = 0;
    for (Map.Entry<String, String> param : parameters.entrySet())
    {
      if (i > 0) {
        content.append("&");
      }
      

      // For example {"a":"x y", "b":"1&2"} gives the body "a=x+y&b=1%262", since URLEncoder turns
      // a space into "+" and "&" into "%26".
      content.append( URLEncoder.encode(param.getKey(), "UTF-8") + "=" + URLEncoder.encode(param.getValue(), "UTF-8") );
      i++;
    }
    
    // The body is sent as UTF-8 bytes to match the charset declared in the Content-Type header.
    output.write(content.toString().getBytes(StringUtils.UTF8_CHARSET));
    output.flush();
    output.close();
    
    // Reading the response is what completes the request; an HTTP error status makes
    // getInputStream throw an IOException to the caller.
    BufferedReader input = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
    
    content = new StringBuffer();
    String line;
    // Lines are joined without separators, so a response "ok\nDone" comes back as "okDone".
    while ((line = input.readLine()) != null)
    {
      content.append(line);
    }
    input.close();
    
    return content.toString();
  }
  
  public static String getHelpFilePath(final String helpId) {
    // The page is the documentation base string plus the id plus ".htm"; for id "intro" it is the
    // base followed by "intro.htm".
    return Cres.get().getString("urlDocumentation") + helpId + "." + "htm";
  }
  
  public static void showHelp(final String helpId) {
    String path = getHelpFilePath(helpId);
    try {
      // A malformed URI, a desktop without browse support or a browser launch failure is only
      // logged as a warning.
      Desktop.getDesktop().browse(new URI(path));
    } catch (Exception ex) {
      Logger.getLogger("ag.core").warn("Error opening help", ex);
    }
  }
  
  public static void removeFrame(final InternalFrame frame) {
    removeFrame(frame.getKey());
  }
  
  public static void removeFrame(final String key) {
    removeFrame(key, false);
  }
  
  /**
   * Removing a frame can empty its docking manager; that manager's own frame in the main docking
   * manager is then removed under the same map key.
   */
  public static void removeFrame(final String key, final boolean removeIfHidden) {
    if (null == ComponentHelper.getMainFrame()) {
      return;
    }
    
    Map<String, DockingManager> dms = ComponentHelper.getMainFrame().getDockingManagers();

    for (Map.Entry<String, DockingManager> entry : dms.entrySet()) {
      DockingManager dashboard = entry.getValue();
      DockableFrame f = dashboard.getFrame(key);
      if (f != null) {
        // Hidden frames stay registered unless removeIfHidden is true; removeFrame(key) passes
        // false.
        if (!removeIfHidden && f.isHidden()) // if we are not forced to remove frame and it's hidden - it's safe to simply
          // skip it
        {
          continue;
        }
        dashboard.removeFrame(key, true);
        if (dashboard.getAllFrames().size() == 0) {
          ComponentHelper.getMainFrame().getDockingManager().removeFrame(entry.getKey());
        }
      }
    }
  }
  
  public static void showFrame(final String key) {
    if (null == ComponentHelper.getMainFrame()) {
      return;
    }
    
    Map<String, DockingManager> dms = ComponentHelper.getMainFrame().getDockingManagers();
    // A key may exist in several managers; every match is shown and activated, not just the first.
    for (DockingManager dm : dms.values()) {
      DockableFrame f = dm.getFrame(key);
      if (f == null) {
        continue;
      }
      
      dm.showFrame(key);
      dm.activateFrame(key);
    }
  }
  
  public static void hideFrame(final String key) {
    if (null == ComponentHelper.getMainFrame()) {
      return;
    }
    
    Map<String, DockingManager> dms = ComponentHelper.getMainFrame().getDockingManagers();
    for (DockingManager dm : dms.values()) {
      DockableFrame f = dm.getFrame(key);
      if (f == null) {
        continue;
      }
      
      // Only managers that contain the key are touched; an unknown key does nothing.
      dm.hideFrame(key);
    }
  }
  
  public static InternalFrame findFrame(final String key) {
    if (null == ComponentHelper.getMainFrame()) {
      return null;
    }
    
    Map<String, DockingManager> dms = ComponentHelper.getMainFrame().getDockingManagers();
    for (DockingManager dm : dms.values()) {
      DockableFrame f = dm.getFrame(key);
      if (f != null) {
        // The first manager in map order that holds the key wins; the frame must be an
        // InternalFrame or the cast throws ClassCastException.
        return (InternalFrame) f;
      }
    }
    return null;
  }
  
  public static Dimension getWidgetFrameSize(final InternalFrame frame, final Dimension widgetSize) {
    JComponent title = frame != null ? frame.getTitleBarComponent() : null;
    // With no frame or no title bar a height of 16 is assumed; a 300x200 widget gives 300x216, and
    // with a 22-pixel title bar it gives 300x222.
    int titleBarHeight = title != null ? title.getPreferredSize().height : 16;
    
    int width = widgetSize.width;
    int height = widgetSize.height + titleBarHeight;
    
    return new Dimension(width, height);
  }
  
  public static Dimension getMaximumDialogSize(final GraphicsConfiguration gc) {
    Dimension ss = GuiUtils.getVisibleScreenSize(gc);
    // Leaves a 100-pixel margin on each axis; a visible area of 1920x1040 gives a maximum of
    // 1820x940.
    int maxw = ss.width - 100;
    int maxh = ss.height - 100;
    Dimension maxSize = new Dimension(maxw, maxh);
    return maxSize;
  }
  
  public static byte[] getLayoutData(final DockingManager manager) {
    try {
      return manager.getLayoutRawData();
    } catch (Exception ex) {
      // Failure is logged only at debug level, and the method then returns null, so callers must
      // handle a missing layout.
      Logger.getLogger("ag.core").debug("Error reading window layout for: " + manager, ex);
    }
    
    return null;
  }
  
  /**
   * The floating window that holds the frame, or null while the frame is docked.
   */
  public static FloatingContainer getFloatingContainer(final DockableFrame frame) {
    // The walk starts at the frame itself and goes up the parent chain, so the nearest floating
    // container is returned.
    for (Container c = frame; c != null; c = c.getParent()) {
      if (c instanceof FloatingContainer) {
        return (FloatingContainer) c;
      }
    }
    return null;
  }
  
  public static void setLayoutData(final DockingManager manager, final byte[] data) {
    try {
      manager.setLayoutRawData(data);
    } catch (Exception ex) {
      // A layout that cannot be restored is logged as an error and swallowed, so the manager keeps
      // whatever layout it already had.
      Logger.getLogger("ag.core").error("Error restoring window layout for: " + manager, ex);
    }
    
  }
  
}
