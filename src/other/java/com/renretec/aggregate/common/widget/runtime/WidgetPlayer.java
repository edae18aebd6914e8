/*
 * Runs one imported widget as a standalone desktop window. main parses the command line, and run
 * connects and logs in to the server, resolves the widget context and its default context, and
 * decodes the widget template from the context's childInfo record. play then builds and starts a
 * Swing widget engine on the event dispatch thread. When the engine reports success, the frame is
 * sized to the widget's root panel plus the window insets, centred, and shown either windowed or
 * full screen. Full screen is toggled with F11, left with Escape and entered by maximising the
 * window, and these paths share the frame, the fullScreen flag and lastNonFullScreenBounds.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.jidesoft.alert.Alert;
import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.utils.PortingUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.resource.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Custom widget player application. To run, use following command line:
 * 
 * java com.renretec.aggregate.common.widget.runtime.WidgetPlayer server_address server_port username password widget_context_path [-c default_context_path] [-f]
 * 
 * where:
 * 
 * server_address - address of the server to connect to (e.g. 127.0.0.1)
 * server_port - port to connect to
 * username - username to authenticate
 * password - password to authenticate
 * widget_context_path - path of the context with imported widget
 * default_context_path - if specified, this context will be used as the default context
 * -f - if specified, widget will start in full screen mode
 * 
 */

public class WidgetPlayer
{
  /**
   * Built once when the class loads, which also runs ComponentHelper.initialStartup before main
   * starts. Every switch into full screen reuses this popup.
   */
  private final static Alert SHORTCUT_ALERT = createAlert();
  private final static String FULLSCREEN = "fullscreen";
  private final static String DEFAULT_CONTEXT_FLAG = "-c";
  private final static String FULL_SCREEN_FLAG = "-f";
  
  /**
   * Window bounds to restore when leaving full screen. They are set after the first sizing and
   * again on each switch into full screen.
   */
  private Rectangle lastNonFullScreenBounds;
  /**
   * Assigned in play and read back inside the engine's own onStartSuccess override to reach the
   * widget's root panel.
   */
  private DefaultSwingWidgetEngine engine;

  private static Alert createAlert()
  {
    ComponentHelper.initialStartup();
    
    Alert alert = new Alert();
    
    alert.setTimeout(5000);
    
    alert.setPopupBorder(BorderFactory.createLineBorder(new Color(10, 30, 106)));
    CustomAnimation showAnimation = new CustomAnimation(0, 100, 10, 10);
    showAnimation.setVisibleBounds(PortingUtils.getLocalScreenBounds());
    showAnimation.setFunctionY(CustomAnimation.FUNC_LINEAR);
    showAnimation.setDirection(4);
    alert.setShowAnimation(showAnimation);

    CustomAnimation hideAnimation = new CustomAnimation(1, 100, 10, 10);
    hideAnimation.setVisibleBounds(PortingUtils.getLocalScreenBounds());
    hideAnimation.setFunctionY(CustomAnimation.FUNC_LINEAR);
    hideAnimation.setDirection(4);
    alert.setHideAnimation(hideAnimation);

    alert.getContentPane().setLayout(new BorderLayout());
    // The popup's only content is the localized text describing the full-screen shortcut.
    JLabel label = new JLabel(Res.get().getString("fullScreenToggleShortcut"));
    label.setFont(new Font("Dialog", Font.BOLD, 14));
    alert.getContentPane().add(label);
    
    
    return alert;
  }
  
  private static void showUsageAndExit()
  {
    final String help = "Usage: widget_player server_address server_port username password widget_context_path [" + DEFAULT_CONTEXT_FLAG + " default_context_path] [" + FULL_SCREEN_FLAG + "]";
    JOptionPane.showMessageDialog(null, help, Cres.get().getString("info"), JOptionPane.INFORMATION_MESSAGE);
    // Ends the process here, so main never goes on to parse arguments after usage has been shown.
    System.exit(0);
  }

  /**
   * One frame is reused for the whole session; full-screen switches dispose it and show it again
   * rather than replacing it.
   */
  private final JFrame frame = new JFrame();
  /**
   * Set by -f before the engine starts, then tracks whether the frame is currently in full-screen
   * mode.
   */
  private boolean fullScreen = false;

