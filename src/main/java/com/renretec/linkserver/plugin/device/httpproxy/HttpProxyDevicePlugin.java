/*
 * Device server plugin that gives connected devices an HTTP proxy web application on the embedded
 * Tomcat server. During global initialization it registers a config variable backed by
 * GlobalConfig. When the web server flag is set, it queues the proxy WAR for deployment at /dev.
 * Each time a device server connects, the controller is kept and, if the flag is still set, an
 * action that opens the device's proxy URL in a browser is added to its context; disconnect
 * removes that action again. The proxying itself happens in HttpProxyServlet, which talks to the
 * device through the controller.
 */
package com.renretec.linkserver.plugin.device.httpproxy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.common.BrowseAction;
import com.renretec.linkserver.plugin.context.deviceserver.DefaultDeviceServerPlugin;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerContext;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerController;
import com.renretec.linkserver.plugin.context.webserver.WebServerContextPlugin;
import com.renretec.linkserver.web.WebApplication;

import java.net.URI;
import java.net.URISyntaxException;

public class HttpProxyDevicePlugin extends DefaultDeviceServerPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.device.httpproxy";
  
  private static final String V_CONFIG = "config";
  
  public static final String LOG = "ag.device.http_proxy";

  /**
   * The field name matches the GlobalConfig property, so the bean converts to and from this table.
   */
  private static final TableFormat GLOBAL_CONFIG_FORMAT = new TableFormat(1, 1, "<webServerEnabled><B><A=0><D=" + Lres.get().getString("enableHttpProxyWebapp") + ">");
  
  private static final String OPEN_ACTION_NAME = "openInBrowser";
  
  /**
   * Context path of the proxy web app and also the first segment of the browse URL built in
   * onConnect, so both must agree.
   */
  private static final String WEBAPP_CONTEXT_PATH = "/dev";
  
  private static final String WEBAPP_FILE_NAME = "http-proxy-webapp.war";
  
  /**
   * Controller from the latest onConnect, used by onDisconnect to find the context to clean up; it
   * stays null until the first connection.
   */
  private DeviceServerController controller;
  
  public HttpProxyDevicePlugin()
  {
    super(Lres.get().getString("httpProxy"));
  }
  
  /**
   * Wraps the proxy WAR so the embedded Tomcat can deploy it and later remove it.
   */
  private class HttpProxyApplication implements WebApplication
  {
    /**
     * Set by deploy and read by stop, so stop depends on deploy having run first.
     */
    private org.apache.catalina.Context context;

    @Override
    public void init() throws AggreGateException
    {
      
    }
    
    @Override
    public void deploy() throws AggreGateException
    {
      // The WAR path is the device plugins directory and the file name joined by plain
      // concatenation, with no separator added.
      context = WebServerContextPlugin.getEmbeddedTomcat().registerWebApplication(WEBAPP_CONTEXT_PATH, Server.getRuntimeConfig().getDevicePluginsDir() + WEBAPP_FILE_NAME); 
    }

    @Override
    public void stop() throws AggreGateException
    {
      WebServerContextPlugin.getEmbeddedTomcat().getHost().removeChild(context);
    }
  }
  
  public GlobalConfig getGlobalConfig()
  {
    // Converts to GlobalConfig because globalInit sets the value class, so globalInit must have
    // created the global config context first.
    return (GlobalConfig) getGlobalConfigContext().getVariableObject(V_CONFIG, Server.getCallerController());
  }
  
  @Override
  public void globalInit(Context rootContext) throws PluginException
  {
    // The value class and default are set next, so reads return a GlobalConfig and start with the
    // flag off.
    VariableDefinition vd = new VariableDefinition(V_CONFIG, GLOBAL_CONFIG_FORMAT, true, true, Lres.get().getString("globalConfig"), "default");
    vd.setValueClass(GlobalConfig.class);
    vd.setHelpId("ds_plugins_http_proxy");
    
    try
    {
      // The default is a fresh GlobalConfig turned into a table, so the flag starts false; a
      // conversion failure aborts initialization as a PluginException.
      vd.setDefaultValue(DataTableConversion.beanToTable(new GlobalConfig(), GLOBAL_CONFIG_FORMAT));
    }
    catch (DataTableException ex)
    {
      throw new PluginException(ex);
    }
    
    // The context has to exist before getGlobalConfig below reads the variable.
    createGlobalConfigContext(rootContext, new VariableDefinition[] { vd });
    
    // The flag is checked only here for deployment, so later changes affect browse actions in
    // onConnect but never add or remove the web app.
    if(getGlobalConfig().isWebServerEnabled())
    {
      WebServerContextPlugin.getEmbeddedTomcat().getAdditionalApplications().add(new HttpProxyApplication());
    }
  }
  
  @Override
  public void init(DeviceServerContext deviceServerContext) throws PluginException
  {
    
  }

  @Override
  public void onConnect(DeviceServerController controller) throws PluginException
  {
    // Stored even when the feature is off, so onDisconnect can still reach the context.
    this.controller = controller;
    
    if(!getGlobalConfig().isWebServerEnabled())
    {
      return;
    }
    
    DeviceServer ds = controller.getDeviceServer(); 
    String address;
    
    // Address preference is the configured host name, then the IP, then localhost; an empty string
    // counts as unset.
    if(Server.getConfig().getServerHostName().length() > 0)
    {
      address = Server.getConfig().getServerHostName();
    }
    else if(Server.getConfig().getServerIp().length() > 0)
    {
      address = Server.getConfig().getServerIp();
    }
    else
    {
      address = "localhost";
    }
    
    URI uri;
    try
    {
      uri = new URI("https", null, address, Server.getConfig().getWebAppsSslPort(), WEBAPP_CONTEXT_PATH + "/" + ds.getOwner() + "/" + ds.getName() + "/", null, null);
    }
    catch (URISyntaxException ex)
    {
      throw new PluginException(ex);
    }
    
    BrowseAction action = new BrowseAction(OPEN_ACTION_NAME, Lres.get().getString("openInBrowser"), uri);
    // Registered under OPEN_ACTION_NAME, the name onDisconnect looks for.
    controller.getDeviceServerContext().addActionDefinition(action);
  }

  @Override
  public void onDisconnect() throws PluginException
  {
    // Checks for the action first because it is absent when the flag was off at connect time.
    if(controller != null && controller.getDeviceServerContext().getActionDefinition(OPEN_ACTION_NAME) != null)
    {
      controller.getDeviceServerContext().removeActionDefinition(OPEN_ACTION_NAME);
    }
  }

  @Override
  public void onReceive(byte[] data) throws PluginException
  {

  }

  @Override
  public void destroy() throws PluginException
  {

  }

  @Override
  public boolean isPollingEnabled()
  {
    return true;
  }

}
