/*
 * Holds the per-login state of a widget player session. This covers the requested username, widget
 * and context, the caller controller used for the login call, and a thread group with two
 * executors whose threads belong to it. LoginServlet fills it and stores it in the HTTP session
 * under SESSION_CONTEXT, and from reads it back.
 */
package com.renretec.linkserver.plugin.context.mobile;

import com.renretec.aggregate.common.context.CallerController;

import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpSession;

public class SessionContext
{
	
	/**
	 * These are the request parameter names that LoginServlet reads into the fields below.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String WIDGET = "widget";
	public static final String CONTEXT = "context";
	
	/**
	 * Session attribute key shared by LoginServlet and from.
	 */
	public static final String SESSION_CONTEXT = "sessionContext";
	
	private String username;
	private String widget;
	private String context;
	
	private CallerController callerController;
	private ThreadGroup threadGroup;
	private ThreadPoolExecutor widgetActionExecutor;
	private ThreadPoolExecutor webActionExecutor;
	
	
	/**
	 * Returns null if the session has no such attribute. Fails with a ClassCastException if
	 * something else is stored under that key.
	 */
	public static SessionContext from(HttpSession session)
	{
		return (SessionContext)session.getAttribute(SESSION_CONTEXT);
	}
	
	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getWidget()
	{
		return widget;
	}

	public void setWidget(String widget)
	{
		this.widget = widget;
	}

	public String getContext()
	{
		return context;
	}

	public void setContext(String context)
	{
		this.context = context;
	}
	

	public void setCallerController(CallerController callerController)
	{
		this.callerController = callerController;
	}
	
	
	
	public CallerController getCallerController()
	{
		return callerController;
	}

	public final ThreadGroup getThreadGroup()
	{
		return threadGroup;
	}

	public final void setThreadGroup(ThreadGroup threadGroup)
	{
		this.threadGroup = threadGroup;
	}

	public final ThreadPoolExecutor getWidgetActionExecutor()
	{
		return widgetActionExecutor;
	}

	public final void setWidgetActionExecutor(ThreadPoolExecutor widgetActionExecutor)
	{
		this.widgetActionExecutor = widgetActionExecutor;
	}

	public final ThreadPoolExecutor getWebActionExecutor()
	{
		return webActionExecutor;
	}

	public final void setWebActionExecutor(ThreadPoolExecutor webActionExecutor)
	{
		this.webActionExecutor = webActionExecutor;
	}
	
}
