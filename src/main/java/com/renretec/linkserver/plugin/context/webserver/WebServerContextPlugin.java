/*
 * Plugin that starts the shared embedded Tomcat on launch and stops it on shutdown. Starting runs
 * on a new thread in the web thread group while the calling thread waits for it to finish;
 * stopping stops Tomcat and then interrupts that thread group. Failures from either side reach the
 * plugin framework as PluginException.
 */
package com.renretec.linkserver.plugin.context.webserver;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.WebUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class WebServerContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  /**
   * Static, so all plugin instances and callers of getEmbeddedTomcat share one server.
   */
  private static EmbeddedTomcat embeddedTomcat = new EmbeddedTomcat();
  
  @Override
  public void launch() throws PluginException
  {
    try
    {
      startWebServer();
    }
    catch (AggreGateException ex)
    {
      throw new PluginException(ex.getMessage(), ex);
    }
  }

  @Override
  public void shutdown() throws PluginException
  {
    try
    {
      stopWebServer();
    }
    catch (AggreGateException ex)
    {
      throw new PluginException(ex.getMessage(), ex);
    }
  }
  
  public void startWebServer() throws AggreGateException
  {
    // The callable returns the exception instead of throwing it so the caller can rethrow it with
    // its original type.
    Callable<AggreGateException> webCaller = new Callable<AggreGateException>()
    {
      @Override
      public AggreGateException call() throws Exception
      {
        AggreGateException result = null;
        
        try
        {
          startWebServerImpl();
        }
        catch(AggreGateException ex)
        {
          result = ex;
        }
        catch (Throwable th)
        {
          // Other failures are ignored
        }
        
        return result;
      }
    };
    
    FutureTask<AggreGateException> task = new FutureTask<AggreGateException>(webCaller);
    
    // The caller blocks on get until startup on the web thread has finished.
    new Thread(WebUtils.WEB_THREAD_GROUP, task).start();
    
    try
    {
      AggreGateException result = task.get();
      
      if (result != null)
        throw result;
    }
    catch(InterruptedException | ExecutionException ex)
    {
      throw new AggreGateException(ex);
    }
  }

  public void startWebServerImpl() throws AggreGateException
  {
    final String webDir = Server.getRuntimeConfig().getHomeDirectory() + "admin/";

    try
    {
      // A failed mkdirs is only logged; the existence check below logs again, and start is still
      // attempted.
      new File(webDir).mkdirs();
    }
    catch (Exception ex)
    {
      Log.WEB.error("Can't create web server directory " + webDir + ": " + ex.getMessage(), ex);
    }
    
    try
    {
      if (!new File(webDir).exists())
      {
        Log.WEB.error("Web server directory '" + webDir + "' was not created");
      }
      
      embeddedTomcat.start(webDir);
    }
    catch (Exception ex)
    {
      // Startup errors are logged here rather than thrown.
      Log.WEB.error(Lsres.get().getString("webErrStartingWebServer") + ex.getMessage(), ex);
    }    
  }
  
  protected void stopWebServer() throws AggreGateException
  {
    try
    {
      if (embeddedTomcat != null)
        embeddedTomcat.stop();
      
      // Interrupts threads left in the web thread group after Tomcat has been stopped.
      WebUtils.WEB_THREAD_GROUP.interrupt();
    }
    catch (AggreGateException ex)
    {
      throw ex;
    }
    catch (Throwable th)
    {
      throw new AggreGateException(Lsres.get().getString("webErrStoppingWebServer") + th.getMessage(), th);
    }
  }
  
  public static EmbeddedTomcat getEmbeddedTomcat()
  {
    return embeddedTomcat;
  }
}
