/*
 * Starts a standalone embedded Tomcat on port 8181 for trying TestMobileServlet. It sets up
 * console logging and adds a root web application. It registers the WebSocket servlet at /ws while
 * that context configures, then blocks until the server shuts down.
 */
package com.renretec.linkserver.plugin.context.mobile;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class TestTomcat
{
	
	public static final int PORT = 8181;
	public static final String WEB_SOCKET_SERVLET = "webSocketServlet";

	
	public static void main(String[] args) throws ServletException, LifecycleException
	{
		//setup console logging
		BasicConfigurator.configure();
		// Only INFO and above reach the console appender set up just above.
		Logger.getRootLogger().setLevel(Level.INFO);
		
		//setup log output format
		((Appender)Logger.getRootLogger().getAllAppenders().nextElement()).setLayout(new PatternLayout("%d{HH:mm:ss,SSS} %-5p %-25c %m     -     -     -     -     -     -     -     -     -     -     [%t] %C.%M (%F:%L)%n"));
		
		// The JVM working directory becomes Tomcat's base directory.
		String webAppDir = System.getProperty("user.dir");

		// prepare tomcat
		final Tomcat tomcat = new Tomcat();
		tomcat.setPort(PORT);
		tomcat.setBaseDir(webAppDir);
		// Applications under web in that base directory are deployed at startup and also while the
		// server runs.
		tomcat.getHost().setAppBase("web");
		tomcat.getHost().setAutoDeploy(true);
		tomcat.getHost().setDeployOnStartup(true);

		StandardContext context = (StandardContext)tomcat.addWebapp("/", ".");
		
		// register servlet when the context configuration starts
		context.addLifecycleListener(new LifecycleListener()
			{
				@Override
				public void lifecycleEvent(LifecycleEvent event)
				{
					// The servlet and its /ws mapping are added only when the context fires
					// configure_start, which happens while it is being configured during start.
					if("configure_start".equals(event.getType()))
					{
						Tomcat.addServlet(context, WEB_SOCKET_SERVLET, TestMobileServlet.class.getName());
						context.addServletMapping(TestMobileServlet.PATH, WEB_SOCKET_SERVLET);
					}
				}});

		tomcat.start();
		
        // Blocks the main thread until the server receives its shutdown command.
        tomcat.getServer().await();
	}
	
}
