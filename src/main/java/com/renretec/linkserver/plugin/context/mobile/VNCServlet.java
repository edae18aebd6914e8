/*
 * Serves WebSocket connections at PATH and attaches each one to a frame server that renders a
 * widget for a browser session. doGet checks the request before passing it to the WebSocket base
 * class, which then calls createWebSocketInbound. That method chooses a desktop manager, then
 * reuses or builds an RFBServer stored in OPEN_WIDGET_SERVERS under the session id and target id.
 * It then wraps that server in an RFBWebSocket built on a thread of the session's thread group.
 * Building a server creates the widget root, builds the frame on the session's AppContext, creates
 * the engine, and starts the engine on the session's widget executor.
 */
package com.renretec.linkserver.plugin.context.mobile;

import com.renretec.aggregate.client.action.ClientReferredActionExecutor;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.AbstractClientController;
import com.renretec.aggregate.common.util.OSDetector;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.widget.runtime.WebWidgetEngine;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.gui.ProxyToolkit;
import com.renretec.linkserver.web.SessionContextManager;
import com.renretec.linkserver.web.WebDesktopManager;

import gnu.awt.virtual.VirtualToolkit;
import gnu.awt.virtual.WidgetClipboard;
import gnu.rfb.server.RFBServer;
import gnu.rfb.server.RFBWebSocket;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.websocket.StreamInbound;
import org.apache.catalina.websocket.WebSocketServlet;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.xml.sax.SAXException;

import sun.awt.AppContext;

import valvatix.VNCAggreGate;
import valvatix.VirtualKeyboardFocusManager;

public class VNCServlet extends WebSocketServlet implements MobileApplicationContext {

	/**
	 * Keyed by "sessionId:targetId", so a reconnect with the same key gets the same server back.
	 * The map is static and synchronized because request threads and the engine-stop callback add
	 * and remove entries concurrently.
	 */
	public static final Map<String, RFBServer> OPEN_WIDGET_SERVERS;

	public static final String PATH = "/ws";

	public static final String SESSION = "session";

	/**
	 * The only subprotocol this servlet accepts; selectSubProtocol returns null when the client
	 * does not offer it.
	 */
	private final String protocol = "binary";

	static {
		Map<String, RFBServer> rfbServers = new HashMap<String, RFBServer>();
		OPEN_WIDGET_SERVERS = Collections.synchronizedMap(rfbServers);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The cookie null check must come before getSession, because getSession passes
		// req.getCookies() to Arrays.asList, which throws on a null array.
		if (getWidget(req) == null) {
			sendError(resp, "Widget is not defined");
		} else if (getWdContext() == null) {
			sendError(resp, "Can't get '/wd' context (make sure that 'crossContext' is set for context)");
		} else if (req.getCookies() == null) {
			sendError(resp, "Cookies must be enabled in your browser");
		} else if (getSession(req) == null) {
			sendError(resp, "No Session found in cookies");
		} else {
			super.doGet(req, resp);
		}
	}

	@Override
	protected String selectSubProtocol(List<String> subProtocols) {
		return subProtocols.contains(protocol) ? protocol : null;
	}

	@Override
	protected StreamInbound createWebSocketInbound(String subProtocol, final HttpServletRequest request) {
		Log.MOBILE.debug("New client connection: " + request.getRequestURI());

		String sessionId = getSession(request);

		// The attribute named by the session id decides the manager. An AbstractClientController
		// means the widget player case, handled by WidgetPlayerManager. Anything else falls back
		// to the shared "webDesktop" manager of the "/wd" context.
		Object clientController = getServletContext().getAttribute(sessionId);

		final WebDesktopManager webDesktopManager = clientController instanceof AbstractClientController
				? new WidgetPlayerManager(clientController, SessionContext.from(request.getSession())) :
				(WebDesktopManager) getWdContext().getAttribute("webDesktop");

		String widget = getWidget(request);
		String targetId = getTargetId(request);
		// For example, session "abc" with targetId "t1" gives "abc:t1". A missing targetId
		// parameter gives "abc:null".
		final String key = sessionId + ":" + targetId;
		String defaultContext = getDefaultContext(request);

		RFBServer rfbServer = getRfbServer(webDesktopManager, sessionId, widget, defaultContext, key);

		ThreadGroup threadGroup = webDesktopManager.getThreadGroup(sessionId);
		Callable<RFBWebSocket> createRFBWebSocket = new Callable<RFBWebSocket>() {
			@Override
			public RFBWebSocket call() throws Exception {
				return new RFBWebSocket(rfbServer, key);
			}
		};
		FutureTask<RFBWebSocket> createRFBWebSocketTask = new FutureTask<RFBWebSocket>(createRFBWebSocket);
		// The socket is constructed on a new thread in the session's thread group, so threads it
		// starts inherit that group and the AppContext tied to it.
		new Thread(threadGroup, createRFBWebSocketTask).start();

		try {
			// Blocks the request thread until construction finishes. A failure is logged and the
			// method returns null.
			final RFBWebSocket rfbClient = createRFBWebSocketTask.get();
			return new VNCMessageInbound(protocol, rfbClient);
		} catch (InterruptedException | ExecutionException ex) {
			Log.MOBILE.error("createWebSocketInbound", ex);
		}
		return null;
	}

