/*
 * Starts a JDK HttpServer on a free localhost port and aims the HTTP plugin at it twice: through a
 * device whose connectionProperties point at the server and whose http variable is polled after
 * synchronization, and through HttpMonitor alone. Each server is stopped in finally so a failed
 * assertion does not leave it bound.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.tests.ServerTestCase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new HTTP device pointed at an HTTP server on this machine defines its http variable and reads
 * the server's reply.
 */
public class TestHttpDeviceSync extends ServerTestCase
{
  private static final String HTTP_PLUGIN = "com.renretec.linkserver.plugin.device.http";
  
  public TestHttpDeviceSync()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(HTTP_PLUGIN);
  }
  
  public void testDeviceReadsHttpVariable() throws Exception
  {
    final AtomicInteger requests = new AtomicInteger();
    // Port 0 picks a free port, read back later through getAddress.
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Counts requests so the test can show the reply came from this server.
    http.createContext("/", exchange -> {
      requests.incrementAndGet();
      byte[] body = "ok".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    http.start();
    try
    {
      // The device is created in the owner's devices context; its connectionProperties are edited
      // and written back before synchronization is requested.
      DevicesContext devices = (DevicesContext) getContextManager().get(ContextUtils.devicesContextPath(DEFAULT_OWNER), getCaller());
      final DefaultDeviceContext device = (DefaultDeviceContext) Server.getDeviceManager().create(devices, "web", "web", HTTP_PLUGIN, true);
      DataTable props = device.getVariable("connectionProperties", getCaller());
      props.rec().setValue("address", "localhost");
      props.rec().setValue("port", http.getAddress().getPort());
      device.setVariable("connectionProperties", getCaller(), props);
      device.requestSynchronization();
      
      // Polls every 100 ms for up to 20000 ms; a missing or unreadable variable counts as not
      // ready rather than a failure.
      TestUtils.wait(20000, 100, "No http variable read", new Condition()
      {
        @Override
        public boolean check()
        {
          try
          {
            return device.getVariableDefinition("http") != null && device.getVariable("http", getCaller()).rec().getBoolean("successful");
          }
          catch (Exception ex)
          {
            return false;
          }
        }
      });
      assertEquals(Integer.valueOf(200), device.getVariable("http", getCaller()).rec().getInt("replyCode"));
      // At least one request proves the device reached this server.
      assertTrue(requests.get() > 0);
    }
    finally
    {
      http.stop(0);
    }
  }
  
  public void testReplyHeadersAndTimeReachResultTable() throws Exception
  {
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    http.createContext("/", exchange -> {
      try
      {
        // The 200 ms delay sets a lower bound for the time asserted below.
        Thread.sleep(200);
      }
      catch (InterruptedException ex)
      {
      }
      exchange.getResponseHeaders().add("X-Probe", "yes");
      // Length 2 matches the two bytes of ok.
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("ok".getBytes());
      exchange.close();
    });
    http.start();
    try
    {
      // Only the port is set; the monitor runs against localhost with no device involved.
      DataRecord settings = new DataTable(HttpServiceDefinition.VFT_CONNECTION_PROPERTIES, true).rec();
      settings.setValue("port", http.getAddress().getPort());
      HttpMonitoringResult result = HttpMonitor.create("localhost", settings, 5000).execute();
      DataTable headers = result.asDataTable().rec().getDataTable("headers");
      boolean found = false;
      for (DataRecord each : headers)
      {
        // Names are compared ignoring case because the JDK server may change the case of header
        // names it sends.
        found |= "X-Probe".equalsIgnoreCase(each.getString("name")) && "yes".equals(each.getString("value"));
      }
      assertTrue(found);
      assertTrue(result.asDataTable().rec().getInt("time") >= 200);
    }
    finally
    {
      http.stop(0);
    }
  }
}
