/*
 * Runs an imported widget inside a browser applet, reading the connection settings from applet
 * parameters instead of a command line. The constructor starts logging and resources. init sets
 * the look and feel, then connects, logs in, decodes the template from the widget context's
 * childInfo record and starts a Swing widget engine that draws into the applet's content pane.
 * start asks the engine to reset its main component, and destroy stops the engine before
 * disconnecting; these lifecycle calls share the controller and engine fields.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.resource.Resource;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class WidgetPlayerApplet extends JApplet
{
  /**
   * Assigned in run before connecting, so destroy disconnects it even when connect or login later
   * failed.
   */
  private RemoteServerController controller;
  /**
   * Stays null if runWidget failed, and both start and destroy check for that.
   */
  private DefaultSwingWidgetEngine engine;

  public WidgetPlayerApplet() throws HeadlessException
  {
    super();
    
    // The logging configuration is read from a logging.xml resource found next to this class.
    Log.start(getClass().getResource("logging.xml"));
    ResourceManager.initialize(Resource.class);
    
    Logger.getLogger("ag.widgets").info("WidgetPlayerApplet constructor called");
  }
  
  @Override
  public void init()
  {
    Logger.getLogger("ag.widgets").info("Setting Look and Feel");
    setLAF();    
       
    Logger.getLogger("ag.widgets").info("runWidget method called");    
    runWidget(); 
  }
  
  @Override
  public void destroy()
  {     
    // The engine is stopped first, and the connection it used is closed afterwards.
    if (engine != null)
    {
      engine.stop();
    }
    
    Logger.getLogger("ag.widgets").info("Engine stopped");    

    if(controller != null)
    {
      // Disconnect failures are only logged, so destroy always runs to its end.
      try
      {
        controller.disconnect();
      }
      catch(Exception ex)
      {
        Logger.getLogger("ag.widgets").error("Server disconnection error", ex);
      }
    }
    
    Logger.getLogger("ag.widgets").info("Server controller disconnected");    
  }
  
  @Override
  public void start()
  {
    super.start();
    
    if (engine != null)
    {
      // Runs after init on the first start and again on later restarts. When runWidget failed,
      // engine is null and only a warning is logged.
      engine.resetMainComponent();
    }
    else
    {
      Logger.getLogger("ag.widgets").warn("Engine was NULL in start() call");    
    }
    
    
  }
  
  private void setLAF()
  {
    try
    {
      // A failure here is only logged, and the widget still runs with the current look and feel.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
      
    }
    catch (Exception exc)
    {
      Logger.getLogger("ag.widgets").error("Error setting look and feel", exc);
    }
    
  }
  
  private void runWidget()
  {
    try
    {
      // A missing or non-numeric port parameter makes parseInt throw before any connection is
      // attempted.
      int port = Integer.parseInt(getParameter("port"));
      String login = getParameter("login");
      String pass = getParameter("password");
      String server = getParameter("server");
      String widget = getParameter("widget");
      String defaultContext = getParameter("defaultContext");
      
      run(server, port, login, pass, widget, defaultContext);
    }
    catch(Exception e)
    {
      // Any startup failure is logged as fatal and init returns normally, which leaves engine
      // null.
      Logger.getLogger("ag.widgets").fatal("Error running widget", e);
    }
    
  }
  

  @Override
  public void stop()
  {
    Logger.getLogger("ag.widgets").info("Applet destroy method called");        
    super.stop();
  }  
  
  private void run(String serverAddress, int serverPort, String username, String password, String widgetContext, String defaultContext) throws Exception
  {
    Logger.getLogger("ag.widgets").info("Starting widget applet: server = " + serverAddress + ", port = " + serverPort + ", username = " + username + ", widget=" + widgetContext + ", default context = " + defaultContext);
    
    RemoteServer rls = new RemoteServer(serverAddress, serverPort, username, password);
    controller = new RemoteServerController(rls, true);
    
    controller.connect();
    controller.login();

    Logger.getLogger("ag.widgets").info("Connected to the server" );            
    
    final ContextManager contextManager = controller.getContextManager();
    final Context widgetCon = contextManager.get(widgetContext);
    
    // Without a defaultContext parameter the engine gets no default context. Unlike the desktop
    // player, there is no fallback to the path stored in childInfo.
    final Context defautCon = defaultContext != null ? widgetCon.get(defaultContext) : null;
    final String templateString = widgetCon.getVariable("childInfo").rec().getString("template");
    
    // The logged size is the length of the template string.
    Logger.getLogger("ag.widgets").info("Loaded widget template: " + templateString.length() + " bytes");            

    final WidgetTemplate widgetTemplate = WidgetExport.importWidget(templateString);
    
    // The applet's current size becomes the preferred size of the content pane that the engine
    // draws into.
    Dimension size = new Dimension(getWidth(), getHeight());
    
    Logger.getLogger("ag.widgets").info("Applet size: " + size);            
    
    getContentPane().setPreferredSize(size);
    
    play(widgetTemplate, contextManager, defautCon);
  }
  
  private void play(final WidgetTemplate widgetTemplate, ContextManager contextManager, Context defaultContext)
  {
    // Same worker pool as the desktop player: 50 core threads, an unbounded queue, and idle
    // threads ending after 60 seconds.
    ThreadPoolExecutor es = new ThreadPoolExecutor(50, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    
    es.allowCoreThreadTimeOut(true);

    // No device controller is passed here, whereas the desktop player passes its server
    // controller.
    this.engine = new DefaultSwingWidgetEngine(null, contextManager, defaultContext, widgetTemplate, null,
         null, es, null, null)
    {

      @Override
      protected void onStartSuccess()
      {
        // Success is only logged here; the size comes from the applet's own size, which run
        // already set.
        Logger.getLogger("ag.widgets").info("Widget applet started successfully");     
      }

      @Override
      protected Container getMainContainer()
      {
        return getContentPane();
      }

      @Override
      protected AbstractSwingViewer createGEViewer()
      {
        return new DefaultSwingViewer(this);
      }
    };
    
    engine.start();
  }  
}
