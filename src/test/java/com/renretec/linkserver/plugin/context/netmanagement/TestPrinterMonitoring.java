package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.printers.PrinterMonitoring;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.context.netmanagement.tools.printers.PrinterCoverAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.printers.PrinterMarkerAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.printers.PrinterMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.printers.PrinterStateAlertBuilder;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceDriver;
import com.renretec.linkserver.plugin.device.snmp.SnmpTestAgent;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.ext.StaticMOGroup;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

/**
 * An SNMP device of a printer, served by an agent of the test's own with every column that RFC 3805
 * defines for its supplies and alerts, gets the printer tables named by the shipped Printer-MIB and
 * its printer states; the printer monitoring alerts on its open cover and its low toner fire, and
 * its state alert fires while the cover is open and ends when it closes.
 */
public class TestPrinterMonitoring extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.snmp";
  
  /**
   * Root of MIB-2. The host resources objects lie under .25 and the Printer-MIB objects under .43.
   */
  private static final String MIB2 = "1.3.6.1.2.1";
  
  private SnmpTestAgent agent;
  
  /**
   * The groups served last, kept so serve can unregister them before registering their
   * replacements.
   */
  private StaticMOGroup host;
  
  private StaticMOGroup printer;
  
  public TestPrinterMonitoring()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(DRIVER);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.netmanagement");
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    if (agent != null)
    {
      agent.stop();
    }
    super.tearDown();
  }
  
  public void testPrinterTablesStatesAndAlerts() throws Exception
  {
    int port;
    try (DatagramSocket socket = new DatagramSocket(0))
    {
      port = socket.getLocalPort();
    }
    agent = new SnmpTestAgent(port)
    {
      @Override
      protected void registerManagedObjects()
      {
        super.registerManagedObjects();
        try
        {
          // The first rows served have the cover open.
          serve(server, true);
        }
        catch (DuplicateRegistrationException ex)
        {
          throw new IllegalStateException(ex);
        }
      }
    };
    agent.run();
    
    final DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "printer", "Printer", DRIVER, true);
    DataTable properties = device.getVariable(SnmpDeviceDriver.V_CONNECTION_PROPERTIES, getCaller());
    properties.rec().setValue("address", "localhost").setValue("port", port).setValue("snmpVersion", SnmpConstants.version2c);
    device.setVariable(SnmpDeviceDriver.V_CONNECTION_PROPERTIES, getCaller(), properties);
    device.requestSynchronization(true);
    waitForSync(device, 60000);
    
    // The Counter32 4 that the agent serves at prtGeneralConfigChanges.
    assertEquals(4, device.getVariable("prtGeneralTable", getCaller()).rec().getLong("prtGeneralConfigChanges").longValue());
    DataTable supplies = device.getVariable("prtMarkerSuppliesTable", getCaller());
    assertEquals(2, supplies.getRecordCount().intValue());
    // The toner row: class 3 and type 3 as served, and a level of 3 of a maximum of 100, in
    // percent (supply unit 19).
    DataRecord toner = supplies.select("prtMarkerSuppliesDescription", "Black toner");
    assertEquals(3, toner.getInt("prtMarkerSuppliesType").intValue());
    assertEquals(3, toner.getInt("prtMarkerSuppliesLevel").intValue());
    assertEquals(3, toner.getInt("prtMarkerSuppliesClass").intValue());
    // The code served for the toner alert, 1104, read back unchanged.
    assertEquals(1104, device.getVariable("prtAlertTable", getCaller()).select("prtAlertDescription", "Toner low").getInt("prtAlertCode").intValue());
    DataTable covers = device.getVariable("prtCoverTable", getCaller());
    // Rows are keyed by the device index and the cover index, the two parts of each cover OID
    // suffix, 1.1 and 1.2.
    assertEquals(new HashSet<String>(Arrays.asList("hrDeviceIndex", "prtCoverIndex")), new HashSet<String>(covers.getFormat().getKeyFields()));
    assertEquals(2, covers.select("prtCoverDescription", "Rear cover").getInt("prtCoverIndex").intValue());
    // The selection value for status 3, which is the front cover's status while open.
    assertEquals("coverOpen", covers.getFormat("prtCoverStatus").getSelectionValues().get(3));
    
    // the printer's states, and the one it is in now by the printer state script built for admin
    assertNotNull(device.getVariableDefinition(PrinterMonitoring.V_PRINTER_STATES));
    // Only the printer state script is built for the default owner, before it is executed below.
    for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
    {
      if (builder.getPathPattern().equals(ContextUtils.scriptContextPath("%", PrinterMonitoring.SCRIPT_PRINTER_STATE)))
      {
        RepositoryManager.get().build(builder, DEFAULT_OWNER);
      }
    }
    // States are compared by their localized names.
    assertTrue(PrinterMonitoring.getStates(device, getCaller()).contains(Lres.get().getString("coverOpen")));
    DataTable state = getServerContext(ContextUtils.scriptContextPath(DEFAULT_OWNER, PrinterMonitoring.SCRIPT_PRINTER_STATE)).callFunction("execute", getCaller(), new DataTable(new TableFormat(1, 1, "<path><S>"), device.getPath()));
    assertEquals(Lres.get().getString("coverOpen"), state.rec().getString(PrinterMonitoring.F_PRINTER_STATE));
    
    // the printer monitoring group's cover alert on an open cover, its marker alert on the toner under 5 percent
    // and its state alert on a state other than normal
    PrinterMonitoringGroup group = new PrinterMonitoringGroup();
    assertTrue(group.isSupported(device, getCaller()));
    DataTable tools = new DataTable(AbstractToolGroup.createBasicConfiguratorFormat(null, ToolSpecificationRegistry.ALERT));
    tools.addRecord().setValue(AbstractToolGroup.FIELD_TYPE, PrinterCoverAlertBuilder.TYPE.getId()).setValue(AbstractToolGroup.FIELD_NAME, "cover")
        .setValue(AbstractToolGroup.FIELD_PARAMETERS, PrinterCoverAlertBuilder.TYPE.getDefaultParametersDataTable(device, getCaller()));
    DataTable marker = PrinterMarkerAlertBuilder.TYPE.getDefaultParametersDataTable(device, getCaller());
    // Type 3 picks the toner. Its level of 3 percent is below the threshold of 5, so the alert
    // fires.
    marker.rec().setValue("markerSuppliesType", 3).setValue("threshold", 5f);
    tools.addRecord().setValue(AbstractToolGroup.FIELD_TYPE, PrinterMarkerAlertBuilder.TYPE.getId()).setValue(AbstractToolGroup.FIELD_NAME, "toner")
        .setValue(AbstractToolGroup.FIELD_PARAMETERS, marker);
    DataTable printerState = PrinterStateAlertBuilder.getType().getDefaultParametersDataTable(device, getCaller());
    // The state alert fires on any state but normal, and the printer is not in normal state while
    // the cover is open.
    printerState.rec().setValue(PrinterStateAlertBuilder.FIELD_PRINTER_STATE, Lres.get().getString("normal")).setValue("period", 1000L);
    tools.addRecord().setValue(AbstractToolGroup.FIELD_TYPE, PrinterStateAlertBuilder.getType().getId()).setValue(AbstractToolGroup.FIELD_NAME, "state")
        .setValue(AbstractToolGroup.FIELD_PARAMETERS, printerState);
    // Keyed by alert name, so a repeated firing overwrites its record. It is concurrent because
    // the listeners write it while the wait below reads it.
    final Map<String, DataRecord> alerted = new ConcurrentHashMap<String, DataRecord>();
    List<Context> alerts = group.createEntities(tools, device, getCaller());
    // One entity per tool record. The state alert is therefore taken below as index 2, the third
    // record.
    assertEquals(3, alerts.size());
    for (final Context alert : alerts)
    {
      alert.addEventListener("alert", new DefaultContextEventListener()
      {
        @Override
        public void handle(Event event)
        {
          alerted.put(alert.getName(), event.getData().rec());
        }
      });
    }
    TestUtils.wait(30000, 100, "No alert on the open cover, the low toner and the state", new Condition()
    {
      @Override
      public boolean check()
      {
        return alerted.size() == 3;
      }
    });
    assertEquals(device.getPath(), alerted.get("toner").getString("context"));
    assertEquals(device.getPath(), alerted.get("cover").getString("context"));
    // Only the prefix is checked; the rest of the trigger text is not pinned.
    assertTrue(alerted.get("cover").getString("trigger"), alerted.get("cover").getString("trigger").startsWith("Front cover have status"));
    assertEquals("Level of Black toner is lower than 5 percent", alerted.get("toner").getString("trigger"));
    assertEquals("Printer state is not \"Normal\"", alerted.get("state").getString("trigger"));
    
    // the cover closed, the printer idle: the state alert ends
    serve(agent.getServer(), false);
    device.requestSynchronization(true);
    waitForSync(device, 60000);
    final Context stateAlert = alerts.get(2);
    TestUtils.wait(30000, 100, "The state alert did not end", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        // The state alert has ended once its trigger status is no longer active.
        return !stateAlert.getVariable("variableTriggerStatus", getCaller()).rec().getBoolean("active");
      }
    });
  }
  
  /**
   * Registers the host and printer groups for an open or closed cover. Open: device status 5
   * (down), printer status 1, error byte 0x08, front cover status 3. Closed: device status 2
   * (running), printer status 3 (idle), no error bits, front cover status 4. The two alerts are
   * the cover group 6 with code 3 and the marker supplies group 11 with code 1104.
   */
  private void serve(MOServer server, boolean coverOpen) throws DuplicateRegistrationException
  {
    // the printer, device 1 of the host resources, down with its cover open (error state bit 4) or idle
    VariableBinding[] hostRows = {
        new VariableBinding(new OID(MIB2 + ".25.3.2.1.1.1"), new Integer32(1)),
        new VariableBinding(new OID(MIB2 + ".25.3.2.1.2.1"), new OID(MIB2 + ".25.3.1.5")),
        new VariableBinding(new OID(MIB2 + ".25.3.2.1.3.1"), new OctetString("Laser printer")),
        new VariableBinding(new OID(MIB2 + ".25.3.2.1.5.1"), new Integer32(coverOpen ? 5 : 2)),
        new VariableBinding(new OID(MIB2 + ".25.3.5.1.1.1"), new Integer32(coverOpen ? 1 : 3)),
        new VariableBinding(new OID(MIB2 + ".25.3.5.1.2.1"), new OctetString(new byte[] { coverOpen ? (byte) 0x08 : 0x00, 0x00 })) };
    // its general row, the front cover and a closed rear one, a toner at 3 percent and a drum at 55, and two
    // alerts, the supplies and the alerts with all their columns
    VariableBinding[] printerRows = {
        new VariableBinding(new OID(MIB2 + ".43.5.1.1.1.1"), new Counter32(4)),
        new VariableBinding(new OID(MIB2 + ".43.5.1.1.16.1"), new OctetString("Laser")),
        new VariableBinding(new OID(MIB2 + ".43.6.1.1.2.1.1"), new OctetString("Front cover")),
        new VariableBinding(new OID(MIB2 + ".43.6.1.1.2.1.2"), new OctetString("Rear cover")),
        new VariableBinding(new OID(MIB2 + ".43.6.1.1.3.1.1"), new Integer32(coverOpen ? 3 : 4)),
        new VariableBinding(new OID(MIB2 + ".43.6.1.1.3.1.2"), new Integer32(4)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.2.1.1"), new Integer32(1)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.2.1.2"), new Integer32(1)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.3.1.1"), new Integer32(1)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.3.1.2"), new Integer32(0)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.4.1.1"), new Integer32(3)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.4.1.2"), new Integer32(3)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.5.1.1"), new Integer32(3)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.5.1.2"), new Integer32(9)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.6.1.1"), new OctetString("Black toner")),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.6.1.2"), new OctetString("Drum")),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.7.1.1"), new Integer32(19)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.7.1.2"), new Integer32(19)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.8.1.1"), new Integer32(100)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.8.1.2"), new Integer32(100)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.9.1.1"), new Integer32(3)),
        new VariableBinding(new OID(MIB2 + ".43.11.1.1.9.1.2"), new Integer32(55)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.2.1.1"), new Integer32(3)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.2.1.2"), new Integer32(4)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.3.1.1"), new Integer32(4)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.3.1.2"), new Integer32(4)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.4.1.1"), new Integer32(6)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.4.1.2"), new Integer32(11)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.5.1.1"), new Integer32(1)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.5.1.2"), new Integer32(1)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.6.1.1"), new Integer32(-2)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.6.1.2"), new Integer32(-2)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.7.1.1"), new Integer32(3)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.7.1.2"), new Integer32(1104)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.8.1.1"), new OctetString("Front cover open")),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.8.1.2"), new OctetString("Toner low")),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.9.1.1"), new TimeTicks(100)),
        new VariableBinding(new OID(MIB2 + ".43.18.1.1.9.1.2"), new TimeTicks(200)) };
    // host is null only on the first call. The old groups are removed first, because registering
    // again over the same subtrees throws DuplicateRegistrationException.
    if (host != null)
    {
      server.unregister(host, null);
      server.unregister(printer, null);
    }
    host = new StaticMOGroup(new OID(MIB2 + ".25"), hostRows);
    printer = new StaticMOGroup(new OID(MIB2 + ".43"), printerRows);
    server.register(host, null);
    server.register(printer, null);
  }
}