	/**
	 * Returns the cached server for the key if there is one. Otherwise it builds the widget root,
	 * frame and engine in that order. It returns null when any of these steps fails with a caught
	 * exception.
	 */
	private RFBServer getRfbServer(final WebDesktopManager webDesktopManager, final String sessionId, final String widget, final String defaultContext, final String key) {
		RFBServer rfbServer = OPEN_WIDGET_SERVERS.get(key);
		if (rfbServer != null) {
			return rfbServer;
		}
		final ReferredActionExecutor actionExecutor = webDesktopManager.createReferredActionExecutor(sessionId);

		CallerController callerController = webDesktopManager.getClientControllerBySessionId(sessionId).getCallerController();
		MobileConnector mobileConnector = createMobileConnector(callerController);

		final ThreadPoolExecutor threadExecutor = webDesktopManager.getWidgetActionExecutor(sessionId);

		ThreadGroup threadGroup = webDesktopManager.getThreadGroup(sessionId);
		// The AppContext is looked up by thread group and created on first use, so every
		// connection of one session shares it.
		AppContext appContext = getAppContextByTheadGroup(threadGroup);

		final WidgetRoot widgetRoot;
		try {
			// Parsing or lookup failures are logged and yield null. The IllegalStateException that
			// WidgetRoot throws for a missing widget context is not caught here.
			widgetRoot = new WidgetRoot(mobileConnector.getContextManager(), callerController, widget, defaultContext);
		} catch (ContextException | ParserConfigurationException | SAXException | IOException ex) {
			Log.MOBILE.error("getRfbServer: create WidgetRoot", ex);
			return null;
		}

		Callable<VNCAggreGate> createFrameCallable = new Callable<VNCAggreGate>() {
			@Override
			public VNCAggreGate call() throws Exception {
				return new VNCAggreGate(key, actionExecutor, threadExecutor);
			}
		};
		FutureTask<VNCAggreGate> createFrameTask = new FutureTask<VNCAggreGate>(createFrameCallable);
		// The frame is constructed as a task on the session AppContext's event queue, and get()
		// waits for it. A failure inside the constructor arrives as an ExecutionException.
		ProxyToolkit.invokeLaterOnAppContext(appContext, createFrameTask);
		VNCAggreGate frame;
		try {
			frame = createFrameTask.get();
		} catch (InterruptedException | ExecutionException ex) {
			Log.MOBILE.error("getRfbServer: create the widget's frame", ex);
			return null;
		}

		// The frame is registered before the engine exists so that afterEngineStopped, run on stop
		// or after a failed engine creation, can remove this key.
		OPEN_WIDGET_SERVERS.put(key, frame);
		final Runnable afterEngineStopped = new Runnable() {
			@Override
			public void run() {
				RFBServer server = OPEN_WIDGET_SERVERS.remove(key);
				// The container is closed only when the frame reports it was stopped by an action.
				// For WidgetPlayerManager, closeWidgetContainer does nothing.
				if ((server != null) && ((VNCAggreGate) server).isStoppedByAction()) {
					webDesktopManager.closeWidgetContainer(sessionId, widget);
				}
			}
		};
		try {
			// Blocks until WidgetRoot has built the engine on threadExecutor.
			final WebWidgetEngine webEngine = widgetRoot.createWebWidgetEngine(frame, mobileConnector, actionExecutor, afterEngineStopped, threadExecutor);
			frame.setEngine(webEngine);
			// start() runs asynchronously on the widget executor, so the frame is returned before
			// the engine has finished starting.
			threadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					Log.MOBILE.debug("web engine start " + Thread.currentThread().getThreadGroup());
					webEngine.start();
				}
			});
			return frame;
		} catch (InterruptedException | ExecutionException ex) {
			Log.MOBILE.error("getRfbServer: createWebWidgetEngine", ex);
			// Runs the cleanup on the executor so the key registered above is removed again.
			threadExecutor.execute(afterEngineStopped);
		}
		return null;
	}

	private static MobileConnector createMobileConnector(CallerController callerController) {
		// Any failure building the user settings is rethrown as IllegalStateException.
		// getRfbServer does not catch it, so it propagates to the caller.
		ServerContextManager contextManager = Server.getContextManager();
		UserSettings settings;
		try {
			settings = new UserSettings(contextManager, callerController);
		} catch (Exception e) {
			throw new IllegalStateException("Error filling user settings: " + e.getMessage(), e);
		}

		return new MobileConnector(settings, contextManager, callerController);
	}

	private ServletContext getWdContext() {
		// getContext may return null when cross-context access is not allowed; doGet reports this
		// case.
		return getServletContext().getContext("/wd");
	}

	private static String getWidget(HttpServletRequest req) {
		return req.getParameter("widget");
	}

	private static String getDefaultContext(HttpServletRequest req) {
		return req.getParameter("defaultContext");
	}

	private static String getTargetId(HttpServletRequest req) {
		return req.getParameter("targetId");
	}

	private static String getSession(HttpServletRequest req) {
		// CollectionUtils.find returns the first cookie named "session", or null if there is none.
		// The caller must ensure getCookies() is not null.
		Cookie cookie = (Cookie) CollectionUtils.find(Arrays.asList(req.getCookies()),
				new Predicate() {
					@Override
					public boolean evaluate(Object object) {
						return SESSION.equals(((Cookie) object).getName());
					}
				});
		return (cookie == null) ? null : cookie.getValue();
	}

	private void sendError(HttpServletResponse resp, String message) throws IOException {
		// Every validation failure in doGet is answered with HTTP 500 and is also logged.
		resp.sendError(500, message);
		Log.MOBILE.error(message);
	}

	/**
	 * Adapter for the widget player case. The executors and thread group come from the request's
	 * SessionContext, and the client controller comes from the servlet context. The session
	 * argument of every method is ignored. Container, data table and template operations are empty
	 * or return null.
	 */
	private static class WidgetPlayerManager implements WebDesktopManager {

		private final Object clientController;
		private final SessionContext sessionContext;

		public WidgetPlayerManager(Object clientController, SessionContext sessionContext) {
			this.clientController = clientController;
			this.sessionContext = sessionContext;
		}

		@Override
		public SessionContextManager getClientControllerBySessionId(String session) {
			final AbstractClientController controller = (AbstractClientController) clientController;
			// Delegates caller and context manager to the stored client controller and always
			// reports itself as a web widget player.
			return new SessionContextManager() {
				public boolean isWebWidgetPlayer() {
					return true;
				}

				public CallerController getCallerController() {
					return controller.getCallerController();
				}

				public ContextManager getContextManager() {
					return controller.getContextManager();
				}
			};
		}

		@Override
		public ReferredActionExecutor createReferredActionExecutor(String session) {
			// Returns a new executor on each call; no per-session executor is kept.
			return new ClientReferredActionExecutor();
		}

		/**
		 * Empty, so in this case stopping the engine only removes the entry from
		 * OPEN_WIDGET_SERVERS.
		 */
		@Override
		public void closeWidgetContainer(String session, String widgetId) {
		}

		public ThreadPoolExecutor getWebActionExecutor(String session) {
			return sessionContext.getWebActionExecutor();
		}

		@Override
		public ThreadPoolExecutor getWidgetActionExecutor(String session) {
			return sessionContext.getWidgetActionExecutor();
		}

		@Override
		public ThreadGroup getThreadGroup(String session) {
			return sessionContext.getThreadGroup();
		}

		/**
		 * Nor does it keep per-container widget data or default templates.
		 */
		public DataTable getWidgetInputDataTable(String session, String containerName) {
			return null;
		}

		public void removeWidgetInputDataTable(String session, String containerName) {
		}

		public DataTable getWidgetSettingsDataTable(String session, String containerName) {
			return null;
		}

		public void removeWidgetSettingsDataTable(String session, String containerName) {
		}

		public Object getDefaultWidgetTemplate(String session, String linkContext) {
			return null;
		}

		public void removeDefaultWidgetTemplate(String session, String linkContext) {
		}
	}

	/**
	 * Returns the app context associated with the specified thread group, creating one if none exists.<br/>
	 * 
	 * @param threadGroup the thread group that should be associated with the app context being created
	 * @return the app context associated with the specified thread group
	 * 
	 * @see ProxyToolkit#getAppContextByTheadGroup(java.lang.ThreadGroup)
	 */
	public AppContext getAppContextByTheadGroup(ThreadGroup threadGroup) {
		AppContext appContext = ProxyToolkit.getAppContextByTheadGroup(threadGroup);
		if (appContext != null) {
			Log.MOBILE.debug("getAppContextByTheadGroup return " + appContext);
			return appContext;
		}

		// Only on Unix is the global toolkit of ProxyToolkit switched to the virtual toolkit
		// before the context is created.
		if (OSDetector.isUnix()) {
			ProxyToolkit.setToolkit(VirtualToolkit.getInstance());
		}

		// Each new context gets the virtual toolkit, its own focus manager and a clipboard named
		// after the thread group.
		return ProxyToolkit.createAppContextForTheadGroup(threadGroup, VirtualToolkit.getInstance(), new VirtualKeyboardFocusManager(), new WidgetClipboard(threadGroup.getName()));
	}
}
