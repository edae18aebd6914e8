/*
 * Drives the web desktop as a browser would, with an HttpClient that keeps cookies and never
 * follows redirects: login posts index.jsp, and every later step reads the returned desktop page
 * with regular expressions and posts the whole form back. The page helpers work as a pipeline.
 * match pulls one value out of the HTML, field and button turn names and values into URL-encoded
 * pairs, submit adds every other text, hidden and select value of the desktop form and posts it,
 * and await reloads desktop.jsf until an expected text appears. Links are clicked by posting their
 * id in webDesktopForm:j_idcl, and tree nodes are expanded by posting theirs in the _idtn hidden
 * field. patchConfig picks the ports before the server starts, and setUp builds the client once it
 * has.
 */
package com.renretec.web;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.context.EntityRelatedActionsHelper;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.context.reports.ReportsContext;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.tests.ServerTestCase;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;



/**
 * The web desktop at /wd over plain HTTP: login through index.jsp, the desktop page with the
 * system tree, properties saved through the desktop's forms, a context created from its menu,
 * an action's message shown before its next form, the menus of a variable and an event, and the
 * values the forms of their actions show and take.
 */
public class TestWebDesktop extends ServerTestCase
{
  private static final String WEB_SERVER_PLUGIN = "com.renretec.linkserver.plugin.context.webserver";
  private static final String FILTERS_PLUGIN = "com.renretec.linkserver.plugin.context.filters";
  private static final String JMX_PLUGIN = "com.renretec.linkserver.plugin.device.jmx";
  private static final String REPORTS_PLUGIN = "com.renretec.linkserver.plugin.context.reports";
  private static final String NET_MANAGEMENT_PLUGIN = "com.renretec.linkserver.plugin.context.netmanagement";
  private static final String WIDGETS_PLUGIN = "com.renretec.linkserver.plugin.context.widgets";
  
  /**
   * The non-SSL web apps port chosen in patchConfig; uri builds every request on it.
   */
  private int port;
  
  /**
   * Its cookie manager carries the login session from request to request, and with redirects off,
   * login's 302 and its Location header can be checked directly.
   */
  private HttpClient client;
  
  public TestWebDesktop()
  {
    // the client port as well, which the widget player applet connects to
    super(SetupType.FULL);
    fixture.addPluginToLoad(WEB_SERVER_PLUGIN);
    fixture.addPluginToLoad(FILTERS_PLUGIN);
    fixture.addPluginToLoad(JMX_PLUGIN);
    fixture.addPluginToLoad(REPORTS_PLUGIN);
    fixture.addPluginToLoad(NET_MANAGEMENT_PLUGIN);
    fixture.addPluginToLoad(WIDGETS_PLUGIN);
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    // Each port is free only when freePort looks at it, and the server takes it later, when it
    // starts.
    port = freePort();
    config.setClientPort(freePort());
    config.setWebServerEnabled(true);
    config.setWebDesktopEnabled(true);
    // The desktop is reached over plain HTTP on port, so non-secure access has to be on.
    config.setWebNonSecureAccessEnabled(true);
    config.setWebAppsNonSslPort(port);
    config.setWebAppsSslPort(freePort());
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    // made once the test server's key is set: a client made before would build the JVM's default
    // SSL context without it, and the client port, which takes its key from there, could not shake hands
    client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
  }
  
  public void testLoginShowsDesktopWithSystemTree() throws Exception
  {
    HttpResponse<String> login = login("admin", "admin");
    // A correct login answers with a redirect to desktop.jsf rather than with a page.
    assertEquals(302, login.statusCode());
    assertTrue(login.headers().firstValue("Location").orElse("").endsWith("desktop.jsf"));
    
    String desktop = get("desktop.jsf").body();
    assertTrue(desktop, desktop.contains("webDesktopForm"));
    // the system tree starts at the server's root context, expanded to the root contexts
    assertTrue(desktop, desktop.contains(getContextManager().getRoot().getDescription()));
    // The descriptions of these root children must be on the page, which shows that the tree
    // arrived expanded one level below the root.
    for (String path : new String[] { "users", "plugins" })
    {
      String description = getContextManager().get(path, getCallerController()).getDescription();
      assertTrue(description, desktop.contains(description));
    }
    assertEquals(200, get("style/web-desktop.css").statusCode());
    // the skin of the ICEfaces components, and every image the desktop asks for
    assertTrue(desktop, desktop.contains("href=\"xmlhttp/css/xp/xp.css\""));
    assertEquals(200, get("xmlhttp/css/xp/xp.css").statusCode());
    // Every image path on the desktop is fetched: the first match is asserted so that at least one
    // exists, and the do-while then checks each match in turn.
    Matcher images = Pattern.compile("src=\"(style/img/[^\"]*)\"").matcher(desktop);
    assertTrue(desktop, images.find());
    do
    {
      assertEquals(images.group(1), 200, get(images.group(1)).statusCode());
    }
    while (images.find());
  }
  
