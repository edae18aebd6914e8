/*
 * Embeds a Tomcat server: start reads the server configuration, builds an HTTPS connector and an
 * optional plain HTTP connector, then registers the web service, web desktop and fixed folders as
 * web applications before launching Tomcat. WebApplication objects queued through
 * addAdditionalWebApplication are initialised before the built-in contexts are added and deployed
 * after them, and stop stops and drops them. start, stop, registerWebApplication and
 * unregisterWebApplication return early when the configured web-server switch is off.
 * registerWebApplication, unregisterWebApplication and getHost use the tomcat field that start
 * creates, so start must have run first.
 */
package com.renretec.linkserver.plugin.context.webserver;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.WebApplication;
import com.renretec.linkserver.web.WebUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;

public class EmbeddedTomcat 
{
  private Tomcat tomcat;
  private String home;
  private Connector sslConnector;
  private Connector normalConnector;
  private Context axisContext;
  private Context webDesktopContext;
  /**
   * Applications supplied from outside; stop empties this list, and restart puts the same entries
   * back before starting again.
   */
  private final List<WebApplication> additionalApplications = new LinkedList<WebApplication>();
  
  public void start(String home) throws AggreGateException
  {
    try
    {
      if (!Server.getConfig().isWebServerEnabled())
        return;

      this.home = home;

      Log.WEB.info("Starting web server in " + home);

      Log.WEB.debug("Setting catalina.home to " + home);
      
      Server.setStartupStatus(Lsres.get().getString("srvStStartingWebServer"));

      tomcat = new Tomcat();

      // Sets the process-wide catalina.home property to the same folder that becomes the host's
      // application base.
      System.setProperty("catalina.home", home);

      Log.WEB.debug("Creating web server engine");

      Log.WEB.debug("Setting default host for webserver engine to localhost, location: " + home);

      tomcat.setHostname("localhost");

      tomcat.getHost().setAppBase(home);

      tomcat.getHost().setCreateDirs(true);

      final String serverIp = Server.getConfig().getServerIp();

      final String serverHost = Server.getConfig().getServerHostName();

      if (serverHost.length() > 0)
        tomcat.getHost().addAlias(serverHost);

      // Aliases are comma separated and each token is trimmed, so "a, b" adds the aliases "a" and
      // "b".
      StringTokenizer st = new StringTokenizer(Server.getConfig().getWebAppsAliases(), ",");
      
      while(st.hasMoreElements())
      {
        final String alias = st.nextToken().trim();

        Log.WEB.info("Adding web applications alias: " + alias);

        tomcat.getHost().addAlias(alias);
      }

      Log.WEB.debug("Creating HTTPS connector for the web server, listening port " + Server.getConfig().getWebAppsSslPort());
      
      // Binding address for HTTPS: the IP if set, else the host name, else null. With an empty IP
      // and host "srv", HTTPS binds to the resolved address of "srv".
      final String address = serverIp.length() > 0 ?  serverIp : (serverHost.length() > 0 ? serverHost : null);
      
      createSslConnector(address);
      
      tomcat.getService().addConnector(sslConnector);
      // Makes the HTTPS connector the default connector of this Tomcat instance.
      tomcat.setConnector(sslConnector);
      
      if (Server.getConfig().isWebNonSecureAccessEnabled())
      {
        createHttpConnector(serverIp, address);
        tomcat.getService().addConnector(normalConnector);
      }
      
      // Additional applications are initialised before any context is added and deployed only
      // after the built-in contexts below.
      for (WebApplication app : additionalApplications)
        app.init();

      if (Server.getConfig().isWebServiceEnabled())
        startWebService();
      
      if (Server.getConfig().isWebDesktopEnabled())
        startWebDesktop();
      
      // These four folders share the substituted descriptor; a folder that does not exist is
      // skipped with a warning instead of failing startup.
      registerWebApplication("/jar", Server.getRuntimeConfig().getHomeDirectory() + "jar/", true);
      
      registerWebApplication("/client", home + "client/", true);
      
      registerWebApplication("/client-webstart", home + "client-webstart/", true);
      
      registerWebApplication("/", home + "root/", true);
      
      for (WebApplication app : additionalApplications)
        app.deploy();

      Log.WEB.debug("Launching tomcat server");

      tomcat.start();
    }
    catch (Exception ex)
    {
      // Any failure, including connector creation and Tomcat start, reaches the caller as an
      // AggreGateException.
      throw new AggreGateException(ex);
    }
  }
  
