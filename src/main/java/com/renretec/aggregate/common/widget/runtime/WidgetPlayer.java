/*
 * Runs a server-hosted widget as a desktop Swing application. main prepares logging, look and feel
 * and resources, then parses the command line into a LoginBean. It then asks for credentials in a
 * dialog until a server connection and login succeed or the user cancels. Next it loads the widget
 * context's template and starts a widget engine inside one shared frame. The single instance keeps
 * the frame, engine, current LoginBean, saved window bounds and the action to run when the engine
 * stops. A server "logout" event swaps that action so stopping the engine starts a fresh login
 * session instead of exiting. F11, Escape and maximizing the window switch between full-screen and
 * windowed mode.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.beust.jcommander.JCommander;
import com.jidesoft.alert.Alert;
import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.utils.PortingUtils;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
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
import java.io.IOException;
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
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

public class WidgetPlayer {
    private static final String ACTION_KEY_FULLSCREEN = "fullscreen";

    private static final String PROGRAM_NAME = "widget_player";

    /**
     * Built during class initialization, before main runs, and reused by every session; it is
     * shown each time the frame enters full screen while it is not already visible.
     */
    private static final Alert ALERT = createAlert();

    /**
     * The only instance; runWidgetPlayer reuses it for every login session, so the frame and the
     * other fields carry over from one session to the next.
     */
    private static final WidgetPlayer widgetPlayer = new WidgetPlayer();

    private WidgetEngine engine;

    private final JFrame frame = new JFrame();

    private LoginBean loginBean;

    /**
     * Windowed bounds to restore when leaving full screen; set after the first layout and again
     * whenever F11 switches from windowed to full screen.
     */
    private Rectangle lastNonFullScreenBounds;

    /**
     * ComponentHelper.initialStartup is called here because this runs while the class initializes,
     * which is earlier than anything main does.
     */
    private static Alert createAlert() {
        ComponentHelper.initialStartup();

        Alert alert = new Alert();

        alert.setTimeout(5000);

        alert.setPopupBorder(BorderFactory.createLineBorder(new Color(10, 30, 106)));

        final CustomAnimation showAnimation = new CustomAnimation(0, 100, 10, 10);

        showAnimation.setVisibleBounds(PortingUtils.getLocalScreenBounds());

        showAnimation.setFunctionY(CustomAnimation.FUNC_LINEAR);

        showAnimation.setDirection(4);

        alert.setShowAnimation(showAnimation);

        final CustomAnimation hideAnimation = new CustomAnimation(1, 100, 10, 10);

        hideAnimation.setVisibleBounds(PortingUtils.getLocalScreenBounds());

        hideAnimation.setFunctionY(CustomAnimation.FUNC_LINEAR);

        hideAnimation.setDirection(4);

        alert.setHideAnimation(hideAnimation);

        alert.getContentPane().setLayout(new BorderLayout());

        JLabel label = new JLabel(Res.get().getString("fullScreenToggleShortcut"));

        label.setFont(new Font("Dialog", Font.BOLD, 14));

        alert.getContentPane().add(label);

        return alert;
    }

    /**
     * Usage text goes both to the console and to a dialog, and the process then ends with status
     * 0.
     */
    private static void showUsageAndExit(JCommander jCommander) {
        StringBuilder usage = new StringBuilder();

        jCommander.usage(usage);

        showMessage(Cres.get().getString("info"), usage, JOptionPane.INFORMATION_MESSAGE);

        System.exit(0);
    }

    /**
     * Prints to the console first and then shows a modal dialog with no parent, so the caller
     * waits until it is dismissed.
     */
    private static void showMessage(String title, Object message, int messageType) {
        JCommander.getConsole().println(String.valueOf(message));

        JOptionPane.showMessageDialog(null, message, title, messageType);
    }

    /**
     * Must run before the login dialog and the widget frame are built; main calls it first.
     */
    private static void init() throws Exception {
        Log.start("logging-client.xml");

        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);
    }

    /**
     * Starts one session; any exception from login or widget loading, such as a missing widget
     * context, is shown as an error and ends the process with status 1. The logout handler calls
     * it again for a new session.
     */
    private static void runWidgetPlayer(LoginBean loginBean) {
        try {
            widgetPlayer.run(loginBean);
        } catch (Exception ex) {
            showMessage(Cres.get().getString("error"), ex.getMessage(), JOptionPane.ERROR_MESSAGE);

            System.exit(1);
        }
    }

    public static void main(String... args) throws Exception {
        WidgetPlayer.init();

        LoginBean loginBean = new LoginBean();

        // JCommander fills the bean's annotated fields from args.
        JCommander jCommander = new JCommander(loginBean, args);

        jCommander.setProgramName(PROGRAM_NAME);

        loginBean.fillMainParameters();

        // Boolean.TRUE.equals treats a null flag as false.
        if (Boolean.TRUE.equals(loginBean.isShowUsage())) {
            WidgetPlayer.showUsageAndExit(jCommander);
        }

        runWidgetPlayer(loginBean);
    }

    /**
     * Default stop action: with no logout pending, a stopped engine closes the window and ends the
     * process.
     */
    private final Runnable closeWidget = new Runnable() {
        @Override
        public void run() {
            frame.dispose();

            // and exit the app
            System.exit(0);
        }
    };

    /**
     * Run by afterEngineStopped; the logout handler swaps in a re-login action, and that action
     * sets this field back to closeWidget.
     */
    private Runnable engineStoppedAction = closeWidget;

    private void run(final LoginBean loginBean) throws Exception {
        this.loginBean = loginBean;

        final RemoteServerController serverController = login();

        // Uses this.loginBean, which login() has replaced with the values the user confirmed in
        // the dialog.
        playWidget(serverController, this.loginBean.getWidgetPath(), this.loginBean.getDefaultContextPath(), this.loginBean.getFullScreen());
    }

    /**
     * On the first pass, values from the command line are tried without showing the dialog,
     * provided the password is non-empty. After each failure, or with an empty password, the
     * dialog is shown; Cancel exits with status 0 and any other result loops back to try again
     * with the edited values.
     */
    private RemoteServerController login() throws DataTableException {
        DataTableEditor dte = createLoginDTE(loginBean);

        DataTableEditorDialog authDialog = new DataTableEditorDialog(null, Pres.get().getString("stServerAccountParams"), true, false, dte);

        // we try to reconnect and re-login until user cancels the dialog
        while (true) {
            // skip connection attempt if password is empty
            try {
                // Rebuilt from the dialog's single record on every pass so that edits made in the
                // dialog take effect.
                this.loginBean = new LoginBean(authDialog.getDataTableEditor().getDataTable().rec());

                if (!StringUtils.isEmpty(this.loginBean.getPassword())) {
                    RemoteServer remoteServer = new RemoteServer(this.loginBean.getAddress(), this.loginBean.getPort(), this.loginBean.getUsername(), this.loginBean.getPassword());

                    RemoteServerController serverController = new RemoteServerController(remoteServer, true);

                    serverController.connect();

                    serverController.login();

                    return serverController;
                }
            } catch (Exception e) {
                showMessage(Res.get().getString("loginFailed"), e.getMessage(), JOptionPane.ERROR_MESSAGE);

                // and clean the password field
                authDialog.getDataTableEditor().getDataTable().rec().setValue("password", "");
            }

            // user has clicked "Cancel"
            if (authDialog.run() == DataTableEditorDialog.CANCEL_OPTION) {
                // the application is closed by user
                System.exit(0);
            }

        }
    }

    /**
     * onCancel only stops editing, leaving the dialog's cancel result to login(), which decides
     * whether to exit.
     */
    private DataTableEditor createLoginDTE(LoginBean loginBean) throws DataTableException {
        DataTableEditor dte = new DataTableEditor(frame, loginBean.toDataTable(), false, true) {
            @Override
            public void onCancel() {
                stopEditing();
            }
        };

        dte.setToolbarVisible(false);

        return dte;
    }

    /**
     * Requires the path to name a context of type "widget", otherwise it throws a ContextException
     * for runWidgetPlayer to report.
     */
    private void playWidget(final RemoteServerController rlc, final String widgetContextPath, String defaultContext, final Boolean fullScreen)
            throws ContextException,
                ParserConfigurationException,
                SAXException,
                IOException {
        final Context widgetContext = rlc.getContextManager().get(widgetContextPath);

        // get widget context
        if (widgetContext == null || !"widget".equals(widgetContext.getType())) {
            throw new ContextException(Pres.get().getString("widgetContextNotAvail") + " '" + widgetContextPath + "'");
        }

        final JPanel mainPanel = new JPanel(new GridBagLayout());

        frame.setTitle(Res.get().getString("widgetPlayer") + " - " + widgetContext.toString());

        // Closing the window ends the process directly rather than going through
        // engineStoppedAction.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.setContentPane(mainPanel);

        // We need to override maximize default behaviour to achieve
        // instant full screen
        overrideMaximizeToFullScreen();

        handleKeyboard(mainPanel);

        // get default context
        DataRecord childInfo = widgetContext.getVariable("childInfo").rec();

        String templateString = childInfo.getString("template");

        // A default context given on the command line is resolved relative to the widget context;
        // otherwise the one named in childInfo is used.
        final Context defaultCon = defaultContext != null ? widgetContext.get(defaultContext) : widgetContext.get(childInfo.getString("defaultContext"));

        final WidgetTemplate widgetTemplate = WidgetExport.importWidget(templateString);

        // start widget in UI thread after everything is ready
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                play(widgetTemplate, rlc, widgetContext, defaultCon, mainPanel, fullScreen);
            }

        });
    }

    private void play(final WidgetTemplate widgetTemplate, final RemoteConnector connector, final Context widgetContext, final Context defaultContext, final JComponent mainPanel,
            final boolean fullScreen) {
        // With an unbounded queue, the pool never grows past its 50 core threads, so further tasks
        // wait in the queue; allowCoreThreadTimeOut lets even core threads end after 60 idle
        // seconds.
        ThreadPoolExecutor es = new ThreadPoolExecutor(50, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        es.allowCoreThreadTimeOut(true);

        // build widget engine
        engine =
                new DefaultSwingWidgetEngine(widgetContext.toString(), null, connector.getContextManager(), defaultContext, null, widgetTemplate, null, null,
                        WidgetUtils.uniqueScriptPrefixFor(widgetContext), connector, es, null, WidgetUtils.defaultScriptCompiler()) {

                    @Override
                    protected void onStartSuccess() {
                        // The frame is sized to the widget's root panel, addNotify makes it
                        // displayable so its insets are known, and the size is then grown by those
                        // insets so the content area matches the panel. Example: a 800x600 panel
                        // with insets 8/8 left/right and 31/8 top/bottom gives 816x639.
                        int width = engine.getWidget().getRootPanel().getWidth();

                        int height = engine.getWidget().getRootPanel().getHeight();

                        frame.setSize(width, height);

                        frame.addNotify();
                        Dimension size = frame.getSize();
                        Insets insets = frame.getInsets();
                        int insetWidth = insets.left + insets.right;
                        int insetHeight = insets.top + insets.bottom;

                        frame.setSize((int) size.getWidth() + insetWidth, (int) size.getHeight() + insetHeight);

                        frame.setLocationRelativeTo(null);

                        // Recorded before full-screen mode may be entered, so leaving it later
                        // restores this centred size.
                        lastNonFullScreenBounds = frame.getBounds();

                        // Both branches of setFullScreenMode make the frame visible, so this also
                        // shows the window in windowed mode.
                        setFullScreenMode(fullScreen);

                        engine.getViewer().getRootContext().addEventListener("logout", new DefaultContextEventListener() {
                            @Override
                            public void handle(Event event) throws EventHandlingException {
                                // on logout from server, stop the engine and start a new login session
                                engineStoppedAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reset first so that a later stop without a logout exits
                                        // the application again.
                                        engineStoppedAction = closeWidget;

                                        // RLC to play with is out of use, so close frame
                                        // to re-init it
                                        frame.dispose();

                                        // An empty password makes login() skip the automatic
                                        // attempt and show the dialog straight away.
                                        loginBean.setPassword("");

                                        // run another session with clearing password
                                        runWidgetPlayer(loginBean);
                                    }
                                };

                                engine.stop();
                            }
                        });

                        super.onStartSuccess();
                    }

                    @Override
                    protected void afterEngineStopped() {
                        if (engineStoppedAction != null) {
                            engineStoppedAction.run();
                        }
                    }

                    @Override
                    protected AbstractSwingViewer createGEViewer() {
                        return new DefaultSwingViewer(this);
                    }

                    // mainPanel is the frame's content pane, so the widget fills the window.
                    @Override
                    protected Container getMainContainer() {
                        return mainPanel;
                    }
                };

        engine.start();
    }

    /**
     * Acts only when the device supports full screen and the requested mode differs from the
     * current one, which is read from the device. Otherwise it just shows the frame; for example,
     * F11 on a device without full-screen support leaves the window as it is.
     */
    private void setFullScreenMode(boolean fullScreen) {
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

        final boolean bCurrentFS = device.getFullScreenWindow() != null;

        // main form is not initialized yet
        if (frame == null) {
            return;
        }

        // are we here for something?
        if (device.isFullScreenSupported() && fullScreen != bCurrentFS) {
            // The frame is hidden and disposed first because Swing permits setUndecorated only
            // while a frame is not displayable.
            frame.setVisible(false);

            frame.dispose();

            frame.setUndecorated(fullScreen);

            frame.setResizable(!fullScreen);

            device.setFullScreenWindow(fullScreen ? frame : null);

            // On entering full screen, or before any bounds have been saved, the frame keeps
            // whatever bounds the device left it with.
            if (!fullScreen && lastNonFullScreenBounds != null) {
                frame.setBounds(lastNonFullScreenBounds);
            }

            frame.setVisible(true);

            frame.validate();

            frame.repaint();

            if (!ALERT.isPopupVisible() && fullScreen) {
                ALERT.showPopup(1, frame);
            }
        } else {
            frame.setVisible(true);
        }
    }

    private void overrideMaximizeToFullScreen() {
        frame.addWindowStateListener(new WindowStateListener() {
            @Override
            public void windowStateChanged(WindowEvent e) {
                // Only a change to fully maximized is handled; lastNonFullScreenBounds is not
                // updated here, so leaving full screen restores the bounds saved earlier.
                if ((e.getNewState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
                    setFullScreenMode(true);
                }
            }
        });
    }

    private void handleKeyboard(JPanel mainPanel) {
        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component inside the frame has
        // focus.
        InputMap im = mainPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, false), ACTION_KEY_FULLSCREEN);

        ActionMap am = mainPanel.getActionMap();

        am.put(ACTION_KEY_FULLSCREEN, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean bCurrentFullScreen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() != null;

                // Bounds are saved only when switching from windowed to full screen, so the
                // restore target is the last windowed size.
                if (!bCurrentFullScreen) {
                    lastNonFullScreenBounds = frame.getBounds();
                }

                setFullScreenMode(!bCurrentFullScreen);
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "exitFullScreen");

        am.put("exitFullScreen", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // When the frame is already windowed, this only makes the frame visible again.
                setFullScreenMode(false);
            }

        });
    }
}
