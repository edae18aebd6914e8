/*
 * Both tests give every tracker type in the plugin's global configuration a fresh port and add
 * devices through the devices context. They then keep sending reports until the device's variables
 * show them, because early reports can be lost. The first test checks a GlobalSat TCP location, a
 * later synchronization and a Maestro UDP report; the second checks a longitude of three degree
 * digits.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A GlobalSat tracker reports to the tracker port over TCP; its device takes its location from the
 * reports and stays synchronized. A Maestro tracker's report over UDP holds only what was sent.
 */
public class TestTrackerDevice extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.tracker";
  
  public TestTrackerDevice()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(DRIVER);
  }
  
  public void testLocationFromReports() throws Exception
  {
    ServerContext config = getServerContext(ContextUtils.pluginGlobalConfigContextPath(DRIVER));
    DataTable trackers = config.getVariableClone(TrackerDeviceDriver.V_CONFIG, getCaller());
    // Each tracker type gets one free port used for both TCP and UDP, which cannot collide because
    // they are different protocols. The probe socket is closed at once so the port is free again.
    for (int i = 0; i < trackers.getRecordCount(); i++)
    {
      try (ServerSocket socket = new ServerSocket(0))
      {
        trackers.getRecord(i).setValue(TrackerConfiguration.VF_CONFIG_TCP_PORT, socket.getLocalPort()).setValue(TrackerConfiguration.VF_CONFIG_UDP_PORT, socket.getLocalPort());
      }
    }
    config.setVariable(TrackerDeviceDriver.V_CONFIG, getCaller(), trackers);
    // Reads the TCP port chosen for the GlobalSat row.
    int port = trackers.select("type", "GlobalSat").getInt(TrackerConfiguration.VF_CONFIG_TCP_PORT);
    
    final DefaultDeviceContext device = addDevice("tracker", "GlobalSat", "4711");
    
    try (Socket socket = new Socket("localhost", port))
    {
      final OutputStream out = socket.getOutputStream();
      out.write("GSr,4711,3,1,2,3,4,5,6,E03730.0000,N5530.0000*1A!".getBytes(StandardCharsets.US_ASCII));
      // Reports that come before the device is ready are dropped: the tracker reports its last
      // position again. Only that one is repeated, as reports sent back to back are stored by
      // concurrent updates in either order; the location follows at the device's next
      // synchronization, at most one period (10 s for trackers) after the report is stored
      TestUtils.wait(20000, 500, "The device took no location from the reports", new Condition()
      {
        @Override
        public boolean check()
        {
          try
          {
            Object latitude = device.getVariable("location", getCaller()).rec().getValue("latitude");
            // S5545.0000 is 55 degrees 45 minutes south, which is -55.75. The first report's
            // N5530.0000 would give 55.5, so only the repeated report ends the wait.
            if (latitude != null && Math.abs(((Number) latitude).doubleValue() + 55.75) < 1e-6)
            {
              return true;
            }
            // Sent again every 500 ms poll until the location shows it.
            out.write("GSr,4711,3,1,2,3,4,5,6,E03745.0000,S5545.0000*1B!".getBytes(StandardCharsets.US_ASCII));
            out.flush();
          }
          catch (Exception ex)
          {
            // Not yet
          }
          return false;
        }
      });
    }
    // E03745.0000 is 37 + 45/60 = 37.75 degrees east.
    assertEquals(37.75, ((Number) device.getVariable("location", getCaller()).rec().getValue("longitude")).doubleValue(), 1e-6);
    
    device.requestSynchronization(true);
    // After taking its location from the reports, the device must still finish a requested
    // synchronization within 20 s.
    waitForSync(device, 20000);
    
    final DefaultDeviceContext maestro = addDevice("maestro", "MaestroMicroTracker", "4712");
    byte[] report = "$4712,1,2,3,4,5,6,7,8,9,55.5,37.5,end!".getBytes(StandardCharsets.US_ASCII);
    // The datagram goes to the UDP port chosen for the MaestroMicroTracker row.
    final DatagramPacket packet = new DatagramPacket(report, report.length, InetAddress.getLoopbackAddress(), trackers.select("type", "MaestroMicroTracker").getInt(TrackerConfiguration.VF_CONFIG_UDP_PORT));
    try (final DatagramSocket socket = new DatagramSocket())
    {
      // A datagram may come before the device listens for it: the tracker sends its report again
      TestUtils.wait(20000, 500, "The device got no report", new Condition()
      {
        @Override
        public boolean check()
        {
          try
          {
            if (maestro.getVariable("report", getCaller()).getRecordCount() > 0)
            {
              return true;
            }
            socket.send(packet);
          }
          catch (Exception ex)
          {
            // Not yet
          }
          return false;
        }
      });
    }
    DataTable elements = maestro.getVariable("report", getCaller());
    // The last stored element is the report's final field, end.
    assertEquals("end", elements.getRecord(elements.getRecordCount() - 1).getString(TrackerVariable.FIELD_ELEMENT));
  }
  
  /**
   * E12030.0000 has three degree digits and must give 120 + 30/60 = 120.5 rather than being split
   * after two digits. N5530.0000 gives 55.5.
   */
  public void testLongitudeOfHundredDegreesOrMore() throws Exception
  {
    ServerContext config = getServerContext(ContextUtils.pluginGlobalConfigContextPath(DRIVER));
    DataTable trackers = config.getVariableClone(TrackerDeviceDriver.V_CONFIG, getCaller());
    for (int i = 0; i < trackers.getRecordCount(); i++)
    {
      try (ServerSocket socket = new ServerSocket(0))
      {
        trackers.getRecord(i).setValue(TrackerConfiguration.VF_CONFIG_TCP_PORT, socket.getLocalPort()).setValue(TrackerConfiguration.VF_CONFIG_UDP_PORT, socket.getLocalPort());
      }
    }
    config.setVariable(TrackerDeviceDriver.V_CONFIG, getCaller(), trackers);
    
    final DefaultDeviceContext device = addDevice("tracker", "GlobalSat", "4711");
    
    try (Socket socket = new Socket("localhost", trackers.select("type", "GlobalSat").getInt(TrackerConfiguration.VF_CONFIG_TCP_PORT)))
    {
      final OutputStream out = socket.getOutputStream();
      TestUtils.wait(20000, 500, "The device took no location from the reports", new Condition()
      {
        @Override
        public boolean check()
        {
          try
          {
            Object latitude = device.getVariable("location", getCaller()).rec().getValue("latitude");
            // The latitude of 55.5 shows the report has been stored.
            if (latitude != null && Math.abs(((Number) latitude).doubleValue() - 55.5) < 1e-6)
            {
              return true;
            }
            out.write("GSr,4711,3,1,2,3,4,5,6,E12030.0000,N5530.0000*1A!".getBytes(StandardCharsets.US_ASCII));
            out.flush();
          }
          catch (Exception ex)
          {
            // Not yet
          }
          return false;
        }
      });
    }
    assertEquals(120.5, ((Number) device.getVariable("location", getCaller()).rec().getValue("longitude")).doubleValue(), 1e-6);
  }
  
  /**
   * Fetches the driver's default creation properties, fills in the name, tracker type and ID, and
   * adds the device. It returns once the report variable is defined, which is the readiness the
   * tests wait for.
   */
  private DefaultDeviceContext addDevice(String name, String type, String id) throws Exception
  {
    ServerContext devices = getServerContext(ContextUtils.devicesContextPath(DEFAULT_OWNER));
    DataTable properties = devices.callFunction("creationProperties", getCaller(), new SimpleDataTable(new TableFormat(1, 1, "<driver><S>"), DRIVER));
    properties.rec().setValue("name", name).setValue("deviceType", type).setValue("deviceId", id);
    devices.callFunction("add", getCaller(), properties);
    // Looks up the new device by the path built from the owner and the name just given.
    final DefaultDeviceContext device = (DefaultDeviceContext) getServerContext(ContextUtils.deviceContextPath(DEFAULT_OWNER, name));
    TestUtils.wait(20000, 50, "The device has no report variable", new Condition()
    {
      @Override
      public boolean check()
      {
        return device.getVariableDefinition("report") != null;
      }
    });
    return device;
  }
}