  private void createHttpConnector(String serverIp, String address) throws AggreGateException
  {
    Log.WEB.debug("Creating HTTP connector for the web server, listening port " + Server.getConfig().getWebAppsNonSslPort());

    try
    {
      normalConnector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
      
      // HTTP binds to a specific address only when an IP is configured; in that case address
      // equals serverIp. A host name alone leaves HTTP on all interfaces.
      if (serverIp.length() > 0)        
        normalConnector.setProperty("address", InetAddress.getByName(address).getHostAddress());
      
      normalConnector.setPort(Server.getConfig().getWebAppsNonSslPort());
      
      enableCompression(normalConnector);
    }
    catch (UnknownHostException ex)
    {
      // The message carries the unresolved address so the failing setting can be identified.
      throw new AggreGateException(Cres.get().getString("unknownHost") + address, ex);
    }
  }
  
  private void createSslConnector(String address) throws AggreGateException
  {
    try
    {
      sslConnector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
      sslConnector.setSecure(false);
      sslConnector.setScheme("https");
      sslConnector.setProperty("SSLEnabled", "true");
      sslConnector.setProperty("sslProtocol", "TLS");
      
      if (address != null)
        sslConnector.setProperty("address", InetAddress.getByName(address).getHostAddress()); 
      
      sslConnector.setPort(Server.getConfig().getWebAppsSslPort());
      enableCompression(sslConnector);
    }
    catch (UnknownHostException ex)
    {
      throw new AggreGateException(Cres.get().getString("unknownHost") + address, ex);
    }

    String fileName = Server.getConfig().getWebAppsKeyStoreFile();
    
    // A null or empty setting falls back to ".keystore" in the runtime home directory.
    if (fileName == null || fileName.equalsIgnoreCase(""))
    {
      fileName = Server.getRuntimeConfig().getHomeDirectory() + ".keystore";
      Log.WEB.debug("Key store file name is empty, using default");
    }
    
    sslConnector.setProperty("keystoreFile", fileName);
    
    Log.WEB.debug("Setting webserver keystore file to " + fileName);
    
    String keyStorePassword = Server.getConfig().getWebAppsKeyStorePassword();
    
    if (keyStorePassword == null || keyStorePassword.equalsIgnoreCase(""))
    {
      keyStorePassword = "KEYSTORE_PASSWORD";
      Log.WEB.debug("Key store password is empty, using default");
    }

    sslConnector.setProperty("keystorePass", keyStorePassword);
    
    String keyPass = Server.getConfig().getWebAppsKeyPassword();
    
    // A missing key password falls back to the keystore password, whether configured or defaulted.
    if (keyPass == null || keyPass.equalsIgnoreCase(""))
    {
      keyPass = keyStorePassword;
      Log.WEB.debug("Key password is empty, using key store password");
    }
    
    sslConnector.setProperty("keyPass", keyPass);
  }


  private void enableCompression(Connector connector)
  {
    connector.setProperty("compression", "on");
    // Only responses of at least 1024 bytes whose type is in the list below are compressed.
    connector.setProperty("compressionMinSize", "1024");
    
    connector.setProperty("compressableMimeType", "text/html,text/plain,text/css,text/xml,application/javascript");
  }
  
  private void startWebService() throws AggreGateException, MalformedURLException
  {
    axisContext = registerWebApplication("/ws", home + "web-service.war");
  }
  
  private void startWebDesktop() throws AggreGateException, MalformedURLException
  {
    // Debug mode is chosen only when the property is exactly "1"; any other value or absence uses
    // the packaged archive.
    String debug = System.getProperty("web.desktop.debug");
    
    if (Integer.toString(1).equals(debug))
    {
      final String debugDocbase = WebUtils.getDebugWebDesktopDocBase();
      webDesktopContext = registerWebApplication("/wd", debugDocbase);
      // A null context means the web server is off or the folder is missing, so no parameters are
      // set.
      if (webDesktopContext == null)
        return;
      webDesktopContext.addParameter("javax.faces.PROJECT_STAGE", "Development");
      webDesktopContext.addParameter("javax.faces.FACELETS_REFRESH_PERIOD", "1");
    }
    else
    {
      webDesktopContext = registerWebApplication("/wd", home + "web-desktop.war");
      if (webDesktopContext == null)
        return;
      // A refresh period of -1 stops Facelets from re-checking page files; the debug branch
      // re-checks every second.
      webDesktopContext.addParameter("javax.faces.FACELETS_REFRESH_PERIOD", "-1");
    }
    
    // Cross-context access lets this application reach other contexts on the same host.
    webDesktopContext.setCrossContext(true);
  }
 
