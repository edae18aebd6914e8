/*
 * Tests the generic TCP discovery and polling classes against a device whose address is set in
 * setUp. Three tests replace sockets or communicators with stubs and need no network: discovery
 * over an empty settings table, discovery counting connected sockets, and polling that swallows a
 * communicator failure. One test talks to a real host on port 22, which must be reachable.
 * createSettingsRecord is the shared builder for settings rows and is also used by
 * TestEnvTcpComplex.
 */
package com.renretec.linkserver.plugin.device.ip.tcp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpService;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.TcpCommunicator;
import com.renretec.linkserver.tests.DriverTestCase;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.junit.Before;

public class TestEnvTcpService extends DriverTestCase {

  private DefaultDeviceContext deviceContext;
  private CallerController caller;
  private static final String REMOTE_HOST = "192.168.1.69";

  public TestEnvTcpService() {
    // The IP device plugin must be in the fixture's load list before setUp creates a device from
    // it.
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.device.ip");
  }

  
  /**
   * {@inheritDoc}
   */
  @Before
  @Override
  public void setUp() throws Exception {
    super.setUp();
    // The context manager comes first; the device is then created, and its manager supplies the
    // caller used by every variable call in these tests.
    createContextManager();
    deviceContext = createDevice("com.renretec.linkserver.plugin.device.ip");
    caller = deviceContext.getContextManager().getCallerController();
    DataTable connectionProperties = deviceContext.getVariable("connectionProperties", caller);
    connectionProperties.rec().setValue("address", REMOTE_HOST);
    deviceContext.setVariable("connectionProperties", caller, connectionProperties);

  }

  public void testCheckReturnsNullWhenNoRecords() {
    DataTable props = new DataTable();
    GenericTcpDiscoverableService service = new GenericTcpDiscoverableService(props);

    // Minimal definition built from null and zero arguments that creates no service instance; it
    // serves only as the argument to check.
    DiscoverableServiceDefinition def = new DiscoverableIpServiceDefinition(null, null, null, null, 0, 0) {

      @Override
      public DiscoverableService createServiceInstance() {
        return null;
      }
    };

    // With no settings records, the check result is expected to be null rather than an empty list;
    // the other arguments are the host, a timeout of 500 and 1.
    List<DiscoveryResultItem> result = service.check(def, REMOTE_HOST, 500L, 1);
    assertNull(result);
  }

  public void testCheckReturnsAsRecordsAsConnectedSockets() throws ContextException {
    DataTable settings = deviceContext.getVariable("tcpSettings", caller);
    int connectedSockets = 5;
    int serviceCount = 8;

    // One socket object is handed out for every port, so its counter is shared across all probes.
    // The first 10 isConnected calls answer true and every later one false: call 10 gives true and
    // call 11 gives false.
    final Socket socket = new Socket() {

      private int counter = 0;

      @Override
      public boolean isConnected() {
        counter++;
        if (counter > 10) {
          return false;
        } else {
          return true;
        }
      }
    };

    // adding service settings records
    for (int i = 0; i < serviceCount; i++) {
      // Eight empty settings records, one per service to probe.
      settings.addRecord();
    }

    GenericTcpDiscoverableService service = new GenericTcpDiscoverableService(settings) {

      @Override
      protected Socket createSocket(String address, long timeout, int port) throws IOException {
        return socket;
      }
    };

    DiscoverableServiceDefinition def = new DiscoverableIpServiceDefinition(null, null, null, null, 0, 0) {

      @Override
      public DiscoverableService createServiceInstance() {
        return null;
      }
    };

    List<DiscoveryResultItem> result = service.check(def, REMOTE_HOST, 500L, 1);

    // Expects a single result item whose first parameter table holds 5 records, the number of
    // services seen as connected.
    assertEquals(1, result.size());
    assertEquals(5, result.get(0).getParameters().getDataTable(0).getRecordCount().intValue());
  }

  public void testGetValueInReturnsNullOnException() {
    ServiceDefinition servDefin = new GenericTcpServiceDefinition();
    // The communicator stub throws an unchecked exception on every send, so the test checks that
    // getValueIn returns null instead of letting the exception escape.
    GenericTcpService service = new GenericTcpService(deviceContext, servDefin) {

      @Override
      protected TcpCommunicator createTcpCommunicator(String address, int port, long timeout) {
        return new TcpCommunicator(address, port, timeout) {

          @Override
          public DataTable sendDataAndGetResponseAsDataTable(Data dataToSend) throws DeviceException {
            throw new IllegalStateException();
          }
        };
      }
    };

    DataRecord record = createSettingsRecord(5555, 500L);
    DataTable result = service.getValueIn(record);

    assertNull(result);
  }

  public void testSshRepliesItsDescription() throws ContextException {
    DataTable connectionProperties = deviceContext.getVariable("connectionProperties", caller);
    // Points the device at another host, which must answer on port 22 within a timeout of 5000 for
    // the test to pass.
    connectionProperties.rec().setValue("address", "192.168.75.161");
    deviceContext.setVariable("connectionProperties", caller, connectionProperties);
    ServiceDefinition servDefin = new GenericTcpServiceDefinition();
    GenericTcpService service = new GenericTcpService(deviceContext, servDefin);

    DataRecord record1 = createSettingsRecord(22, 5000l);

    DataTable result = service.getValueIn(record1);
    Boolean successful = result.rec().getBoolean("successful");
    String reply = result.rec().getString("reply");
    String error = result.rec().getString("error");

    // A successful probe must carry a non-empty reply and no error text.
    assertTrue(successful);
    assertNotNull(reply);
    assertTrue(reply.length() > 0);
    assertNull(error);

  }

  /**
   * Builds one settings row holding the port, the timeout and an empty Data payload.
   */
  public static DataRecord createSettingsRecord(int port, long timeout) {
    DataRecord record = new DataRecord(GenericTcpServiceDefinition.VFT_SETTINGS);
    record.setValue("port", port);
    record.setValue("timeout", timeout);
    record.setValue("data", new Data());
    return record;
  }

}
