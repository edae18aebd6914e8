package com.renretec.linkserver.plugin.context.mobile;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Standalone launcher serving VNCServlet at PATH on its own embedded Tomcat.
 */
public class VNCTomcat {

	public static final int PORT = 8181;

	public static final String WEB_SOCKET_SERVLET = "webSocketServlet";

	public static void main(String[] args) throws ServletException, LifecycleException {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		// The log4j 1.2 bridge lists no appenders; its console keeps its own layout then.
		Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
		if (appenders.hasMoreElements())
			((Appender) appenders.nextElement()).setLayout(new PatternLayout("%d{HH:mm:ss,SSS} %-5p %-25c %m     -     -     -     -     -     -     -     -     -     -     [%t] %C.%M (%F:%L)%n"));

		// The working directory is Tomcat's base dir and, like the server's home (target/home), holds
		// the widget player's pages as admin/mobile.war, which is the webapp root.
		String webAppDir = System.getProperty("user.dir");

		Tomcat tomcat = new Tomcat();
		tomcat.setPort(PORT);
		tomcat.setBaseDir(webAppDir);
		tomcat.getHost().setAppBase("web");
		tomcat.getHost().setAutoDeploy(true);
		tomcat.getHost().setDeployOnStartup(true);
		Context context = tomcat.addWebapp("/", new File(webAppDir, "admin/mobile.war").getAbsolutePath());

		Tomcat.addServlet(context, WEB_SOCKET_SERVLET, VNCServlet.class.getName());
		context.addServletMapping(VNCServlet.PATH, WEB_SOCKET_SERVLET);

		tomcat.start();
		// Blocks the main thread until the server is shut down.
		tomcat.getServer().await();
	}
}