  private void stopWebDesktop() throws IOException
  {
    if(webDesktopContext != null) 
    {
      tomcat.getHost().removeChild(webDesktopContext);
    }
  }
  
  private void stopWebServices() throws IOException
  {
    if (axisContext != null) 
      tomcat.getHost().removeChild(axisContext);
  }  
  
  public void stop() throws AggreGateException
  {
    try
    {
      if (!Server.getConfig().isWebServerEnabled())
        return;
      
      Log.WEB.info("Stopping web server");

      // Additional applications are stopped before the contexts and connectors they may depend on
      // are removed.
      for (WebApplication app : additionalApplications)
        app.stop();
      
      additionalApplications.clear();

      stopWebServices();
      
      stopWebDesktop();
      
      if (tomcat != null)
      {
        if (sslConnector != null)
        {
          sslConnector.stop();
          tomcat.getService().removeConnector(sslConnector);
        }
        
        if (normalConnector != null)
        {
          normalConnector.stop();
          tomcat.getService().removeConnector(normalConnector);
        }
      }

      // The state checks let stop run after a partial start or a second time without stopping or
      // destroying the server twice.
      if (tomcat != null && tomcat.getServer() != null && tomcat.getServer().getState() != LifecycleState.DESTROYED)
      {
        if (tomcat.getServer().getState() != LifecycleState.STOPPED)
          tomcat.stop();
        
        tomcat.destroy();
      }
    }
    catch (Exception ex)
    {
      throw new AggreGateException(ex);
    }
  }
  
  public Context registerWebApplication(String contextPath, String localPath) throws AggreGateException
  {
    return registerWebApplication(contextPath, localPath, false);
  }
  
  public Context registerWebApplication(String contextPath, String localPath, boolean substituteWebXml) throws AggreGateException
  {
    try
    { 
      if (!Server.getConfig().isWebServerEnabled())
        return null;
      
      if (!new File(localPath).exists())
      {
        Log.WEB.warn("Web application does not exists: " + localPath);
        return null;
      }
      
      Log.WEB.info("Adding web application " + contextPath + " from " + localPath);
      
      Server.setStartupSubStatus(contextPath);
      
      // Registering a context path that is already in use is rejected rather than replacing the
      // existing context.
      if (tomcat.getHost().findChild(contextPath) != null)
        throw new AggreGateException(Lsres.get().getString("webAppAlreadyExist") + contextPath);
      
      final StandardContext context = (StandardContext) tomcat.addWebapp(contextPath, localPath);
      
      if (substituteWebXml)
      {
        // Swaps the application's own web.xml for the shared descriptor.
        context.setAltDDName("admin/conf/web.xml"); // Use the shared deployment descriptor instead of the application's own
      }
      
      // Turns off Tomcat's automatic reload when class files change.
      context.setReloadable(false);
      
      return context;
    }
    catch (Exception ex)
    {
      // Every failure, including the duplicate-path error above, is rewrapped with the
      // deployment-failure message.
      throw new AggreGateException(Lsres.get().getString("webCantDeployWebapp") + ex.getMessage(), ex);
    }
  }
  
  public void addAdditionalWebApplication(WebApplication application)
  {
    additionalApplications.add(application);
  }
  
  public void unregisterWebApplication(Context applicationContext)
  {
    if (!Server.getConfig().isWebServerEnabled())
        return;
    
    tomcat.getHost().removeChild(applicationContext);
  }
  
  public void restart() throws AggreGateException
  {
    // Copied first because stop clears additionalApplications.
    final List<WebApplication> applications = new LinkedList<WebApplication>(additionalApplications);
    stop();
    additionalApplications.clear();
    additionalApplications.addAll(applications);
    start(home);
    
    Log.WEB.info("Web server restarted");
  }
  
  public String getHome()
  {
    return home;
  }
  
  public Host getHost()
  {
    // Fails if start has never created the Tomcat instance.
    return tomcat.getHost();
  }

  public List<WebApplication> getAdditionalApplications()
  {
    // Returns the live list, so changes made by callers affect the next start.
    return additionalApplications;
  }
}
