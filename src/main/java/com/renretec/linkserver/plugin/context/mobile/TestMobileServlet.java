/*
 * Serves a WebSocket endpoint that streams a widget over RFB. Each new connection logs in to a
 * fixed local server and builds a VNCAggreGate RFB server for the widget named in the request. It
 * wraps that server in an RFBWebSocket and returns a VNCMessageInbound that relays frames between
 * the socket and the client. TestTomcat mounts it at PATH.
 */
package com.renretec.linkserver.plugin.context.mobile;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;

import gnu.rfb.server.RFBServer;
import gnu.rfb.server.RFBWebSocket;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.websocket.StreamInbound;
import org.apache.catalina.websocket.WebSocketServlet;

import valvatix.VNCAggreGate;

/**
 * WebSocketServlet for Mobile context plugin
 */
public class TestMobileServlet extends WebSocketServlet
{
	
	
	public static final String PATH = "/ws";
	
	private final String protocol = "binary";
	
	
	class DummyReferredActionExecutor implements ReferredActionExecutor
	{
		
		@Override
		public boolean executeReferredAction(Reference ref, RemoteConnector connector, DataTable parameters)
		{
			
			// Referred actions are never executed; every call reports false.
			return false;
		}
	}
	
	
	
	@Override
	protected String selectSubProtocol(List<String> subProtocols)
	{
		// Returns null when the client did not offer binary, so no subprotocol is chosen.
		return subProtocols.contains(protocol) ? protocol : null;
	}
	
	@Override
	protected StreamInbound createWebSocketInbound(final String subProtocol,
			final HttpServletRequest request)
	{
		Log.MOBILE.debug("New client connection: " + request.getRequestURI());
		
		// Every connection opens its own server connection, using a fixed address and fixed
		// credentials.
		RemoteServer remoteServer = new RemoteServer("localhost", 6460, "admin", "admin");
		RemoteServerController serverController = new RemoteServerController(remoteServer, true);

		try
		{
			serverController.connect();
			serverController.login();
		} catch (Exception e)
		{
			// A connect or login failure is only printed, and setup continues.
			e.printStackTrace();
		}
		
		String widget = request.getParameter("widget");
		
		if(widget == null)
			throw new IllegalStateException("Widget is not defined", new Exception());
		
		// Each connection also gets its own pool of exactly 50 threads with an unbounded queue.
		RFBServer rfbServer = new VNCAggreGate("VNC Server - ", serverController.getContextManager().getController(), new DummyReferredActionExecutor(), widget, null, new ThreadPoolExecutor(50, 50, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()), null);
		RFBWebSocket rfbClient = new RFBWebSocket(rfbServer, "testKey");
		
        // The mode is fixed to binary whatever subprotocol was selected, so outgoing data goes out
        // as binary frames.
        return new VNCMessageInbound("binary", rfbClient);
	}
}
