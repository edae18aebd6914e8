package com.renretec.web;

import com.renretec.linkserver.web.Desktop;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Publishes the shared WebDesktop under "webDesktop" at startup and stops the desktop on shutdown.
 */
public class ApplicationListener implements ServletContextListener
{

  @Override
  public void contextDestroyed(ServletContextEvent sce)
  {
    Desktop.stop();
  }

  @Override
  public void contextInitialized(ServletContextEvent sce)
  {
    ServletContext sc = sce.getServletContext();
    sc.setAttribute("webDesktop", WebDesktop.getWebDesktop());
  }

}
