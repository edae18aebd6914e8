/*
 * Builds, starts and stops an embedded Tomcat server with one engine, one localhost host, an HTTPS
 * connector on port 8001 and an HTTP connector on port 80, and installs the web-desktop WAR under
 * the /wd context path. start must run first: it stores the home directory and creates the
 * embedded server, engine and host that registerWAR, stop and the getters rely on. The fields hold
 * the live server objects between calls, and restart reuses the stored home directory.
 */
package com.renretec.web.integration;

import com.renretec.web.DefaultExceptionHandler;
import com.renretec.web.SessionContext;
import com.renretec.web.SessionEvent;
import com.renretec.web.SessionListener;
import com.renretec.web.WebDesktop;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;
import org.apache.log4j.Logger;

/**
 * Class to control Tomcat (embedded) server instance.
 * All processes are logging in "ag.test" category.
 * 
 */

public class Tomcat
{
   /**
    * Host name given to createHost; the same host is then made the engine's default.
    */
   public static final String WEB_APP_DEFAULT_HOST = "localhost";
   /**
    * App base directory passed to createHost for the default host.
    */
   public static final String WEBAPPS_SUBDIR = "webapps";
   public static final int SSL_PORT = 8001; 
   public static final int NON_SSL_PORT = 80; 
   /**
    * Keystore file name, passed as a relative path to the HTTPS connector's keystore property.
    */
   public static final String KEYSTORE_FILENAME = ".keystore";
   public static final String KEYSTORE_PASSWORD = "<keystore-password>";
   public static final String SSL_PROTOCOL = "TLS";
   public static final String URL_SHEME = "https";
   /**
    * WAR file name, resolved against the home directory when start registers it.
    */
   public static final String MAIN_WEBAPP_FILENAME = "web-desktop.war";
   public static final String WEB_DESKTOP_PATH = "/wd";
   /**
    * Work directory for registered contexts, resolved against the home directory.
    */
   public static final String WORK_DIR = "work";  
   public static String LOGGING_CONFIG_FILENAME = "logging.xml";
   public static int LOGGING_CONFIG_CHECK_INTERVAL = 10000;
   
   /**
    * Created by start and set to null by stop; registerWAR dereferences it, so calling registerWAR
    * before start throws NullPointerException.
    */
   private Embedded embedded;
   /**
    * Home directory given to start, kept for the paths built in registerWAR and for restart.
    */
   private String home;
   private Host host;
   private Engine engine;
   /**
    * Holds the most recently created connector; after start this is the port-80 HTTP connector,
    * and stop removes the connector held here.
    */
   private Connector connector;
   /**
    * Context of the main web application, set by startWebApp and read by stopWebApp and main.
    */
   private Context webContext;

   /**
    * Starts the web application server.
    * @param home path to the home directory.
    * @throws LifecycleException
    * @throws MalformedURLException
    */
   public void start(String home) throws LifecycleException, MalformedURLException
   {
     // Installs a process-wide handler for uncaught exceptions in every thread, replacing any
     // handler set before.
     Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
     this.home = home;
     Logger.getLogger("ag.test").info("Starting web server in " + home);
     embedded = new Embedded();
     Logger.getLogger("ag.test").debug("Setting catalina.home to " + home);
     embedded.setCatalinaHome(home);
     Logger.getLogger("ag.test").debug("Creating web server engine");      
     engine = embedded.createEngine();
     engine.setName("engine");
     embedded.addEngine(engine);
     Logger.getLogger("ag.test").debug("Setting default host for webserver engine to " + WEB_APP_DEFAULT_HOST + ", location: " + WEBAPPS_SUBDIR);
     // The host serves applications from the webapps app base and becomes the engine's default, so
     // requests naming a host the engine does not know go to it.
     host = embedded.createHost(WEB_APP_DEFAULT_HOST, WEBAPPS_SUBDIR);
     engine.addChild(host);
     engine.setDefaultHost(host.getName());

     Logger.getLogger("ag.test").debug("Creating HTTPS connector for the web server, listening port " + SSL_PORT);      
     // A null address binds to all interfaces; the true flag makes this connector secure, and the
     // https scheme plus the keystore, key password and TLS protocol properties configure it.
     connector = embedded.createConnector((String) null, SSL_PORT, true);
     String keyfile = KEYSTORE_FILENAME;
     Logger.getLogger("ag.test").debug("Setting webserver keystore file to " + keyfile);
     connector.setScheme(URL_SHEME);
     connector.setProperty("keystore", keyfile);      
     connector.setProperty("keypass", KEYSTORE_PASSWORD);
     connector.setProperty("sslProtocol", SSL_PROTOCOL);
     embedded.addConnector( connector );
     
     Logger.getLogger("ag.test").debug("Creating HTTP connector for the web server, listening port " + NON_SSL_PORT);      
     // Plain HTTP connector on port 80; creating it overwrites the field's reference to the HTTPS
     // connector.
     connector = embedded.createConnector((String) null, NON_SSL_PORT, false);
     embedded.addConnector( connector);
 
     Logger.getLogger("ag.test").debug("Launching tomcat server");
     // The WAR context is added to the host before embedded.start, so it starts together with the
     // server.
     startWebApp();
     embedded.start( );
   }
   
