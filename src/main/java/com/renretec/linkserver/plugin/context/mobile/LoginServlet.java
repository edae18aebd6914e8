/*
 * Handles the widget player login form: GET and POST both build a SessionContext from the request
 * parameters and call the root context's login function with the username and password. On success
 * the old HTTP session is replaced by a new one holding the SessionContext, a client controller is
 * published in the servlet context under the new session id, a session cookie is set and the
 * browser goes to player.jsp. Any failure sends it back to login.jsp.
 */
package com.renretec.linkserver.plugin.context.mobile;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.protocol.AbstractClientController;
import com.renretec.aggregate.common.util.ThreadGroupPoolFactory;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginServlet extends HttpServlet
{
	public static final String LOGIN_JSP = "login.jsp";
	public static final String LOGIN = "login";
	public static final String PLAYER_JSP = "player.jsp";
	public static final String SESSION = "session";
	
	
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
	IOException
	{
		doLogin(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
	IOException
	{
		doLogin(req, resp);
	}
	
	/**
	 * Login counts as successful only if callFunction returns without throwing; its return value
	 * is ignored.
	 */
	private void doLogin(final HttpServletRequest req, final HttpServletResponse resp) throws IOException
	{
		String password = req.getParameter(SessionContext.PASSWORD);

		SessionContext sessionContext = fillSessionContext(req);
		
		try
		{
			Context rootContext = Server.getContextManager().getRoot();
			CallerController callerController = sessionContext.getCallerController();
			
			rootContext.callFunction(LOGIN, callerController, sessionContext.getUsername(), password);
		
			// The old session is invalidated before a new one is created, so the id used below for
			// the servlet-context attribute and the cookie always belongs to a fresh session.
			HttpSession oldSession = req.getSession(false);
			if (oldSession != null)
			{
				oldSession.invalidate();
			}
			req.getSession(true).setAttribute(SessionContext.SESSION_CONTEXT, sessionContext);
			
			putClientControllerToServletContext(req, callerController);

			// The cookie named session carries the new session id. HttpOnly is off, so page
			// scripts can read it, and path / sends it to every path on the host.
			Cookie cookie = new Cookie(SESSION, req.getSession().getId());
			cookie.setHttpOnly(false);
			cookie.setPath("/");
			resp.addCookie(cookie);
		} catch (ContextException ex)
		{
			// A ContextException is treated as a rejected login and is not logged, while other
			// failures are logged as warnings. Both branches return before the player redirect.
			resp.sendRedirect(LOGIN_JSP);
			return;
		} catch (Exception ex)
		{
			Log.MOBILE.warn(ex.getMessage(), ex);
			resp.sendRedirect(LOGIN_JSP);
			return;
		}
		
		resp.sendRedirect(PLAYER_JSP);
	}
	
	private void putClientControllerToServletContext(final HttpServletRequest req, final CallerController callerController)
	{
		AbstractClientController clientController = new AbstractClientController()
		{
			@Override
			public CallerController getCallerController()
			{
				return callerController;
			}
			
		};

		// The key is the session id, so MobileHttpSessionListener can remove this entry when that
		// session is destroyed.
		getServletContext().setAttribute(req.getSession().getId(), clientController);
	}
	
	private SessionContext fillSessionContext(HttpServletRequest req)
	{
		SessionContext sc = new SessionContext();
		
		sc.setUsername(req.getParameter(SessionContext.USERNAME));
		sc.setWidget(req.getParameter(SessionContext.WIDGET));		
		sc.setContext(req.getParameter(SessionContext.CONTEXT));

		AbstractCallerController callerController = new DefaultCallerController(new ServerCallerData());
		callerController.setType(Lres.get().getString("webWidgetPlayer")); //$NON-NLS-1$
		sc.setCallerController(callerController);
		
		// req.getSession() creates a session if none exists yet, and its id names the thread group
		// that both executors below create their threads in.
		ThreadGroup threadGroup = new ThreadGroup("WidgetPlayer-" + req.getSession().getId()); //$NON-NLS-1$
		sc.setThreadGroup(threadGroup);
		
		ThreadPoolExecutor webActionExecutor = new ThreadPoolExecutor(0, 200,
				60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadGroupPoolFactory(threadGroup, "ActionExecutor")); //$NON-NLS-1$
		// The queue is unbounded, so no threads beyond the core size are ever started, and the
		// configured core size caps concurrency. Idle core threads also exit after 60 seconds.
		webActionExecutor.allowCoreThreadTimeOut(true);
		webActionExecutor.setCorePoolSize(Server.getConfig().getExtCoreSyncThreads());
		webActionExecutor.setMaximumPoolSize(Server.getConfig().getExtMaxSyncThreads());
		sc.setWebActionExecutor(webActionExecutor);
		
		// At most 50 threads run at once, because the unbounded queue stops the pool from growing
		// past its core size. Since core threads may time out, the pool shrinks to zero after 60
		// idle seconds.
		ThreadPoolExecutor widgetActionExecutor = new ThreadPoolExecutor(50, 100,
				60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadGroupPoolFactory(threadGroup, "WidgetExecutor")); //$NON-NLS-1$
		widgetActionExecutor.allowCoreThreadTimeOut(true);
		sc.setWidgetActionExecutor(widgetActionExecutor);
		
		return sc;
	}

}
