/*
 * Runs an embedded Tomcat server. start builds one engine and one host, adds an HTTPS connector
 * and an optional HTTP connector, and registers the web service and web desktop WARs when they are
 * enabled. Extra WebApplication objects are initialised and deployed around that registration,
 * before the server launches. The fields hold the live Embedded, engine, host, connectors and
 * contexts so that stop can take them down in order, and restart combines stop and start.
 * registerWAR adds a context to the host once start has created it, and every failure surfaces as
 * an AggreGateException.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;
import org.apache.log4j.Logger;

public class EmbeddedTomcat
{
  private Embedded embedded;
  private String home;
  private Host host;
  private Engine engine;

  private Connector sslConnector;
  private Connector normalConnector;
  
  private Context axisContext;
  private Context webDesktopContext;

  /**
   * Applications on this list are initialised before the built-in WARs and deployed after them on
   * each start; stop empties the list, so restart saves and restores it.
   */
  private List<WebApplication> additionalApplications = new LinkedList<WebApplication>();
  
  public void start(String home) throws AggreGateException
  {
    try
    {
      // home is kept for restart and for locating the WAR files and the host base, which are built
      // by plain string concatenation.
      this.home = home;

      Logger.getLogger("ag.web").info("Starting web server in " + home);

      Logger.getLogger("ag.web").debug("Setting catalina.home to " + home);

      Server.setStartupStatus(Lsres.get().getString("srvStStartingWebServer"));

      embedded = new Embedded();
      embedded.setCatalinaHome(home);

      Logger.getLogger("ag.web").debug("Creating web server engine");

      engine = embedded.createEngine();

      Logger.getLogger("ag.web").debug("Setting default host for webserver engine to " + WebUtils.WEB_APP_DEFAULT_HOST + ", location: " + home + WebUtils.WEB_ADMIN_WEBAPPS_SUBDIR);

      // The host's application base is home followed by web/; for example, home /opt/ls/ gives
      // /opt/ls/web/.
      host = embedded.createHost(WebUtils.WEB_APP_DEFAULT_HOST, home + WebUtils.WEB_ADMIN_WEBAPPS_SUBDIR);

      engine.setDefaultHost(host.getName());

      String serverIp = Server.getConfig().getServerIp();

      String serverHost = Server.getConfig().getServerHostName();
      
      // An empty host name adds no alias; otherwise requests naming that host name reach this same
      // host.
      if (serverHost.length() > 0)
      {
        host.addAlias(serverHost);
      }

      // StringTokenizer skips empty fields between commas, so "a,,b" yields two aliases, and each
      // token is trimmed, so "a, b" yields a and b.
      StringTokenizer st = new StringTokenizer(Server.getConfig().getWebAppsAliases(), ",");

      while (st.hasMoreElements())
      {
        String alias = st.nextToken().trim();
        
        Logger.getLogger("ag.web").info("Adding web applications alias: " + alias);

        host.addAlias(alias);
      }

      engine.addChild(host);

      embedded.addEngine(engine);

      Logger.getLogger("ag.web").debug("Creating HTTPS connector for the web server, listening port " + Server.getConfig().getWebAppsSslPort());

      // The bind address prefers the configured IP, then the host name, and is otherwise null: an
      // empty IP with host "srv.local" gives "srv.local".
      String address = serverIp.length() > 0 ? serverIp : serverHost.length() > 0 ? serverHost : null;
      
      try
      {
        // A name that does not resolve aborts start with the unknownHost message followed by the
        // address.
        sslConnector = embedded.createConnector(address != null ? InetAddress.getByName(address) : null, Server.getConfig().getWebAppsSslPort(), true);
      }
      catch (UnknownHostException ex)
      {
        throw new AggreGateException(Cres.get().getString("unknownHost") + address, ex);
      }

      // The .keystore name is appended directly to the runtime home directory string.
      String keyfile = Server.getRuntimeConfig().getHomeDirectory() + ".keystore";

      Logger.getLogger("ag.web").debug("Setting webserver keystore file to " + keyfile);

      sslConnector.setScheme(WebUtils.WEB_ADMIN_URL_SHEME);

      sslConnector.setProperty("keystore", keyfile);

      sslConnector.setProperty("keypass", "KEYSTORE_PASSWORD");

      sslConnector.setProperty("sslProtocol", WebUtils.WEB_ADMIN_SSL_PROTOCOL);

      embedded.addConnector(sslConnector);

      if (Server.getConfig().isWebNonSecureAccessEnabled())
      {
        Logger.getLogger("ag.web").debug("Creating HTTP connector for the web server, listening port " + Server.getConfig().getWebAppsNonSslPort());

        try
        {
          // Unlike the HTTPS connector, this one resolves address only when an IP is configured;
          // with only a host name set, it gets null while HTTPS binds to the host name.
          normalConnector = embedded.createConnector(serverIp.length() > 0 ? InetAddress.getByName(address) : null, Server.getConfig().getWebAppsNonSslPort(), false);
        }
        catch (UnknownHostException ex)
        {
          throw new AggreGateException(Cres.get().getString("unknownHost") + address, ex);
        }

        embedded.addConnector(normalConnector);
      }

      // Extra applications are initialised before the built-in WARs are registered and are
      // deployed only after them, all before embedded.start().
      for (WebApplication app : additionalApplications)
      {
        app.init();
      }

      if (Server.getConfig().isWebServiceEnabled())
      {
        startAxis();
      }
      
      if (Server.getConfig().isWebDesktopEnabled())
      {
        startWebDesktopWebApp();
      }
      
      for (WebApplication app : additionalApplications)
      {
        app.deploy();
      }

      Logger.getLogger("ag.web").debug("Launching tomcat server");

      embedded.start();
    }
    catch (Exception ex)
    {
      // Every failure, including an AggreGateException thrown by the steps above, is wrapped in a
      // new AggreGateException.
      throw new AggreGateException(ex);
    }
  }

  
  private void startAxis() throws AggreGateException, MalformedURLException
  {
    axisContext = registerWAR(WebUtils.AXIS_PATH, home + WebUtils.AXIS_WEBAPP_FILENAME);
  }
  
  private void startWebDesktopWebApp() throws AggreGateException, MalformedURLException
  {
    String debug = System.getProperty("web.desktop.debug");
    
    // Only the exact value "1" selects the unpacked debug folder; any other value, or no property
    // at all, uses web-desktop.war under home.
    if(Integer.toString(1).equals(debug)){
      String debugDocbase = getDebugWebDesktopDocBase();
      webDesktopContext = registerWAR(WebUtils.WEB_DESKTOP_PATH, debugDocbase);}
    else{
      webDesktopContext = registerWAR(WebUtils.WEB_DESKTOP_PATH, home+WebUtils.WEB_DESKTOP_MAIN_WEBAPP_FILENAME);
    }
  }

  
  public static String getDebugWebDesktopDocBase()
  {
    return WebUtils.getDebugWebDesktopDocBase();
  }
  
  private void stopWebDesktopWebApp() throws IOException
  {
    // Does nothing if the web desktop was never registered by this instance.
    if (webDesktopContext != null)
    {
      host.removeChild(webDesktopContext);
    }
  }
  
  private void stopAxis() throws IOException
  {
    if (axisContext != null)
    {
      host.removeChild(axisContext);
    }
  }

  /**
   * Takes things down in order: applications, built-in contexts, connectors, host, engine, then
   * Embedded; the null checks skip any part that start never created.
   */
  public void stop() throws AggreGateException
  {
    try
    {
      Logger.getLogger("ag.web").info("Stopping web server");
      
      for (WebApplication app : additionalApplications)
      {
        app.stop();
      }
      
      // The list is emptied; restart puts the apps back before starting again.
      additionalApplications.clear();
      
      stopAxis();
      stopWebDesktopWebApp();

      if (embedded != null)
      {
        if (sslConnector != null)
        {
          sslConnector.stop();

          embedded.removeConnector(sslConnector);
        }

        if (normalConnector != null)
        {
          normalConnector.stop();
          embedded.removeConnector(normalConnector);
        }
      }

      if (engine != null)
      {
        engine.removeChild(host);
      }

      if (embedded != null)
      {
        if (engine != null)
        {
          embedded.removeEngine(engine);
        }
        embedded.stop();

        // Nulling embedded makes a second stop skip the connector and Embedded steps.
        embedded = null;
      }
    }
    catch (Exception ex)
    {
      throw new AggreGateException(ex);
    }
  }

  public Context registerWAR(String contextPath, String warFile) throws AggreGateException
  {
    try
    {
      Logger.getLogger("ag.web").info("Adding web application: " + warFile);

      // Context paths are unique per host, so registering /wd twice throws; the catch below then
      // wraps that message after the webCantDeployWebapp text.
      if (host.findChild(contextPath) != null)
      {
        throw new AggreGateException(Lsres.get().getString("webAppAlreadyExist") + contextPath);
      }

      StandardContext context = (StandardContext) embedded.createContext(contextPath, warFile);

      // The context does not reload changed classes at runtime, and its WAR is unpacked when
      // deployed.
      context.setReloadable(false);
      context.setUnpackWAR(true);
      
      host.addChild(context);
      
      return context;
    }
    catch (Exception ex)
    {
      throw new AggreGateException(Lsres.get().getString("webCantDeployWebapp") + ex.getMessage(), ex);
    }
  }

  public void restart() throws AggreGateException
  {
    // The copy is taken first because stop clears additionalApplications; putting it back makes
    // start initialise and deploy the same applications again.
    List<WebApplication> applications = new LinkedList<WebApplication>(additionalApplications);
    stop();
    additionalApplications.addAll(applications);
    embedded = new Embedded();

    // start reuses the saved home and creates its own Embedded again.
    start(home);

    Logger.getLogger("ag.web").info("Web server restarted");
  }

  public String getHome()
  {
    return home;
  }

  /**
   * Returns the live list rather than a copy, so changes made through it decide what the next
   * start initialises and deploys.
   */
  public List getAdditionalApplications()
  {
    return additionalApplications;
  }

  public Host getHost()
  {
    return host;
  }
}
