/*
 * Runs a server-hosted widget inside a Swing applet, with connection and widget details taken from
 * the applet parameters. The constructor starts logging and resources. init sets the look and
 * feel, then connects, logs in, loads the widget template and starts an engine that draws into the
 * applet's content pane. start resets the engine's main component, and destroy stops the engine
 * before disconnecting. The controller and engine fields are filled by run and play and stay null
 * if that work fails, which is why the lifecycle methods check them.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.resource.Resource;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;
import javax.swing.UIManager;

public class WidgetPlayerApplet extends JApplet {
    private static final String LOGGING_CONFIG_FILENAME = "logging.xml";

    private RemoteServerController controller;

    private WidgetEngine engine;

    static {
        // Runs once when the class loads, before the constructor sets up logging.
        ComponentHelper.initialStartup();
    }

    @Override
    public void init() {
        Log.WIDGETS.info("Setting Look and Feel");

        setLAF();

        Log.WIDGETS.info("runWidget method called");

        runWidget();
    }

    @Override
    public void destroy() {
        if (engine != null) {
            engine.stop();
        }

        Log.WIDGETS.info("Engine stopped");

        if (controller != null) {
            // A failed disconnect is only logged, so destroy still finishes.
            try {
                controller.disconnect();
            } catch (Exception ex) {
                Log.WIDGETS.error("Server disconnection error", ex);
            }
        }

        Log.WIDGETS.info("Server controller disconnected");
    }

    @Override
    public void start() {
        super.start();

        // Runs on every start, including the first one after init.
        if (engine != null) {
            engine.resetMainComponent();
        } else {
            Log.WIDGETS.warn("Engine was NULL in start() call");
        }

    }

    public WidgetPlayerApplet() throws HeadlessException {
        super();

        Log.start(getClass().getResource(LOGGING_CONFIG_FILENAME));

        ResourceManager.initialize(Resource.class);

        Log.WIDGETS.info("WidgetPlayerApplet constructor called");
    }

    private void setLAF() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            Log.WIDGETS.error("Error setting look and feel", exc);
        }
    }

    /**
     * Any failure, including a missing or non-numeric port (parseInt throws NumberFormatException
     * on null), is logged as fatal and leaves the applet with no engine.
     */
    private void runWidget() {
        try {
            int port = Integer.parseInt(getParameter("port"));
            String login = getParameter("login");
            String pass = getParameter("password");
            String server = getParameter("server");
            String widget = getParameter("widget");
            String defaultContext = getParameter("defaultContext");

            run(server, port, login, pass, widget, defaultContext);
        } catch (Exception e) {
            Log.WIDGETS.fatal("Error running widget", e);
        }
    }

    @Override
    public void stop() {
        Log.WIDGETS.info("Applet destroy method called");

        super.stop();
    }

    private void run(String serverAddress, int serverPort, String username, String password, String widgetContext, String defaultContext) throws Exception {
        Log.WIDGETS.info("Starting widget applet: server = " + serverAddress + ", port = " + serverPort + ", username = " + username + ", widget=" + widgetContext
                + ", default context = " + defaultContext);

        RemoteServer rls = new RemoteServer(serverAddress, serverPort, username, password);

        // create RemoteServerController, connect to the server and login
        controller = new RemoteServerController(rls, true);

        controller.connect();

        controller.login();

        Log.WIDGETS.info("Connected to the server");

        ContextManager contextManager = controller.getContextManager();

        Context widgetCon = contextManager.get(widgetContext);

        // Without a defaultContext parameter the engine gets no default context; there is no
        // fallback to childInfo here.
        Context defautCon = defaultContext != null ? widgetCon.get(defaultContext) : null;

        // If the widget path does not resolve, the resulting exception ends up in runWidget's
        // fatal log.
        String templateString = widgetCon.getVariable("childInfo").rec().getString("template");

        Log.WIDGETS.info("Loaded widget template: " + templateString.length() + " bytes");

        final WidgetTemplate widgetTemplate = WidgetExport.importWidget(templateString);

        // obtain applet size and pass it down to widget engine
        Dimension size = new Dimension(getWidth(), getHeight());

        Log.WIDGETS.info("Applet size: " + size);

        // retrieve the content panel and manually set its size
        Container contentPanel = getContentPane();

        contentPanel.setPreferredSize(size);

        // create and start engine
        play(widgetCon, widgetTemplate, contextManager, defautCon);
    }

    private void play(final Context widgetContext, final WidgetTemplate widgetTemplate, final ContextManager contextManager, final Context defaultContext) {
        // Same pool settings as the desktop player: at most 50 threads, extra tasks queued, and
        // idle threads ended after 60 seconds.
        ThreadPoolExecutor es = new ThreadPoolExecutor(50, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        es.allowCoreThreadTimeOut(true);

        // build widget engine
        engine = new DefaultSwingWidgetEngine(widgetContext.toString(), null, contextManager, defaultContext, null, widgetTemplate, null, null, null, null, es, null,

                null) {
            @Override
            protected void onStartSuccess() {
                Log.WIDGETS.info("Widget applet started successfully");
            }

            @Override
            protected AbstractSwingViewer createGEViewer() {
                return new DefaultSwingViewer(this);
            }

            @Override
            protected Container getMainContainer() {
                return WidgetPlayerApplet.this.getContentPane();
            }
        };

        engine.start();
    }

}
