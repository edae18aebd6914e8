/*
 * Cleans up after LoginServlet when an HTTP session ends; session creation needs no work.
 */
package com.renretec.linkserver.plugin.context.mobile;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class MobileHttpSessionListener implements HttpSessionListener
{

	@Override
	public void sessionCreated(HttpSessionEvent se)
	{
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se)
	{
		HttpSession session = se.getSession();
		
		ServletContext servletContext = session.getServletContext();
		
		// Removes the client controller that LoginServlet stored under this session id, so the
		// servlet context does not keep it after the session is gone.
		servletContext.removeAttribute(se.getSession().getId());
	}

}
