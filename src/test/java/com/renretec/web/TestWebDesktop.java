package com.renretec.web;

import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;



/**
 * The web desktop at /wd over plain HTTP: login through index.jsp and the desktop page with the
 * system tree.
 */
public class TestWebDesktop extends ServerTestCase
{
  private static final String WEB_SERVER_PLUGIN = "com.renretec.linkserver.plugin.context.webserver";
  
  private int port;
  
  private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
  
  public TestWebDesktop()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(WEB_SERVER_PLUGIN);
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    port = freePort();
    config.setWebServerEnabled(true);
    config.setWebDesktopEnabled(true);
    config.setWebNonSecureAccessEnabled(true);
    config.setWebAppsNonSslPort(port);
    config.setWebAppsSslPort(freePort());
  }
  
  public void testLoginShowsDesktopWithSystemTree() throws Exception
  {
    HttpResponse<String> login = login("admin", "admin");
    assertEquals(302, login.statusCode());
    assertTrue(login.headers().firstValue("Location").orElse("").endsWith("desktop.jsf"));
    
    String desktop = get("desktop.jsf").body();
    assertTrue(desktop, desktop.contains("webDesktopForm"));
    // the system tree starts at the server's root context, expanded to the root contexts
    assertTrue(desktop, desktop.contains(getContextManager().getRoot().getDescription()));
    for (String path : new String[] { "users", "plugins" })
    {
      String description = getContextManager().get(path, getCallerController()).getDescription();
      assertTrue(description, desktop.contains(description));
    }
    assertEquals(200, get("style/web-desktop.css").statusCode());
  }
  
  public void testWrongPasswordStaysOnLoginPage() throws Exception
  {
    HttpResponse<String> login = login("admin", "wrong");
    assertEquals(200, login.statusCode());
    assertTrue(login.body(), login.body().contains("loginForm"));
    
    // the desktop still needs a login
    assertTrue(get("desktop.jsf").body().contains("loginForm"));
  }
  
  private HttpResponse<String> login(String username, String password) throws IOException, InterruptedException
  {
    get("");
    String form = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
    return client.send(HttpRequest.newBuilder(uri("index.jsp")).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString());
  }
  
  private HttpResponse<String> get(String page) throws IOException, InterruptedException
  {
    return client.send(HttpRequest.newBuilder(uri(page)).build(), HttpResponse.BodyHandlers.ofString());
  }
  
  private URI uri(String page)
  {
    return URI.create("http://localhost:" + port + "/wd/" + page);
  }
  
  private static int freePort()
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
}
