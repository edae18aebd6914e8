package com.renretec.linkserver.plugin.context.webserver;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.webservice.WebServiceClient;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * The web server plugin's Tomcat serves the web service at /ws and the widget player at /widget
 * from the applications laid out in the server's home, over plain HTTP on a free port.
 */
public class TestWebApplications extends ServerTestCase
{
  private int port;
  
  public TestWebApplications()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.webserver");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.mobile");
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    try
    {
      port = freePort();
      config.setWebAppsSslPort(freePort());
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
    config.setWebNonSecureAccessEnabled(true);
    config.setWebAppsNonSslPort(port);
  }
  
  public void testWebServiceGet() throws Exception
  {
    String users = ContextUtils.userContextPath(DEFAULT_OWNER);
    
    assertEquals(DEFAULT_OWNER, new DataTable(get("admin", users, "childInfo")).rec().getString("name"));
    
    try
    {
      get("wrong", users, "childInfo");
      fail("A wrong password gets a fault");
    }
    catch (AxisFault ex)
    {
      // the service's fault
    }
  }
  
  /**
   * The getXML reply holds the admin's password hash, whose characters XML 1.0 forbids as such.
   */
  public void testWebServiceClientGetVariable() throws Exception
  {
    String users = ContextUtils.userContextPath(DEFAULT_OWNER);
    WebServiceClient client = new WebServiceClient("http://localhost:" + port + "/ws/services/ServerWebService", DEFAULT_OWNER, "admin");
    
    DataTable direct = getContextManager().get(users).getVariable("childInfo", getCallerController());
    assertEquals(direct.rec().getString("password"), client.getVariable(users, "childInfo").rec().getString("password"));
  }
  
  /**
   * The service's get over SOAP: the variable's encoded table, URL-decoded.
   */
  private String get(String password, String context, String variable) throws Exception
  {
    Call call = (Call) new Service().createCall();
    call.setTargetEndpointAddress(new URL("http://localhost:" + port + "/ws/services/ServerWebService"));
    call.setOperationName(new QName("http://soapinterop.org/", "get"));
    return URLDecoder.decode((String) call.invoke(new Object[] { DEFAULT_OWNER, password, context, variable }), StandardCharsets.UTF_8);
  }
  
  public void testWidgetLogin() throws Exception
  {
    assertTrue(logIn("admin").endsWith("/widget/player.jsp"));
    assertTrue(logIn("wrong").endsWith("/widget/login.jsp"));
  }
  
  /**
   * Opens login.jsp, posts its form and follows the redirects; returns the page reached.
   */
  private String logIn(String password) throws Exception
  {
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    String widget = "http://localhost:" + port + "/widget/";
    
    HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(widget + "login.jsp")).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("name=\"password\""));
    
    String form = "username=" + DEFAULT_OWNER + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&widget=w&context=";
    HttpResponse<String> reached = client.send(HttpRequest.newBuilder(URI.create(widget + "login")).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, reached.statusCode());
    return reached.uri().getPath();
  }
  
  private static int freePort() throws IOException
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }
}
