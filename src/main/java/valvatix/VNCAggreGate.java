/*
 * Shows a server-side widget inside a VNC frame. The constructors either connect to a local server
 * themselves or take a caller's connector, and then hand off to init. init looks up the widget
 * context on the Swing event thread, imports the template and resource bundle stored in its
 * childInfo record, and play runs the result in a WebWidgetEngine that draws into the frame's
 * content panel. When the engine starts, the frame is sized to the widget and shown. When it
 * stops, the frame is hidden and released and the caller's callback runs. The overridden dispose
 * only stops the engine; the window itself is released in the engine's stop callback.
 */
package valvatix;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.popup.JidePopupFactory;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingViewer;
import com.renretec.aggregate.common.widget.runtime.WebWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.UIHelper;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.linkserver.util.ResourceHelper;

import gnu.vnc.awt.VNCJFrame;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class VNCAggreGate extends VNCJFrame {
    /**
     * Set by play, cleared by dispose, or supplied directly through setEngine.
     */
    private WebWidgetEngine engine;
    /**
     * Passed to the engine to run referred actions.
     */
    private final ReferredActionExecutor actionExecutor;
    /**
     * Runs engine work and, on failure paths in init, the caller's afterEngineStopped callback.
     */
    private final ExecutorService threadExecutor;

    public VNCAggreGate(int display, String widgetContextPath) {
        // Uses a 600 by 600 frame and, with a null default path, the widget's own default context.
        this(display, widgetContextPath, null, 600, 600);
    }

    public VNCAggreGate(int display, String widgetContextPath, String defaultContextPath, int width, int height) {
        // The widget context path also serves as the frame's display name.
        super(widgetContextPath, width, height);
        // This executor declines every referred action by returning false.
        actionExecutor = new ReferredActionExecutor() {

            @Override
            public boolean executeReferredAction(Reference aRef, RemoteConnector aConnector, DataTable aParameters) {
                return false;
            }
        };
        // A fixed pool of 50 threads with an unbounded queue, so tasks beyond 50 wait in the queue
        // rather than being rejected.
        threadExecutor = new ThreadPoolExecutor(50, 50, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Log4j gets a console setup with the root level at WARN, so info and debug output from
        // the libraries is dropped.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        // Connects to a server on this host at the default port, using a fixed login.
        RemoteServer remoteServer = new RemoteServer("localhost", RemoteServer.DEFAULT_PORT, "admin", "admin");
        RemoteServerController serverController = new RemoteServerController(remoteServer, true);
        try {
            serverController.connect();
            serverController.login();
        } catch (Exception e) {
            Log.WEB.error(e.getMessage(), e);
        }
        init(serverController.getContextManager().getController(), serverController.getContextManager().getCallerController(), widgetContextPath, defaultContextPath, null);
    }

    /**
     * Uses a connector the caller already has; afterEngineStopped may be null.
     */
    public VNCAggreGate(String displayName, RemoteConnector aConnector, ReferredActionExecutor aActionExecutor, String widgetContext, String defaultContextPath, ThreadPoolExecutor aThreadExecutor, Runnable afterEngineStopped) {
        super(displayName, 200, 200);
        actionExecutor = aActionExecutor;
        threadExecutor = aThreadExecutor;
        init(aConnector, aConnector.getCallerController(), widgetContext, defaultContextPath, afterEngineStopped);

    }

    /**
     * Only sets up the UI libraries and an empty BorderLayout content pane and never calls init,
     * so getEngine returns null until setEngine is called.
     */
    public VNCAggreGate(String displayName, ReferredActionExecutor aActionExecutor, ExecutorService aThreadExecutor) {
        super(displayName, 200, 200);
        actionExecutor = aActionExecutor;
        threadExecutor = aThreadExecutor;
        ComponentHelper.initialStartup();
        try {
            UIHelper.setup();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
        }
        JidePopupFactory.setPopupType(JidePopup.LIGHT_WEIGHT_POPUP);
        JPanel mainPanel = new JPanel(new BorderLayout());
        setContentPane(mainPanel);
    }

    public WebWidgetEngine getEngine() {
        return engine;
    }

    public void setEngine(WebWidgetEngine engine) {
        this.engine = engine;
    }

    /**
     * Returns at once, because all the work is queued on the event thread. Failures are thrown
     * there as IllegalStateException, not to the caller of the constructor.
     */
    private void init(final RemoteConnector connector, final CallerController callerController, final String widgetContextPath, final String defaultContextPath, final Runnable afterEngineStopped) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    ComponentHelper.initialStartup();
                    UIHelper.setup();
                    JidePopupFactory.setPopupType(JidePopup.LIGHT_WEIGHT_POPUP);
                    Context widgetContext = connector.getContextManager().get(widgetContextPath, callerController);
                    // A missing context or one whose type is not "widget" aborts the start, with
                    // the path shown in quotes after the localized message.
                    if (widgetContext == null || !"widget".equals(widgetContext.getType())) {
                        throw new IllegalStateException(Pres.get().getString("widgetContextNotAvail") + " '" + widgetContextPath + "'");
                    }
                    JPanel mainPanel = new JPanel(new BorderLayout());
                    // Replaces the content pane, so play later renders into this fresh panel.
                    setContentPane(mainPanel);
                    DataRecord childInfo = widgetContext.getVariable("childInfo", callerController).rec();
                    String templateString = childInfo.getString("template");
                    String widgetDefaultContextPath = childInfo.getString("defaultContext");
                    // An explicit defaultContextPath wins; otherwise the widget's own
                    // defaultContext is used, and otherwise an empty path. For example, a null
                    // argument and a childInfo defaultContext of "x" gives "x".
                    String contextPath = defaultContextPath;
                    if (contextPath == null) {
                        contextPath = widgetDefaultContextPath != null ? widgetDefaultContextPath : "";
                    }
                    // The path is resolved relative to the widget context, not from the root.
                    final Context defaultContext = widgetContext.get(contextPath, callerController);
                    // Template import and engine start run in a later event-thread task, after
                    // this one has installed the new content pane.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String resourcePath = childInfo.getString("resourceBundle");
                                ResourceBundle bundle;
                                // A record with no resourceBundle entry imports the template
                                // without a bundle.
                                if (resourcePath != null) {
                                    bundle = ResourceHelper.loadResourceBundle(resourcePath);
                                } else {
                                    bundle = null;
                                }
                                WidgetTemplate widgetTemplate = WidgetExport.importWidget(templateString, bundle, null);
                                play(widgetTemplate, connector, widgetContext, defaultContext, callerController, mainPanel, afterEngineStopped);
                            } catch (Exception e) {
                                // Before rethrowing, the caller's callback is submitted to the
                                // pool, so a caller waiting for the stop hears about a failed
                                // start too.
                                if (afterEngineStopped != null) {
                                    threadExecutor.execute(afterEngineStopped);
                                }
                                throw new IllegalStateException(e.getMessage(), e);
                            }
                        }
                    });

                } catch (Exception e) {
                    if (afterEngineStopped != null) {
                        threadExecutor.execute(afterEngineStopped);
                    }
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        });
    }

    private void play(WidgetTemplate widgetTemplate, RemoteConnector connector, Context widgetContext, Context defaultContext, CallerController callerController, final JComponent mainPanel, final Runnable afterEngineStopped) {
        // The engine is named after the widget context and gets a script prefix unique to that
        // context. It draws into this frame and shares its thread pool and action executor.
        engine = new WebWidgetEngine("VNC " + widgetContext.toString(), this, connector.getContextManager(),
                defaultContext, callerController, widgetTemplate, null, null, WidgetUtils.uniqueScriptPrefixFor(widgetContext), connector, threadExecutor, actionExecutor, WidgetUtils.defaultScriptCompiler()) {
            @Override
            protected void afterEngineStopped() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        VNCAggreGate.this.setVisible(false);
                        // Calls VNCJFrame's dispose directly, since this class's own dispose would
                        // try to stop the engine again.
                        VNCAggreGate.super.dispose();
                    }
                });
                if (afterEngineStopped != null) {
                    afterEngineStopped.run();
                }
            }

            @Override
            protected void onStartSuccess() {
                // The frame takes the size the widget's root panel has once the engine has
                // started.
                int width = VNCAggreGate.this.engine.getWidget().getRootPanel().getWidth();
                int height = VNCAggreGate.this.engine.getWidget().getRootPanel().getHeight();
                VNCAggreGate.this.setSize(width, height);
                VNCAggreGate.this.getContentPane().setLayout(new BorderLayout());
                mainPanel.setBorder(BorderFactory.createLineBorder(mainPanel.getBackground()));

                // The frame is shown in a later event-thread task, after the base class has
                // finished its start handling.
                super.onStartSuccess();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        VNCAggreGate.this.setVisible(true);
                    }
                });

            }

            @Override
            protected Container getMainContainer() {
                return mainPanel;
            }

            @Override
            protected AbstractSwingViewer createGEViewer() {
                return new DefaultSwingViewer(this);
            }
        };
        engine.start();
    }

    /**
     * Stops the engine once and drops it; repeated calls do nothing while engine is null. It does
     * not call the superclass dispose.
     */
    @Override
    public void dispose() {
        if (engine != null) {
            engine.stop(false);
            engine = null;
        }
    }

    /**
     * Returns false when there is no engine, whether it was never started or has already been
     * disposed.
     */
    public boolean isStoppedByAction() {
        if (engine != null)
            return engine.isStoppedByAction();
        return false;
    }

}
