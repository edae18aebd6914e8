package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.client.action.DefaultExecutors;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.tests.ServerTestCase;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The widget templates of the network management, widgets and SCADA plugins build for a user, and
 * a SCADA demo widget launched from the desktop client shows its demo device's value; an IP host's
 * information widget open in the client follows its services (needs a display).
 */
public class TestScadaWidgets extends ServerTestCase
{
  /**
   * Each name must have exactly one builder under a widgets path, or the size check below fails.
   */
  private static final List<String> WIDGETS = Arrays.asList("networkManagerQuickStart", "hostInfo", "apacheInfo", "vmWareInfo", "printerInfo", "wirelessInfo", "periodSelector",
      "filterPlant", "chartsDemo", "componentsDemo", "bindingsDemo", "scriptsDemo", "svgDemo", "bottlingLine", "bottles", "buildingAutomation", "scadaQuickStart");
  
  private int clientPort;
  
  private RemoteServerController client;
  
  public TestScadaWidgets()
  {
    super(SetupType.FULL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.netmanagement");
    fixture.addPluginToLoad(ScadaContextPlugin.ID);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.device.ip");
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    // Port 0 takes a free port. The socket is closed before the server binds that port for its
    // clients.
    try (ServerSocket socket = new ServerSocket(0))
    {
      clientPort = socket.getLocalPort();
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
    config.setClientPort(clientPort);
    config.setNonSecureClientCommunicationEnabled(false);
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // Windows are disposed on the event thread and waited for, so no window left over from one
    // test satisfies another test's window checks.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (Window window : Window.getWindows())
        {
          window.dispose();
        }
      }
    });
    if (client != null)
    {
      client.disconnect();
    }
    super.tearDown();
  }
  
  public void testTemplatesBuildAndShowDeviceValue() throws Exception
  {
    RepositoryManager rm = RepositoryManager.get();
    List<String> built = new ArrayList<String>();
    List<String> failed = new ArrayList<String>();
    for (ResourceBuilder builder : rm.getBuilders())
    {
      // A name alone may match builders of other paths, so only widget builders are taken.
      if (WIDGETS.contains(builder.getName()) && builder.getPathPattern().contains(".widgets"))
      {
        rm.build(builder, DEFAULT_OWNER);
        built.add(builder.getName());
        // A build that leaves nothing behind is collected by name, so the assertion lists the
        // failures.
        if (!rm.exists(builder, DEFAULT_OWNER))
        {
          failed.add(builder.getName());
        }
      }
    }
    assertEquals(WIDGETS.size(), built.size());
    // Compared as a string so a failure shows the names.
    assertEquals("[]", failed.toString());
    
    rm.build(rm.getBuilder(ContextUtils.devicesContextPath("%") + "." + ScadaContextPlugin.DEVICE_NAME), DEFAULT_OWNER);
    // the driver defines its variables once connected, and a sync still queued would read them back
    DeviceContext device = (DeviceContext) getServerContext(ContextUtils.deviceContextPath(DEFAULT_OWNER, ScadaContextPlugin.DEVICE_NAME));
    // Waits up to 60 s.
    waitForSync(device, 60000);
    device.setVariableField("int", "int", 42, getCaller());
    
    // The client resources are initialized before any client window is opened.
    ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);
    client = new RemoteServerController(new RemoteServer("localhost", clientPort, DEFAULT_OWNER, DEFAULT_OWNER), true);
    client.connect();
    client.login();
    // The executors let the client carry out the commands the launch action sends.
    DefaultExecutors.registerAll();
    InvokeActionOperation.invoke("launch", client.getContextManager().get(ContextUtils.widgetContextPath(DEFAULT_OWNER, "bottlingLine")), client, null);
    
    TestUtils.wait(60000, 100, "the bottling line showing the demo device's 42", new Condition()
    {
      public boolean check()
      {
        for (Window window : Window.getWindows())
        {
          // Only showing windows count. The label must read exactly 42.
          if (window.isShowing() && hasLabel(window, "42"))
          {
            return true;
          }
        }
        return false;
      }
    });
  }
  
  public void testOpenHostInfoFollowsServices() throws Exception
  {
    // Port 0 takes a free port for the HTTP service the device checks.
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    http.createContext("/", exchange -> {
      // The length 2 matches the two bytes of "up".
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("up".getBytes());
      exchange.close();
    });
    http.start();
    try
    {
      RepositoryManager rm = RepositoryManager.get();
      for (ResourceBuilder builder : rm.getBuilders())
      {
        if (builder.getName().equals("hostInfo") && builder.getPathPattern().contains(".widgets"))
        {
          rm.build(builder, DEFAULT_OWNER);
        }
      }
      final DeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "web", "Web", "com.renretec.linkserver.plugin.device.ip", true);
      DataTable address = device.getVariable("connectionProperties", getCaller());
      address.rec().setValue("address", "localhost");
      device.setVariable("connectionProperties", getCaller(), address);
      DataTable httpSettings = device.getVariable("httpSettings", getCaller());
      // 2000 ms is the HTTP check's timeout.
      httpSettings.rec().setValue("enabled", true).setValue("port", http.getAddress().getPort()).setValue("timeout", 2000);
      device.setVariable("httpSettings", getCaller(), httpSettings);
      DataTable snmpSettings = device.getVariable("snmpSettings", getCaller());
      // With SNMP off, the HTTP check alone sets the service state asserted.
      snmpSettings.rec().setValue("enabled", false);
      device.setVariable("snmpSettings", getCaller(), snmpSettings);
      device.requestSynchronization(true);
      waitForHttp(device, IpHostDeviceDriver.COLOR_ONLINE);
      
      ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);
      client = new RemoteServerController(new RemoteServer("localhost", clientPort, DEFAULT_OWNER, DEFAULT_OWNER), true);
      client.connect();
      client.login();
      DefaultExecutors.registerAll();
      // The host information widget is reached as an action of the device, named after its owner.
      InvokeActionOperation.invoke("widget_" + DEFAULT_OWNER + "_hostInfo", client.getContextManager().get(device.getPath()), client, null);
      waitForShownHttp(IpHostDeviceDriver.COLOR_ONLINE);
      
      // The service is stopped and a new synchronization requested, so the state goes offline and
      // the open widget must follow it.
      http.stop(0);
      device.requestSynchronization(true);
      waitForHttp(device, IpHostDeviceDriver.COLOR_OFFLINE);
      waitForShownHttp(IpHostDeviceDriver.COLOR_OFFLINE);
    }
    finally
    {
      http.stop(0);
    }
  }
  
  private void waitForHttp(final DeviceContext device, final Color color)
  {
    TestUtils.wait(60000, 100, "the device's HTTP service in " + color, new Condition()
    {
      public boolean check()
      {
        try
        {
          return color.equals(device.getVariable("services", getCaller()).rec().getValue("http"));
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    });
  }
  
  private static void waitForShownHttp(final Color color)
  {
    TestUtils.wait(60000, 100, "the open host information widget showing the HTTP service in " + color, new Condition()
    {
      public boolean check()
      {
        for (Window window : Window.getWindows())
        {
          if (window.isShowing() && showsHttp(window, color))
          {
            return true;
          }
        }
        return false;
      }
    });
  }
  
  private static boolean showsHttp(Component c, Color color)
  {
    if (c instanceof DataTableEditor)
    {
      DataTable shown = ((DataTableEditor) c).getDataTable();
      // The table must have a record and an http field before its value is read.
      return shown != null && shown.getRecordCount() > 0 && shown.getFormat().hasField("http") && color.equals(shown.rec().getValue("http"));
    }
    if (c instanceof Container)
    {
      for (Component child : ((Container) c).getComponents())
      {
        if (showsHttp(child, color))
        {
          return true;
        }
      }
    }
    return false;
  }
  
  private static boolean hasLabel(Component c, String text)
  {
    if (c instanceof JLabel && text.equals(((JLabel) c).getText()))
    {
      return true;
    }
    if (c instanceof Container)
    {
      for (Component child : ((Container) c).getComponents())
      {
        if (hasLabel(child, text))
        {
          return true;
        }
      }
    }
    return false;
  }
}
