/*
 * Starts the server with the syslog plugin, which a fixture hook configures to listen on a UDP
 * port picked before startup. The test then stops the server, binds that port itself, starts again
 * and checks that a datagram still becomes an event. The port field is set once in the constructor
 * and is read by both the hook and the test. The hook writes the port into the plugin's global
 * config after the context tree loads, before the plugin listens.
 */
package com.renretec.linkserver.plugin.context.syslog;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerFixture;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The syslog listener, on a free UDP port set in the plugin's settings before it starts, lets go
 * of its port when the server stops, so the next start in the same process listens on it again.
 */
public class TestSyslogListener extends ServerTestCase
{
  /**
   * The UDP port for the listener, fixed for the whole test so both starts use the same one.
   */
  private final int port;
  
  public TestSyslogListener() throws Exception
  {
    super(SetupType.NORMAL);
    // An unbound datagram socket gets a free port from the OS, and it is closed at once so the
    // listener can take that port.
    try (DatagramSocket socket = new DatagramSocket())
    {
      port = socket.getLocalPort();
    }
    fixture = new ServerFixture()
    {
      @Override
      protected void contextTreeLoaded() throws Exception
      {
        Context config = Server.getContextManager().get(ContextUtils.pluginGlobalConfigContextPath(SyslogContextPlugin.PLUGIN_ID), Server.getCallerController());
        // The config table is cloned, edited in one record (enabled, protocol 0, port) and written
        // back through setVariable.
        DataTable settings = config.getVariable("config", Server.getCallerController()).clone();
        settings.rec().setValue("enabled", true).setValue("protocol", 0).setValue("port", port);
        config.setVariable("config", Server.getCallerController(), settings);
      }
    };
    fixture.addPluginToLoad(SyslogContextPlugin.PLUGIN_ID);
  }
  
  public void testNextStartListensOnThePortAgain() throws Exception
  {
    DefaultServerConfig config = Server.getConfig();
    stopServer();
    // Binding the port here throws if the stopped listener still holds it, which fails the test;
    // the socket is closed again so the restart can bind.
    new DatagramSocket(port).close();
    // The restart uses the same config as the first start.
    getFixture().setUp(SetupType.NORMAL, config);
    
    final LinkedBlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
    getServerContext("administration").addEventListener("syslog", new DefaultContextEventListener()
    {
      @Override
      public void handle(Event event)
      {
        received.add(event);
      }
    });
    // A syslog line whose text ends with hello, which the assertion below looks for.
    byte[] message = "<14>Dec 14 12:00:00 host app: hello".getBytes(StandardCharsets.US_ASCII);
    Event event = null;
    // the listener binds on its own thread: sent again until it is there
    try (DatagramSocket socket = new DatagramSocket())
    {
      // Up to 50 sends with a 200 ms wait after each, about 10 seconds in all, before event stays
      // null and the assertion fails.
      for (int i = 0; i < 50 && event == null; i++)
      {
        socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), port));
        event = received.poll(200, TimeUnit.MILLISECONDS);
      }
    }
    assertNotNull(event);
    // The event's message field must end with hello; the message is shown if it does not.
    assertTrue(event.getData().rec().getString("message"), event.getData().rec().getString("message").endsWith("hello"));
  }
}