  public void testEditPropertiesSavesChangedField() throws Exception
  {
    login("admin", "admin");
    // the user's info opens in its data record view: change the first name, then OK twice
    String page = openUserProperties("admin", 0);
    // The regex finds the input that follows the firstname's "(Name: firstname)" label. Its new
    // value and the OK press go in the same post, so the record view saves the change.
    page = submit(page, field(match(page, "\\(Name: firstname\\)[^\"]*\">.*?name=\"([^\"]*)\""), "Ada") + "&" + button(page, "OK"));
    // The first OK closes the record view; this one closes the properties and saves them.
    submit(page, button(page, "OK"));
    
    DataTable info = getContextManager().get("users.admin", getCallerController()).getVariable("childInfo", getCallerController());
    assertEquals("Ada", info.rec().getString("firstname"));
    // the password field posts no value of its own, so the user logs in again with its password
    get("logout.jsp");
    assertEquals(302, login("admin", "admin").statusCode());
  }
  
  public void testPermissionRowAddedAndSaved() throws Exception
  {
    // Creates bob through the root's "register" function, so the test has a user whose permission
    // table it can change.
    getContextManager().getRoot().callFunction("register", getCallerController(), new Object[] { "bob", "bobpass1", "bobpass1", "manager", "observer", "observer" });
    login("admin", "admin");
    // Row 3 of bob's properties is the one whose record view holds the permission table.
    String page = openUserProperties("bob", 3);
    
    // the rule for all contexts stays last: select the row above it and add a row there
    Matcher row = Pattern.compile("name=\"([^\":]*:[^\":]*):(\\d+):[^\"]*\"[^>]*value=\"users\\.\\*\"").matcher(page);
    assertTrue(page, row.find());
    String prefix = row.group(1) + ":" + row.group(2) + ":";
    // That row's checkbox ticked, posted on its own first and again with "Add row", so that the
    // new row goes where the selection is.
    String selected = field(match(page, "name=\"(" + Pattern.quote(prefix) + "[^\":]*)\"[^>]*type=\"checkbox\""), "on");
    page = submit(page, selected);
    page = submit(page, selected + "&" + button(page, "Add row"));
    // The select shows the level's text, not its key, so the option is looked up by the text of
    // "observer".
    String level = Server.getPermissionChecker().getPermissionLevels().get("observer");
    // After the add, the same prefix and index address the new row: column 0 takes the mask, and
    // column 3 takes the option value whose label is the observer level's text.
    page = submit(page, field(match(page, "name=\"(" + Pattern.quote(prefix) + "[^\"]*:0:[^\"]*)\"[^>]*type=\"text\""), "users.bob.devices.*")
        + "&" + field(match(page, "name=\"(" + Pattern.quote(prefix) + "[^\"]*:3:[^\"]*)\""), match(page, "name=\"" + Pattern.quote(prefix) + "[^\"]*:3:.*?value=\"([^\"]*)\">" + Pattern.quote(level) + "<"))
        + "&" + button(page, "OK"));
    submit(page, button(page, "OK"));
    
    DataTable permissions = getContextManager().get("users.bob", getCallerController()).getVariable("permissions", getCallerController());
    DataRecord added = permissions.select("mask", "users.bob.devices.*");
    assertNotNull(permissions.toString(), added);
    // The new row is found by its mask and must hold the key of the level picked, not its shown
    // text.
    assertEquals("observer", added.getString("type"));
  }
  
  public void testEventFilterCreatedByName() throws Exception
  {
    login("admin", "admin");
    String page = expand(get("desktop.jsf").body(), "users");
    page = expand(page, "users.admin");
    // the context menu of the user's event filters, then its create action
    page = submit(page, field("webDesktopForm:j_idcl", match(page, ">" + Pattern.quote(getContextManager().get("users.admin.filters", getCallerController()).getDescription())
        + "</a></span><a class=\"iceCmdLnk contextMenuLink\"[^>]*?\\.value='([^']*)'")));
    // The script that shows the menu must be in the response before an item of the menu can be
    // clicked.
    assertTrue("the menu opens", page.contains("Ice.Menu.showPopup("));
    page = submit(page, field("webDesktopForm:j_idcl", match(page, "value='([^']*)';iceSubmit\\(form,this,event\\);[^>]*>(?:<img[^>]*>)?<span[^>]*>Create filter<")));
    // The create dialog opens from another thread, so the page is reloaded until the name field is
    // in it.
    page = await(page, "(Name: name)");
    page = submit(page, field(match(page, "name=\"([^\"]*)\"[^>]*title=\"[^\"]*\\(Name: name\\)"), "mine") + "&" + button(page, "OK"));
    
    // the new filter's configuration opens next
    assertTrue(page, await(page, "(users.admin.filters.mine)").contains("(users.admin.filters.mine)"));
    // The filter context must now exist under the entered name.
    assertNotNull(getContextManager().get("users.admin.filters.mine", getCallerController()));
  }
  