  public static void main(String... args) throws Exception
  {
    try
    {
      // Created before the argument checks because the -f option writes straight into its
      // fullScreen field.
      WidgetPlayer wp = new WidgetPlayer();
      
      if (args.length < 5)
      {
        showUsageAndExit();
      }
      
      final String address = args[0];
      // A non-numeric port throws NumberFormatException, which reaches the catch below and is
      // shown as an error dialog.
      final int port = Integer.parseInt(args[1]);
      final String username = args[2];
      final String password = args[3];
      final String widgetContext = args[4];
      String defaultContext = null;

      // Options after the five positional arguments: any argument starting with -c takes the next
      // argument as the default context path, -f requests full screen, and anything else shows
      // usage and exits. For example, trailing arguments "-c", "ctx", "-f" set defaultContext to
      // ctx and fullScreen to true; a trailing -c with nothing after it falls through to the usage
      // branch.
      for (int i = 5; i < args.length; i++)
      {
        if (args[i].startsWith(DEFAULT_CONTEXT_FLAG) && args.length > i + 1)
        {
          defaultContext = args[++i];
        }
        else if (FULL_SCREEN_FLAG.equals(args[i]))
        {
          wp.fullScreen = true;
        }
        else
        {
          showUsageAndExit();
        }
      }
      
      wp.run(address, port, username, password, widgetContext, defaultContext);
    }
    catch (Exception ex)
    {
      // Any startup failure, including connect or login errors thrown by run, is shown with its
      // full stack trace before the process exits with status 1.
      JOptionPane.showMessageDialog(null, ex.toString() + "\n" + ExceptionUtils.getFullStackTrace(ex), Cres.get().getString("error"), JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
  }
  
  private void run(String serverAddress, int serverPort, String username, String password, String widgetContext, String defaultContext) throws Exception
  {
    // Logging and the look and feel are set before any Swing component is created, so every window
    // that follows uses them.
    Log.start("logging-client.xml");
    
    
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    // Resources are loaded from custom-client.jar in the configured home directory.
    ResourceManager.initialize(ComponentHelper.getConfig().getHomeDirectory() + "custom-client.jar", Resource.class);
    
    RemoteServer rls = new RemoteServer(serverAddress, serverPort, username, password);
    final RemoteServerController rlc = new RemoteServerController(rls, true);
    
    // Login follows connect, and the context manager is read only after both have returned. If
    // either throws, the error goes to main's error dialog.
    rlc.connect();
    rlc.login();
    
    final ContextManager contextManager = rlc.getContextManager();
    final Context widgetCon = contextManager.get(widgetContext);
    
    // An unknown widget path shows a message and ends the process; the frame is never made visible.
    if (widgetCon == null)
    {
      JOptionPane.showMessageDialog(null, Cres.get().getString("conNotAvail") + widgetContext, Cres.get().getString("error"), JOptionPane.ERROR_MESSAGE);
      
      System.exit(1);
      return;
    }
    
    frame.setTitle(Res.get().getString("widgetPlayer") + " - " + widgetCon.toString());
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    JPanel mainPanel = new JPanel(new GridBagLayout());
    frame.setContentPane(mainPanel);
    
    // Both hooks are installed before the engine starts, so F11, Escape and maximise work from the
    // first time the frame appears.
    overrideMaximizeToFullScreen();
    handleKeyboard(mainPanel);
    
    // The childInfo record holds both the serialized template and the widget's stored default
    // context path.
    final DataRecord childInfo = widgetCon.getVariable("childInfo").rec();
    final String templateString = childInfo.getString("template");

    // A -c path overrides the stored default, and either path is looked up through the widget
    // context.
    final Context defaultCon = defaultContext != null ? 
        widgetCon.get(defaultContext) :
        widgetCon.get(childInfo.getString("defaultContext"));
    

    final WidgetTemplate widgetTemplate = WidgetExport.importWidget(templateString);

    // The engine is created and started on the event dispatch thread because it builds Swing
    // components into mainPanel.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        play(widgetTemplate, rlc, contextManager, defaultCon, mainPanel);
      }
    });    
  }  
  
  private void play(final WidgetTemplate widgetTemplate, AggreGateDeviceController deviceController, ContextManager contextManager, Context defaultContext, JComponent mainPanel)
  {
    // Worker pool handed to the engine. With an unbounded queue the pool runs at most its 50 core
    // threads and queues any extra tasks; allowCoreThreadTimeOut lets idle threads end after 60
    // seconds.
    ThreadPoolExecutor es = new ThreadPoolExecutor(50, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    
    es.allowCoreThreadTimeOut(true);

    // The server controller is passed as the device controller, together with the context manager,
    // default context, template and executor.
    this.engine = new DefaultSwingWidgetEngine(null, contextManager, defaultContext, widgetTemplate, null,
         deviceController, es, null, null)
    {
      @Override
      protected void onStartSuccess()
      {
        // Runs once the engine has built the widget. The root panel's size becomes the starting
        // frame size.
        int width = engine.getWidget().getRootPanel().getWidth();
        int height = engine.getWidget().getRootPanel().getHeight();
        
        frame.setSize(width, height);
        
        // addNotify makes the frame displayable so its insets are real, and those insets are then
        // added to the widget size. For example, an 800x600 root panel with insets of 8 left, 8
        // right, 31 top and 8 bottom gives an 816x639 frame.
        frame.addNotify();
        Dimension size = frame.getSize();
        Insets insets = frame.getInsets();

        int insetWidth = insets.left + insets.right;
        int insetHeight = insets.top + insets.bottom;

        frame.setSize((int) size.getWidth() + insetWidth,
            (int) size.getHeight() + insetHeight);

        GuiUtils.centerComponent(frame);
        
        // Saved after centring, so leaving full screen later returns to this centred window.
        lastNonFullScreenBounds = frame.getBounds();
                
        if (fullScreen)
        {
          // Cleared first because toggleFullScreen acts only when the requested state differs from
          // the current one. toggleFullScreen also makes the frame visible, so no setVisible is
          // needed on this branch.
          fullScreen = false;
          toggleFullScreen(true);
        }
        else
        {
          frame.setVisible(true);
        }

        // The base engine's success handling runs only after the frame has been shown.
        super.onStartSuccess();
      }

      @Override
      protected Container getMainContainer()
      {
        // The engine draws into the same panel that holds the keyboard bindings.
        return mainPanel;
      }

      @Override
      protected AbstractSwingViewer createGEViewer()
      {
        return new DefaultSwingViewer(this);
      }
    };
    
    engine.start();
  }

  private void toggleFullScreen(boolean isFullScreen)
  {
    // Asking for the current state does nothing, so Escape in windowed mode and repeated maximise
    // events have no effect.
    if (fullScreen != isFullScreen)
    {
      GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

      // On a device without full-screen support the flag stays false, and the frame is redisplayed
      // windowed at the saved bounds.
      fullScreen = isFullScreen && device.isFullScreenSupported();
      
      if (fullScreen)
      {
        // Captures the current windowed bounds, including any move or resize by the user, before
        // full screen replaces them.
        lastNonFullScreenBounds = frame.getBounds();
      }

      frame.setVisible(false);
      // Decoration can only be changed on a frame that is not displayable, so the frame is
      // disposed first and made visible again below.
      frame.dispose();

      frame.setUndecorated(fullScreen);
      frame.setResizable(!fullScreen);

      device.setFullScreenWindow(fullScreen ? frame : null);

      if (!fullScreen)
      {
        // Leaving full screen needs explicit bounds because the frame has been covering the whole
        // screen.
        frame.setBounds(lastNonFullScreenBounds);
      }

      frame.setVisible(true);
      frame.validate();
      frame.repaint();
      
      // The shortcut hint appears only on entering full screen, and only if it is not already
      // showing.
      if (!SHORTCUT_ALERT.isPopupVisible() && fullScreen)
      {
        SHORTCUT_ALERT.showPopup(1, frame);
      }
    }
  }

  private void overrideMaximizeToFullScreen()
  {
    frame.addWindowStateListener(new WindowStateListener()
      {
        public void windowStateChanged(WindowEvent e)
        {
          // Only a state with both the horizontal and the vertical maximise bits set counts;
          // maximising in one direction alone is ignored.
          if ((e.getNewState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) == (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT))
          {
            toggleFullScreen(true);
          }
        }
      });
  }

  private void handleKeyboard(JPanel mainPanel)
  {
    // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component inside the frame has focus.
    InputMap im = mainPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, false), FULLSCREEN);

    ActionMap am = mainPanel.getActionMap();

    am.put(FULLSCREEN, new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          // F11 flips the current mode, while Escape below only ever leaves full screen.
          toggleFullScreen(!fullScreen);
        }
      });

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "exitFullScreen");

    am.put("exitFullScreen", new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          toggleFullScreen(false);
        }
      });
  }
}
