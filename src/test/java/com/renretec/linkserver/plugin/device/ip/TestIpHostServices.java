package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An IP host's TCP and HTTP services report success against servers on this machine and failure
 * against a closed port; its ping reports its own result. An HTTP service that answers shows
 * online in the device's services status.
 */
public class TestIpHostServices extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.ip";
  
  public TestIpHostServices()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(DRIVER);
  }
  
  public void testServicesReportSuccessAndFailure() throws Exception
  {
    int closed;
    // Nothing listens on this port once the probe socket closes, so connecting to it fails.
    try (ServerSocket socket = new ServerSocket(0))
    {
      closed = socket.getLocalPort();
    }
    final ServerSocket tcp = new ServerSocket(0);
    // Greets each client and closes it; the loop ends when tcp is closed in finally and accept
    // throws.
    Thread server = new Thread(() -> {
      while (!tcp.isClosed())
      {
        try (Socket client = tcp.accept())
        {
          client.getOutputStream().write("hello\r\n".getBytes());
        }
        catch (IOException ex)
        {
          // closed
        }
      }
    });
    // A daemon thread cannot keep the JVM running.
    server.setDaemon(true);
    server.start();
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    http.createContext("/", exchange -> {
      // The length 2 matches the body written next.
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("ok".getBytes());
      exchange.close();
    });
    http.start();
    try
    {
      final DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "host", "Host", DRIVER, true);
      // the ping fails for want of raw sockets, and its read then falls back to the other services:
      // the SNMP service, disabled as it is, connects to the host, and its default timeouts (15 s
      // with no agent) held every synchronization; short ones, set before the host has its address
      DataTable snmpSettings = device.getVariable("snmpSettings", getCaller());
      snmpSettings.rec().setValue("enabled", false).setValue("retries", 1).setValue("timeout", 500L);
      device.setVariable("snmpSettings", getCaller(), snmpSettings);
      setField(device, "connectionProperties", "address", "localhost");
      DataTable tcpSettings = device.getVariable("tcpSettings", getCaller());
      // Each TCP service reports into a variable named genericTcp plus its port.
      tcpSettings.addRecord().setValue("port", tcp.getLocalPort()).setValue("timeout", 2000L);
      tcpSettings.addRecord().setValue("port", closed).setValue("timeout", 2000L);
      device.setVariable("tcpSettings", getCaller(), tcpSettings);
      DataTable httpSettings = device.getVariable("httpSettings", getCaller());
      httpSettings.rec().setValue("enabled", true).setValue("port", http.getAddress().getPort()).setValue("timeout", 2000);
      device.setVariable("httpSettings", getCaller(), httpSettings);
      setField(device, "pingSettings", "enabled", true);
      device.requestSynchronization(true);
      
      waitForResult(device, "genericTcp" + tcp.getLocalPort(), true);
      waitForResult(device, "genericTcp" + closed, false);
      waitForResult(device, "http", true);
      // The ping may succeed; only a failure is checked.
      try
      {
        device.callFunction("ping", getCaller());
      }
      catch (ContextException ex)
      {
        // without raw sockets the ping fails on its own, not on its settings
        assertFalse(ex.getMessage(), ex.getMessage().contains("pingCount"));
      }
      
      // The HTTP service now points at the port where nothing listens.
      setField(device, "httpSettings", "port", closed);
      device.requestSynchronization(true);
      waitForResult(device, "http", false);
    }
    finally
    {
      http.stop(0);
      // Closing the socket also stops the accept thread.
      tcp.close();
    }
  }
  
  public void testAnsweringHttpServiceShowsOnline() throws Exception
  {
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    http.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("up".getBytes());
      exchange.close();
    });
    http.start();
    try
    {
      final DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "web", "Web", DRIVER, true);
      setField(device, "connectionProperties", "address", "localhost");
      DataTable httpSettings = device.getVariable("httpSettings", getCaller());
      httpSettings.rec().setValue("enabled", true).setValue("port", http.getAddress().getPort()).setValue("timeout", 2000);
      device.setVariable("httpSettings", getCaller(), httpSettings);
      setField(device, "snmpSettings", "enabled", false);
      device.requestSynchronization(true);
      
      waitForResult(device, "http", true);
      // Waiting for the whole synchronization lets the services status take in the http result.
      waitForSync(device, 30000);
      assertEquals("up", device.getVariable("http", getCaller()).rec().getString("reply"));
      // The services status holds a colour per service.
      assertEquals(IpHostDeviceDriver.COLOR_ONLINE, device.getVariable("services", getCaller()).rec().getValue("http"));
    }
    finally
    {
      http.stop(0);
    }
  }
  
  private void setField(DefaultDeviceContext device, String variable, String field, Object value) throws Exception
  {
    DataTable table = device.getVariable(variable, getCaller());
    table.rec().setValue(field, value);
    device.setVariable(variable, getCaller(), table);
  }
  
  /**
   * Waits until the service result variable reports success, or failure with its error.
   */
  private void waitForResult(final DefaultDeviceContext device, final String variable, final boolean successful)
  {
    // Polls every 100 ms, up to 60 s.
    TestUtils.wait(60000, 100, "No " + (successful ? "success" : "failure") + " in " + variable, new Condition()
    {
      @Override
      public boolean check()
      {
        try
        {
          DataRecord result = device.getVariable(variable, getCaller()).rec();
          // A failure counts only with an error text; an exception, as before the variable is
          // defined, counts as not yet.
          return successful == result.getBoolean("successful") && (successful || result.getString("error") != null);
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    });
  }
}