  /**
   * The menu of a variable in a device's properties lists the server's actions for it, and View
   * variable information shows its definition.
   */
  public void testVariableMenuActions() throws Exception
  {
    String page = openDevice(false);
    // The cell menu link in the row whose type is shown as "Integer" opens that variable's menu.
    page = submit(page, field("webDesktopForm:j_idcl", match(page, "title=\"Integer\">Integer</span></td>.*?class=\"iceCmdLnk cellMenu\"[^>]*?\\.value='([^']*)'")));
    // The "|" around each title make this a check for the full titles, in this order and with
    // nothing between them.
    assertTrue(page, menuItems(page).contains("|Create update history filter|SQL create query|Create report|Create tracker|Create chart|Create widget|Edit synchronization options|View change history|View variable information|View statistics|"));
    page = submit(page, field("webDesktopForm:j_idcl", menuItem(page, "View variable information")));
    page = await(page, "Variable information");
    assertEquals("Variable information", popupTitle(page));
    // The definition shown must give the variable's type as int and name it remote.
    assertTrue(page, page.contains(">int</span>") && page.contains(">remote</span>"));
  }
  
  /**
   * Create report's usage choice on a variable: the report's parameter form, a record shown a
   * field per row, comes with the defaults its bindings set, each in its own field.
   */
  public void testUsageReportFormDefaults() throws Exception
  {
    RepositoryManager rm = RepositoryManager.get();
    // Builds the usageCalculator model from the repository, which the "Variable usage" report
    // option depends on.
    rm.build(rm.getBuilder(ContextUtils.modelsContextPath("%") + ".usageCalculator"), DEFAULT_OWNER);
    String page = openDevice(false);
    page = submit(page, field("webDesktopForm:j_idcl", match(page, "title=\"Integer\">Integer</span></td>.*?class=\"iceCmdLnk cellMenu\"[^>]*?\\.value='([^']*)'")));
    page = submit(page, field("webDesktopForm:j_idcl", menuItem(page, "Create report")));
    page = await(page, "(Name: option)");
    // The option is picked by the label of its <option>, and the choice goes in the same post as
    // OK.
    page = submit(page, field(match(page, "\\(Name: option\\).*?<select[^>]*name=\"([^\"]*)\""), match(page, "<option value=\"([^\"]*)\">Variable usage<")) + "&" + button(page, "OK"));
    page = await(page, "Report template properties");
    page = submit(page, button(page, "OK"));
    page = await(page, "(Name: periodCount)");
    
    // The bindings fill in the device's path, the intUsage channel and a one-day period, each in
    // its own text field.
    assertEquals("users.admin.devices.v1", match(page, "title=\"[^\"]*\\(Name: devicePath\\)[^\"]*\" type=\"text\" value=\"([^\"]*)\""));
    assertEquals("intUsage", match(page, "title=\"[^\"]*\\(Name: channel\\)[^\"]*\" type=\"text\" value=\"([^\"]*)\""));
    assertEquals("1", match(page, "title=\"[^\"]*\\(Name: periodCount\\)[^\"]*\" type=\"text\" value=\"([^\"]*)\""));
    assertEquals("Days", match(page, "\\(Name: periodUnit\\).*?<option selected=\"selected\" value=\"[^\"]*\">([^<]*)<"));
    // a week back from now
    String dates = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - 7 * 24 * 3600000L));
    // Only the start of the value is compared, so the part after the date does not affect the
    // result.
    assertTrue(page, match(page, "\\(Name: fromDate\\).*?value=\"([^\"]*)\"").startsWith(dates));
  }
  
  /**
   * Generate event from a device's menu: its date left empty is refused, and a date typed into the
   * same field then is taken, the event firing with it.
   */
  public void testGenerateEventDateAfterRefusedOne() throws Exception
  {
    String page = openDevice(false);
    // The listener runs on another thread, and a one-element array lets it hand the event's date
    // back to the test.
    final Date[] fired = new Date[1];
    getContextManager().get("users.admin.devices.v1", getCallerController()).addEventListener("event1", new DefaultContextEventListener()
    {
      @Override
      public void handle(Event event) throws EventHandlingException
      {
        fired[0] = event.getData().rec().getDate("date");
      }
    });
    // Opens v1's context menu in the tree, through the contextMenuLink right after its label.
    page = submit(page, field("webDesktopForm:j_idcl", match(page, ">v1</a></span><a class=\"iceCmdLnk contextMenuLink\"[^>]*?\\.value='([^']*)'")));
    page = submit(page, field("webDesktopForm:j_idcl", menuItem(page, "Generate event")));
    page = await(page, "(Name: date)");
    // The field's name is kept, so the same input can be posted empty twice and then with a date.
    String date = match(page, "\\(Name: date\\).*?<input[^>]*name=\"([^\"]*)\"");
    // OK pressed twice with the date empty
    page = submit(page, field(date, "") + "&" + button(page, "OK"));
    page = submit(page, field(date, "") + "&" + button(page, "OK"));
    assertTrue(page, page.contains("Error parsing input data to required date format"));
    // The text matches the dd.MM.yyyy HH:mm:ss pattern that the assertion below parses.
    page = submit(page, field(date, "13.12.2026 10:00:00") + "&" + button(page, "OK"));
    // When the date is taken, the dialog closes and its field is gone from the page.
    assertFalse(page, page.contains("(Name: date)"));
    // The event fires off the test thread, so the test polls for up to 50 × 100 ms, five seconds
    // in all.
    for (int i = 0; i < 50 && fired[0] == null; i++)
    {
      Thread.sleep(100);
    }
    // The listener must receive the same instant as the typed text, parsed here in the JVM's
    // default time zone.
    assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse("13.12.2026 10:00:00"), fired[0]);
  }
  
  /**
   * Edit synchronization options of a variable: the update history storage time typed in the unit
   * shown beside it is the time kept, it reads back in a larger unit, and the variable's changes
   * are stored in its history.
   */
  public void testHistoryStorageTimeKept() throws Exception
  {
    String page = openSyncOptions(openDevice(false));
    String time = "\\(Name: updateHistoryStorageTime\\).*?<input[^>]*name=\"([^\"]*)\"";
    // Hours is the unit shown before anything is changed, so the 48 below means 48 hours.
    assertEquals("hours", match(page, "\\(Name: updateHistoryStorageTime\\).*?<option selected=\"selected\" value=\"([^\"]*)\""));
    page = submit(page, field(match(page, time), "48") + "&" + button(page, "OK"));
    
    page = openSyncOptions(await(page, "title=\"Integer\">Integer<"));
    // On reopening, 48 hours reads back as 2 in days, the larger unit.
    assertEquals("2", match(page, "\\(Name: updateHistoryStorageTime\\).*?<input[^>]*value=\"([^\"]*)\""));
    assertEquals("days", match(page, "\\(Name: updateHistoryStorageTime\\).*?<option selected=\"selected\" value=\"([^\"]*)\""));
    Context device = getContextManager().get("users.admin.devices.v1", getCallerController());
    DataTable value = device.getVariable("int", getCallerController());
    // The variable is changed after the storage time is set, so the change has to land in the
    // history.
    value.rec().setValue(0, 42);
    device.setVariable("int", getCallerController(), value);
    DataTable history = null;
    // The history is written off the test thread; up to 50 calls to "variableHistory", 100 ms
    // apart, wait for the first record.
    for (int i = 0; i < 50 && (history == null || history.getRecordCount() == 0); i++)
    {
      Thread.sleep(100);
      history = getContextManager().get("utilities", getCallerController()).callFunction("variableHistory", getCallerController(), new Object[] { device.getPath(), "int" });
    }
    assertEquals(history.toString(), 42, history.rec().getInt("int").intValue());
  }
  
  /**
   * Opens the Integer variable's cell menu and its "Edit synchronization options" item, then waits
   * for the storage time field.
   */
  private String openSyncOptions(String page) throws IOException, InterruptedException
  {
    page = submit(page, field("webDesktopForm:j_idcl", match(page, "title=\"Integer\">Integer</span></td>.*?class=\"iceCmdLnk cellMenu\"[^>]*?\\.value='([^']*)'")));
    page = submit(page, field("webDesktopForm:j_idcl", menuItem(page, "Edit synchronization options")));
    return await(page, "(Name: updateHistoryStorageTime)");
  }
  
  /**
   * The menu of an event in a device's event history has the server's actions for it as related
   * actions, View event definition shows the event's definition, and Create report asks its
   * options in a record and makes the event's report with the limit chosen.
   */
  public void testEventMenuActions() throws Exception
  {
    String page = openDevice(true);
    // The last cellMenu link before "Ada, 36, null", with no other cellMenu in between, is the
    // menu of the event openDevice generated. The (?!cellMenu) guard keeps the match inside that
    // event's row.
    String event = "cellMenu\"[^>]*?\\.value='([^']*)'[^>]*>&gt;</a>(?:(?!cellMenu).)*?>Ada, 36, null<";
    page = submit(page, field("webDesktopForm:j_idcl", match(page, event)));
    assertTrue(page, menuItems(page).contains("|Related actions|Acknowledgement event|Delete event|Create alert|Create filter|Create report|Create chart|View event definition|"));
    page = submit(page, field("webDesktopForm:j_idcl", menuItem(page, "View event definition")));
    page = await(page, "Event definition information");
    assertEquals("Event definition information", popupTitle(page));
    assertTrue(page, page.contains(">event1</span>") && page.contains(">Event 1</span>"));
    // Closes the definition popup so the event's menu can be opened again.
    page = submit(page, button(page, "OK"));
    
    // Create report asks its period and limit, then the report's template, and makes the report
    page = submit(page, field("webDesktopForm:j_idcl", match(page, event)));
    page = submit(page, field("webDesktopForm:j_idcl", menuItem(page, "Create report")));
    page = await(page, "(Name: limit)");
    assertEquals("Parameters", popupTitle(page));
    // 7 goes into the limit field; the report's expression must end with it below.
    page = submit(page, field(match(page, "name=\"([^\"]*)\"[^>]*title=\"[^\"]*\\(Name: limit\\)"), "7") + "&" + button(page, "OK"));
    page = await(page, "Report template properties");
    // The report opens after this OK, but on a later render, so a fresh desktop.jsf is awaited for
    // its export dialog.
    submit(page, button(page, "OK"));
    // the report is shown: it asks its export format
    assertEquals("Select export format", popupTitle(await(get("desktop.jsf").body(), "Select export format")));
    DataTable report = getContextManager().get("users.admin.reports.event1", getCallerController()).getVariable("childInfo", getCallerController());
    // The expression must end with ", 7)}", which shows the chosen limit went in as the last
    // argument.
    assertTrue(report.rec().getString("expression"), report.rec().getString("expression").endsWith(", 7)}"));
  }
  
  /**
   * Launch widget opens a tab with the widget player applet: the jars of its archive are served
   * with the applet's classes, and the applet hosted from them alone with the page's parameters
   * (no browser here runs applets) connects to the server and shows the widget.
   */
  public void testLaunchedWidgetAppletPlaysFromServedJars() throws Exception
  {
    // A 420×300 root panel with one label is built in code, and its XML export becomes the
    // widget's template.
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    template.getRootPanel().setWidth(420);
    template.getRootPanel().setHeight(300);
    WLabel label = new WLabel("label1");
    label.setText("Hello widget");
    template.getRootPanel().add(label);
    Widget bean = new Widget();
    bean.setName("w1");
    bean.setType(Widget.TYPE_ABSOLUTE);
    bean.setTemplate(WidgetExport.exportToXML(template));
    // The widget is created through the "create" function of the owner's widgets context, taking
    // the bean as its data table.
    getContextManager().get(ContextUtils.widgetsContextPath(DEFAULT_OWNER), getCallerController()).callFunction("create", getCallerController(), bean.toDataTable());
    
    login("admin", "admin");
    String page = expand(get("desktop.jsf").body(), "users");
    page = expand(page, "users.admin");
    page = expand(page, "users.admin.widgets");
    // the widget's default action launches it
    page = submit(page, field("webDesktopForm:j_idcl", match(page, "value='([^']*)';iceSubmit\\(form,this,event\\);[^>]*>w1<")));
    // The launch response is awaited until it holds an <applet> element, which is then cut out
    // whole.
    String applet = match(await(page, "<applet"), "(<applet.*?</applet>)");
    
    File dir = Files.createTempDirectory("applet").toFile();
    List<URL> jars = new ArrayList<URL>();
    // The archive attribute lists jars separated by commas. Each is fetched relative to /wd/ and
    // saved under its last path segment, and the saved files become the class path.
    for (String archive : attribute(applet, "archive").split(","))
    {
      HttpResponse<byte[]> jar = client.send(HttpRequest.newBuilder(uri(archive)).build(), HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(archive, 200, jar.statusCode());
      File file = new File(dir, archive.substring(archive.lastIndexOf('/') + 1));
      Files.write(file.toPath(), jar.body());
      jars.add(file.toURI().toURL());
    }
    final Map<String, String> parameters = new HashMap<String, String>();
    Matcher param = Pattern.compile("<param name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(applet);
    while (param.find())
    {
      parameters.put(param.group(1), param.group(2));
    }
    
    // the applet's classes and the libraries they load come from the served jars only
    final JFrame frame = new JFrame();
    // With the platform loader as parent, no class on the test's own class path can stand in for
    // one missing from the served jars.
    try (URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[jars.size()]), ClassLoader.getPlatformClassLoader()))
    {
      final JApplet player = (JApplet) loader.loadClass(attribute(applet, "code")).getConstructor().newInstance();
      // The stub gives the applet the parameters taken from the page; the document base, code base
      // and applet context are null, since no browser hosts it.
      player.setStub(new AppletStub()
      {
        public boolean isActive()
        {
          return true;
        }
        
        public URL getDocumentBase()
        {
          return null;
        }
        
        public URL getCodeBase()
        {
          return null;
        }
        
        public String getParameter(String name)
        {
          return parameters.get(name);
        }
        
        public AppletContext getAppletContext()
        {
          return null;
        }
        
        public void appletResize(int width, int height)
        {
        }
      });
      // The frame is built and shown on the Swing event thread, and invokeAndWait returns only
      // once the frame is visible.
      SwingUtilities.invokeAndWait(() -> {
        frame.add(player);
        frame.setSize(420, 300);
        frame.setVisible(true);
      });
      // as the applet host does: init, start, then the applet laid out on the event thread
      player.init();
      player.start();
      SwingUtilities.invokeAndWait(player::validate);
      
      // The label has to be showing and laid out with a positive width, so finding the component
      // alone is not enough.
      TestUtils.wait(60000, 100, "the widget's label shown by the applet", () -> {
        JLabel shown = find(player, JLabel.class);
        return shown != null && "Hello widget".equals(shown.getText()) && shown.isShowing() && shown.getWidth() > 0;
      });
      player.stop();
      player.destroy();
    }
    finally
    {
      // Runs on success and on failure alike: the frame is disposed on the event thread and the
      // saved jars are deleted.
      SwingUtilities.invokeAndWait(frame::dispose);
      FileUtils.deleteQuietly(dir);
    }
  }
  
  /**
   * A depth-first search that returns the first component of the type in child order; a match is
   * returned without looking inside it, and null means no component of the type is there.
   */
  private static <T> T find(Container container, Class<T> type)
  {
    for (Component component : container.getComponents())
    {
      if (type.isInstance(component))
      {
        return type.cast(component);
      }
      T found = component instanceof Container ? find((Container) component, type) : null;
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }
  
  /**
   * A report shown from the web desktop (its default action) asks for the export format; exported
   * as CSV, it is written in the desktop's style/temp folder and served from there.
   */
  public void testReportExportedAsCsv() throws Exception
  {
    RepositoryManager rm = RepositoryManager.get();
    // Builds the users report for the owner from its repository builder, so the reports node has a
    // report to show.
    rm.build(rm.getBuilder(ContextUtils.reportsContextPath("%") + "." + ReportsContext.REPORT_USERS), DEFAULT_OWNER);
    login("admin", "admin");
    String page = expand(get("desktop.jsf").body(), "users");
    page = expand(page, "users.admin");
    page = expand(page, "users.admin.reports");
    String report = getContextManager().get(ContextUtils.reportContextPath(DEFAULT_OWNER, ReportsContext.REPORT_USERS), getCallerController()).getDescription();
    page = submit(page, field("webDesktopForm:j_idcl", match(page, "value='([^']*)';iceSubmit\\(form,this,event\\);[^>]*>" + Pattern.quote(report) + "<")));
    page = await(page, "CSV (*.csv)");
    assertEquals("Select export format", popupTitle(page));
    // The radio group's name, captured from the input in front of the "CSV (" label.
    String csv = match(page, "<input[^>]*name=\"([^\"]*)\"[^>]*type=\"radio\" value=\"([^\"]*)\" /><label[^>]*>CSV \\(");
    // The radio's value goes in place of the group's name, together with OK.
    page = submit(page, field(csv, match(page, "type=\"radio\" value=\"([^\"]*)\" /><label[^>]*>CSV \\(")) + "&" + button(page, "OK"));
    
    // the browser is sent to the written file
    String url = match(await(page, "window.open("), "window\\.open\\('(style/temp/[^']*\\.csv)'");
    HttpResponse<String> exported = get(url);
    assertEquals(200, exported.statusCode());
    // The served file must contain "admin", which shows the report's users ended up in it.
    assertTrue(exported.body(), exported.body().contains("admin"));
  }
  
  /**
   * A virtual device of admin's shown in the desktop: its properties, or its event history with an
   * event of its own; the server's actions for variables and events are those a start outside
   * testing mode registers.
   */
  private String openDevice(boolean events) throws Exception
  {
    // Registers the server's actions for variables and events, which the menus checked in the
    // tests list.
    EntityRelatedActionsHelper.initVariableActions();
    EntityRelatedActionsHelper.initEventActions();
    Context device = createVirtualDevice("v1");
    // The data "Ada", 36 and null come back in the event history as the text "Ada, 36, null",
    // which later steps wait for and match on.
    device.callFunction("generateEvent", getCallerController(), new Object[] { "event1", 2, "Ada", 36, null });
    login("admin", "admin");
    String page = expand(get("desktop.jsf").body(), "users");
    page = expand(page, "users.admin");
    page = expand(page, "users.admin.devices");
    if (!events)
    {
      // the device's default action opens its properties
      page = submit(page, field("webDesktopForm:j_idcl", match(page, "value='([^']*)';iceSubmit\\(form,this,event\\);[^>]*>" + Pattern.quote(device.getDescription()) + "<")));
      return await(page, "Device configuration - ");
    }
    // For events, the device's context menu is opened rather than its default action, and "Monitor
    // related events" is chosen from it.
    page = submit(page, field("webDesktopForm:j_idcl", match(page, ">" + Pattern.quote(device.getDescription()) + "</a></span><a class=\"iceCmdLnk contextMenuLink\"[^>]*?\\.value='([^']*)'")));
    page = submit(page, field("webDesktopForm:j_idcl", menuItem(page, "Monitor related events")));
    page = await(page, device.getDescription() + " - Events");
    // History is loaded only after "Reload history" is pressed, so the event generated above shows
    // only after this press.
    page = submit(page, button(page, "Reload history"));
    return await(page, ">Ada, 36, null<");
  }
  
  /**
   * The titles of the menus' items, each followed by '|'.
   */
  private static String menuItems(String page)
  {
    // Starts with "|" so that a contains check on the result matches whole titles; any span inside
    // a link counts, so titles A and B give "|A|B|".
    StringBuilder items = new StringBuilder("|");
    Matcher m = Pattern.compile("<span[^>]*>([^<]*)</span></a>").matcher(page);
    while (m.find())
    {
      items.append(m.group(1)).append('|');
    }
    return items.toString();
  }
  
  private static String menuItem(String page, String title)
  {
    // The j_idcl value of the menu item with that title, which may have an icon before it.
    return match(page, "value='([^']*)';iceSubmit\\(form,this,event\\);[^>]*>(?:<img[^>]*>)?<span[^>]*>" + Pattern.quote(title) + "<");
  }
  
  /**
   * An action's message shows before its next dialog: adding a JMX device with nothing listening
   * says "Connection error", and the connection properties come once that is closed.
   */
  public void testConnectionErrorBeforeConnectionProperties() throws Exception
  {
    login("admin", "admin");
    String page = expand(get("desktop.jsf").body(), "users");
    page = expand(page, "users.admin");
    // the default action of the devices node adds a device
    String devices = getContextManager().get("users.admin.devices", getCallerController()).getDescription();
    page = submit(page, field("webDesktopForm:j_idcl", match(page, "value='([^']*)';iceSubmit\\(form,this,event\\);[^>]*>" + Pattern.quote(devices) + "<")));
    page = await(page, "(Name: driver)");
    // Picking the driver is posted without a button, and the page that comes back has the name
    // field.
    page = submit(page, field(match(page, "\\(Name: driver\\).*?<select[^>]*name=\"([^\"]*)\""), match(page, "<option value=\"([^\"]*)\">JMX")));
    page = await(page, "(Name: name)");
    // The post that adds the device returns before the connection attempt, so its page is not
    // used.
    submit(page, field(match(page, "\\(Name: name\\).*?<input[^>]*name=\"([^\"]*)\""), "jmx1") + "&" + button(page, "OK"));
    
    // the message, still shown a moment later: the action waits until it is closed
    page = await(get("desktop.jsf").body(), "Connection refused");
    // The popup is checked again after a second, and it must still be showing.
    Thread.sleep(1000);
    page = get("desktop.jsf").body();
    assertEquals("Connection error", popupTitle(page));
    page = submit(page, button(page, "OK"));
    page = await(page, "(Name: port)");
    assertEquals("Connection properties", popupTitle(page));
    // Cancel leaves the dialog, so no JMX device is created.
    submit(page, button(page, "Cancel"));
  }
  
  private static String popupTitle(String page)
  {
    // The title is the text inside the two spans of the modal popup's handle.
    return match(page, "id=\"webDesktopForm:modalPopupHandle\"><span[^>]*><span[^>]*>([^<]*)<");
  }
  
  /**
   * Expands the users node, clicks the user (its default action opens its properties) and opens
   * the data record view of the property in the given row.
   */
  private String openUserProperties(String user, int row) throws IOException, InterruptedException
  {
    String page = expand(get("desktop.jsf").body(), "users");
    page = submit(page, field("webDesktopForm:j_idcl", match(page, "value='([^']*)';iceSubmit\\(form,this,event\\);[^>]*>" + user + "<")));
    page = await(page, "dataRecord");
    // Posts the "..." button of the given row, which opens that property's data record view.
    return submit(page, field(match(page, "name=\"([^\"]*:" + row + ":[^\"]*)\"[^>]*value=\"\\.\\.\\.\""), "..."));
  }
  
  private String expand(String page, String path) throws IOException, InterruptedException
  {
    // The node's title reads "- path (...)", and its onclick assigns the node's id to the _idtn
    // hidden field, which is captured here.
    String node = match(page, "- " + Pattern.quote(path) + " \\([^)]*\\)\">.*?_idtn'\\]\\.value='([^']*)'");
    // The name of that hidden field and the node's id go in one post, which expands the node.
    return submit(page, field(match(page, "\\['([^']*_idtn)'\\]"), node));
  }
  
  /**
   * The page once the text shows in it: actions open their dialogs from another thread.
   */
  private String await(String page, String text) throws IOException, InterruptedException
  {
    // Reloads at most 50 times, 200 ms apart, ten seconds in all. A page that never shows the text
    // is returned anyway, and the caller's next match fails on it.
    for (int i = 0; i < 50 && !page.contains(text); i++)
    {
      Thread.sleep(200);
      page = get("desktop.jsf").body();
    }
    return page;
  }
  
  private static String match(String page, String regex)
  {
    // DOTALL lets ".*?" span lines of HTML. A missing match fails the test with the regex as the
    // message; otherwise group 1 of the first match is returned.
    Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(page);
    assertTrue(regex, m.find());
    return m.group(1);
  }
  
  /**
   * The button as a browser posts it: a disabled one (class iceCmdBtn-dis) cannot be pressed.
   */
  private static String button(String page, String value)
  {
    // The class has to be exactly "iceCmdBtn" followed by a closing quote, so a button with class
    // "iceCmdBtn-dis" never matches.
    return field(match(page, "<input class=\"iceCmdBtn\"[^>]*name=\"([^\"]*)\"[^>]*type=\"submit\" value=\"" + value + "\""), value);
  }
  
  private static String field(String name, String value)
  {
    // The name and the value are encoded separately, so an "&" or "=" inside either one does not
    // split the pair.
    return URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
  
  /**
   * Posts the desktop form as a browser does: every text and hidden field and every selection
   * with its value, the given fields in place of theirs.
   */
  private String submit(String page, String fields) throws IOException, InterruptedException
  {
    StringBuilder form = new StringBuilder(fields);
    // Only the desktop form's inputs are gathered, from its opening tag up to the first "</form>".
    String body = page.substring(page.indexOf("<form action=\"/wd/desktop.jsf\" enctype"), page.indexOf("</form>"));
    Matcher m = Pattern.compile("<input[^>]*>|<select.*?</select>", Pattern.DOTALL).matcher(body);
    while (m.find())
    {
      String element = m.group();
      String name = attribute(element, "name");
      String value = element.startsWith("<select") ? attribute(element.replaceFirst("(?s).*?(<option selected|<option)", ""), "value") : attribute(element, "value");
      // Checkboxes, radios and buttons go only in the given fields, and any element the caller
      // already gives, matched by its encoded name followed by "=", is left out.
      if (name != null && value != null && element.matches("(?s)<select.*|.*type=\"(text|hidden)\".*") && !fields.contains(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="))
      {
        // Entities are decoded with &amp; last, so "&amp;lt;" becomes "&lt;" and not "<".
        form.append('&').append(field(name, value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")));
      }
    }
    return client.send(HttpRequest.newBuilder(uri("desktop.jsf")).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
        HttpResponse.BodyHandlers.ofString()).body();
  }
  
  private static String attribute(String element, String name)
  {
    // The leading space keeps an attribute whose name only ends in the same text from matching; a
    // missing attribute gives null.
    Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(element);
    return m.find() ? m.group(1) : null;
  }
  
  public void testWrongPasswordStaysOnLoginPage() throws Exception
  {
    HttpResponse<String> login = login("admin", "wrong");
    // A failed login gets the login page back with a 200 rather than a redirect.
    assertEquals(200, login.statusCode());
    assertTrue(login.body(), login.body().contains("loginForm"));
    
    // the desktop still needs a login
    assertTrue(get("desktop.jsf").body().contains("loginForm"));
  }
  
  /**
   * A path that starts with a static prefix but climbs out of it with ".." reaches the desktop in
   * the container, so it is neither a style nor a public image and still needs a login.
   */
  public void testParentSegmentsAfterStaticPrefixStillNeedLogin() throws Exception
  {
    get("");
    // Both paths climb out of a static prefix with "..", and each must still answer with the login
    // form.
    for (String path : new String[] { "style/../desktop.jsf", "style/img/../../desktop.jsf" })
    {
      assertTrue(path, get(path).body().contains("loginForm"));
    }
  }
  
  private HttpResponse<String> login(String username, String password) throws IOException, InterruptedException
  {
    get("");
    String form = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
    // The credentials are posted to index.jsp; a success is a 302, which the client does not
    // follow.
    return client.send(HttpRequest.newBuilder(uri("index.jsp")).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString());
  }
  
  private HttpResponse<String> get(String page) throws IOException, InterruptedException
  {
    return client.send(HttpRequest.newBuilder(uri(page)).build(), HttpResponse.BodyHandlers.ofString());
  }
  
  private URI uri(String page)
  {
    // Every page is addressed relative to /wd/ on the non-SSL port.
    return URI.create("http://localhost:" + port + "/wd/" + page);
  }
  
  private static int freePort()
  {
    // Port 0 lets the system pick a free port; the socket is closed on return, so the port is only
    // known to be free at that moment.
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