   /**
    * Installs (adds)web application to the application server.
    * @throws MalformedURLException
    * @throws LifecycleException
    */
   private void startWebApp( ) throws MalformedURLException, LifecycleException
   {
       webContext = registerWAR(WEB_DESKTOP_PATH, MAIN_WEBAPP_FILENAME);
   }
   
   /**
    * Stops (removes) web application from the application server.
    * @throws IOException
    */
   private void stopWebApp() throws IOException
   {
      // Skips removal when no context was registered, as when start never ran.
      if (webContext != null)
         host.removeChild(webContext);
   }
   
   /**
    * Stops the Tomcat server.
    * @throws LifecycleException
    * @throws IOException
    */
   public void stop() throws LifecycleException, IOException
   {
    Logger.getLogger("ag.test").info("Stopping web server");
    // Tears down in reverse order of start: web application, connector, host, engine, then the
    // server itself; the null checks let stop run before start, where it only logs.
    stopWebApp();
    if (embedded != null)
        embedded.removeConnector( connector );
    if (engine != null)
       engine.removeChild(host);
    if (embedded != null)
    {
       if (engine != null)
         embedded.removeEngine(engine);
       embedded.stop();
       // Clearing the reference lets start or restart build a fresh server.
       embedded = null;
    }
 }

   /**
    * Adds (registers) new web application 
    * @param contextPath context path of the web application.
    * @param warFile path to the WAR archive, relative to the home directory.
    * @return instance of Context representing this web application.
    * @throws LifecycleException
    */
   public Context registerWAR(String contextPath, String warFile) throws LifecycleException
   {
     Logger.getLogger("ag.test").info("Adding web application: " + warFile);
     // The document base is the WAR's absolute path under home; this needs embedded from start,
     // and the host must exist for the addChild below.
     StandardContext context = (StandardContext)embedded.createContext(contextPath, new File(home, warFile).getAbsolutePath());
     // Context settings: no automatic reloading, serve the WAR without unpacking it, keep working
     // files under home/work, and allow symbolic links in served resources.
     context.setReloadable(false);
     context.setUnpackWAR(false);
     context.setWorkDir((new File(home, WORK_DIR)).getAbsolutePath());
     context.setAllowLinking(true);
     // Adding the context to the host deploys it; once the server is running, adding it starts it
     // right away.
     host.addChild(context);
    return context;
   }
   
   /**
    * Stops the web server and starts it again.
    * @throws IOException
    * @throws LifecycleException
    */   
   public void restart() throws IOException, LifecycleException
   {
      stop();
      embedded = new Embedded();
      // Reuses the home directory stored by the first start.
      start(home);
      Logger.getLogger("ag.test").info("Web server restarted");
   }

   public String getHome()
   {
      return home;
   }

   public Host getHost()
   {
      return host;
   }

   public Context getWebContext()
   {
      return webContext;
   }

   /**
    * Test method.
    * @param args
    * @throws Exception
    */
   public static void main(String[] args) throws Exception
   {
      Tomcat tomcat = new Tomcat();
      // Uses a Tomcat directory under the current working directory as home.
      tomcat.start(new File("Tomcat").getAbsolutePath());
      // Reads the WebDesktop the web application stores as servlet context attribute webDesktop;
      // if that attribute is absent the cast gives null and the next line throws
      // NullPointerException.
      WebDesktop wd = (WebDesktop)tomcat.getWebContext().getServletContext().getAttribute("webDesktop");
      wd.addSessionListener(new SessionListener() {

         public void sessionCreated(SessionEvent event)
         {
         }

         // Accepts every authentication request by marking the requesting session as
         // authenticated.
         public void authenticationRequested(SessionEvent event)
         {
            SessionContext sc = event.getSource();
            sc.setAuthenticated(true);
         }
         
         // Logging out clears the session's authenticated flag.
         public void userLogout(SessionEvent event)
         {
            SessionContext sc = event.getSource();
            sc.setAuthenticated(false);
         }
      });
      // Keeps the main thread alive for 1,000,000 ms, about 16.7 minutes, while the server threads
      // handle requests.
      Thread.sleep(1000000);
   }
}
