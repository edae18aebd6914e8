package com.renretec.web;

import com.renretec.linkserver.web.Desktop;
import com.renretec.web.resource.ResourceHandler;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.resource.ResourceMask;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Publishes the shared WebDesktop under "webDesktop" at startup and stops the desktop on shutdown. A
 * start after a stop in the same process gets back the default resource handlers the stop cleared.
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
    
    ResourceManager rm = WebDesktop.getWebDesktop().getResourceManager();
    if (rm.getResourceHandlers().isEmpty())
    {
      for (Map.Entry<ResourceMask, ResourceHandler> entry : ResourceManager.createDefaultResourceManager().getResourceHandlers().entrySet())
      {
        rm.addResourceHandler(entry.getKey(), entry.getValue());
      }
    }
  }

}
