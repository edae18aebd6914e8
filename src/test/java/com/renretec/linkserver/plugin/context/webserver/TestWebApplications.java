/*
 * Starts the server with the web server, mobile and widgets plugins and drives it from outside as
 * a client would: SOAP calls to /ws through Axis and the web service client, and form logins to
 * /widget followed by the player's WebSocket. patchConfig picks the HTTP port and stores it in
 * port, which every URL below is built from; it stays 0 until then. logIn keeps the session in the
 * client's cookie handler, and the WebSocket test reuses that client and then reads the RFB byte
 * stream the player sends.
 */
package com.renretec.linkserver.plugin.context.webserver;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.webservice.WebServiceClient;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.tests.ServerTestCase;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
  /**
   * The plain HTTP port chosen in patchConfig; it is zero until then.
   */
  private int port;
  
  public TestWebApplications()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.webserver");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.mobile");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.widgets");
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    try
    {
      port = freePort();
      // The SSL port gets a free port too, so it does not clash with anything already listening.
      config.setWebAppsSslPort(freePort());
    }
    catch (IOException ex)
    {
      // patchConfig declares no checked exceptions, so the IOException is rethrown unchecked and
      // setup fails.
      throw new IllegalStateException(ex);
    }
    config.setWebNonSecureAccessEnabled(true);
    config.setWebAppsNonSslPort(port);
    // the player's WebSocket asks for the web desktop's context
    config.setWebDesktopEnabled(true);
  }
  
  public void testWebServiceGet() throws Exception
  {
    String users = ContextUtils.userContextPath(DEFAULT_OWNER);
    
    // get returns the table as encoded text; rebuilding it as a DataTable and reading name checks
    // that the owner's own childInfo came back.
    assertEquals(DEFAULT_OWNER, new DataTable(get("admin", users, "childInfo")).rec().getString("name"));
    
    // The same call with a wrong password must fault, so reaching fail means the service answered
    // anyway.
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
    // The client uses the owner with the password admin, on the same endpoint as get.
    WebServiceClient client = new WebServiceClient("http://localhost:" + port + "/ws/services/ServerWebService", DEFAULT_OWNER, "admin");
    
    DataTable direct = getContextManager().get(users).getVariable("childInfo", getCallerController());
    // Equal passwords show that the hash read through the client's getXML reply matches the stored
    // value character for character.
    assertEquals(direct.rec().getString("password"), client.getVariable(users, "childInfo").rec().getString("password"));
  }
  
  /**
   * The service's get over SOAP: the variable's encoded table, URL-decoded.
   */
  private String get(String password, String context, String variable) throws Exception
  {
    // An untyped Axis call: the operation is named by namespace and local name, and the arguments
    // go by position as owner, password, context path and variable name.
    Call call = (Call) new Service().createCall();
    call.setTargetEndpointAddress(new URL("http://localhost:" + port + "/ws/services/ServerWebService"));
    call.setOperationName(new QName("http://soapinterop.org/", "get"));
    // The reply is URL-encoded text, decoded as UTF-8 before the caller parses it.
    return URLDecoder.decode((String) call.invoke(new Object[] { DEFAULT_OWNER, password, context, variable }), StandardCharsets.UTF_8);
  }
  
  public void testWidgetLogin() throws Exception
  {
    // Each login uses a fresh client, so the two attempts share no session; the right password
    // ends on the player page, and a wrong one lands back on the login page.
    assertTrue(logIn(newClient(), "admin", "w").endsWith("/widget/player.jsp"));
    assertTrue(logIn(newClient(), "wrong", "w").endsWith("/widget/login.jsp"));
  }
  
  /**
   * The login gives the browser a new session, and the "session" cookie the player's WebSocket
   * is looked up by carries its id.
   */
  public void testWidgetLoginRenewsTheSession() throws Exception
  {
    CookieManager cookies = new CookieManager();
    HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
    // Loading the login page first makes the server issue a session id, so there is a before value
    // to compare against.
    client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/widget/login.jsp")).build(), HttpResponse.BodyHandlers.discarding());
    String before = cookie(cookies, "JSESSIONID");
    assertNotNull(before);
    assertTrue(logIn(client, "admin", "w").endsWith("/widget/player.jsp"));
    String after = cookie(cookies, "JSESSIONID");
    // The id must change at login, and the new id is shown if it did not.
    assertFalse(after, before.equals(after));
    assertEquals(after, cookie(cookies, "session"));
  }
  
  /**
   * Returns the value of the first cookie with that name anywhere in the store, whatever its
   * domain or path, or null when none is set.
   */
  private static String cookie(CookieManager cookies, String name)
  {
    for (HttpCookie each : cookies.getCookieStore().getCookies())
    {
      if (name.equals(each.getName()))
      {
        return each.getValue();
      }
    }
    return null;
  }
  
  /**
   * The player's page speaks RFB over its WebSocket: a widget with the absolute layout comes as a
   * frame where its label stands.
   */
  public void testAbsoluteLayoutWidgetPlays() throws Exception
  {
    // The root panel is 300 by 200, with an opaque red label of 100 by 40 at (50, 60); the label
    // covers x 50 to 149 and y 60 to 99, so its middle is (100, 80).
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    template.getRootPanel().setLayout(WContainer.LAYOUT_ABSOLUTE);
    template.getRootPanel().setWidth(300);
    template.getRootPanel().setHeight(200);
    WLabel label = new WLabel("label1");
    label.setText("Absolute");
    label.setOpaque(true);
    label.setBackground(Color.RED);
    label.setWidth(100);
    label.setHeight(40);
    template.getRootPanel().add(label, new WAbsoluteConstraints(50, 60, 0));
    Widget bean = new Widget();
    bean.setName("abs");
    bean.setTemplate(WidgetExport.exportToXML(template));
    // The widget is created through the create function of the owner's widgets context from the
    // bean's table, under the name abs that widgetContextPath resolves below.
    getContextManager().get(ContextUtils.widgetsContextPath(DEFAULT_OWNER), getCallerController()).callFunction("create", getCallerController(), bean.toDataTable());
    
    HttpClient client = newClient();
    String widget = ContextUtils.widgetContextPath(DEFAULT_OWNER, "abs");
    // The login form names this widget before the player page opens.
    assertTrue(logIn(client, "admin", widget).endsWith("/widget/player.jsp"));
    
    final BlockingQueue<InputStream> received = new LinkedBlockingQueue<InputStream>();
    // The WebSocket asks for the binary subprotocol, and the widget path goes URL-encoded into its
    // query; it is awaited for up to 30 seconds.
    WebSocket socket = client.newWebSocketBuilder().subprotocols("binary").buildAsync(URI.create("ws://localhost:" + port + "/widget/ws?widget=" + URLEncoder.encode(widget, StandardCharsets.UTF_8)),
        new WebSocket.Listener()
        {
          public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last)
          {
            // The bytes are copied out first, because returning null lets the WebSocket reclaim
            // the buffer at once.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            received.add(new ByteArrayInputStream(bytes));
            // This asks for one more message; without it, no message after this one would be
            // delivered.
            webSocket.request(1);
            return null;
          }
        }).get(30, TimeUnit.SECONDS);
    // Each WebSocket message becomes one stream in the sequence, so reads run across message
    // boundaries as one continuous RFB byte stream. hasMoreElements is always true, so the stream
    // never reports an end; a missing message instead fails in nextElement after 30 seconds.
    DataInputStream in = new DataInputStream(new SequenceInputStream(new Enumeration<InputStream>()
    {
      public boolean hasMoreElements()
      {
        return true;
      }
      
      public InputStream nextElement()
      {
        try
        {
          InputStream next = received.poll(30, TimeUnit.SECONDS);
          assertNotNull("the player's frame with the label", next);
          return next;
        }
        catch (InterruptedException ex)
        {
          throw new IllegalStateException(ex);
        }
      }
    }));
    
    // as player.jsp: the version echoed, no security, shared; 32-bit 0x00RRGGBB pixels, raw
    byte[] version = new byte[12];
    // The server's 12-byte protocol version is read and sent back unchanged.
    in.readFully(version);
    send(socket, version);
    // The server's four-byte security word is read without checking it; the single byte sent next
    // is the client's init.
    in.readInt();
    send(socket, new byte[] { 1 });
    // The frame size from the server's init, used later to request the whole frame.
    int width = in.readUnsignedShort();
    int height = in.readUnsignedShort();
    // its pixel format and name
    in.readFully(new byte[16]);
    in.readFully(new byte[in.readInt()]);
    // A set-pixel-format message: 32 bits per pixel, depth 24, little-endian, true colour, each
    // channel maximum 255, and red, green and blue shifted by 16, 8 and 0.
    send(socket, new byte[] { 0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
    // A set-encodings message listing the single encoding raw (0), so each rectangle comes as
    // plain pixels.
    send(socket, new byte[] { 2, 0, 0, 1, 0, 0, 0, 0 });
    
    boolean red = false;
    // Whole-frame updates are requested again and again until a rectangle shows red at the label's
    // middle; the only bound is the 30-second wait for each message.
    while (!red)
    {
      // A non-incremental update request for the rectangle from (0, 0) to width by height, with
      // each size split into big-endian bytes.
      send(socket, new byte[] { 3, 0, 0, 0, 0, 0, (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height });
      // Message type 0 is a framebuffer update, so anything else fails here; one padding byte
      // follows.
      assertEquals(0, in.readUnsignedByte());
      in.readUnsignedByte();
      for (int rects = in.readUnsignedShort(); rects > 0; rects--)
      {
        int x = in.readUnsignedShort(), y = in.readUnsignedShort(), w = in.readUnsignedShort(), h = in.readUnsignedShort();
        // The rectangle's encoding is skipped, which leaves w times h pixels of 4 bytes each.
        in.readInt();
        byte[] pixels = new byte[w * h * 4];
        in.readFully(pixels);
        // the label's middle, at (100, 80) of the frame
        int at = ((80 - y) * w + 100 - x) * 4;
        if (x <= 100 && y <= 80 && x + w > 100 && y + h > 80)
        {
          // In little-endian 0x00RRGGBB, blue is byte 0, green byte 1 and red byte 2, so pure red
          // is 255 at +2 and 0 at +1 and +0. A later rectangle that covers the point overwrites
          // the result.
          red = pixels[at + 2] == (byte) 255 && pixels[at + 1] == 0 && pixels[at] == 0;
        }
      }
    }
    // abort closes the socket at once, without waiting for a closing handshake.
    socket.abort();
  }
  
  private static void send(WebSocket socket, byte[] message) throws Exception
  {
    // Each message is sent whole (last is true) and awaited for up to 30 seconds, so sends finish
    // in order and a stalled send fails the test.
    socket.sendBinary(ByteBuffer.wrap(message), true).get(30, TimeUnit.SECONDS);
  }
  
  private static HttpClient newClient()
  {
    // Each client has its own cookie store, so the session cookie set at login is kept for that
    // client only; redirects are followed to the page where the login ends.
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
  }
  
  /**
   * Opens login.jsp, posts its form for the widget and follows the redirects; returns the page
   * reached.
   */
  private String logIn(HttpClient client, String password, String widgetPath) throws Exception
  {
    String widget = "http://localhost:" + port + "/widget/";
    
    // Loading the form first must give 200 and a password field, and it lets the server set a
    // session cookie before the post.
    HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(widget + "login.jsp")).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("name=\"password\""));
    
    // The password and widget path are URL-encoded for the form, the owner name is sent as it is,
    // and context is left empty.
    String form = "username=" + DEFAULT_OWNER + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&widget=" + URLEncoder.encode(widgetPath, StandardCharsets.UTF_8) + "&context=";
    HttpResponse<String> reached = client.send(HttpRequest.newBuilder(URI.create(widget + "login")).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, reached.statusCode());
    // A good and a bad login both end at 200 after the redirects, so only the final URI's path
    // tells them apart.
    return reached.uri().getPath();
  }
  
  private static int freePort() throws IOException
  {
    // Port 0 lets the OS pick a free port, whose number is returned after the socket closes.
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }
}
