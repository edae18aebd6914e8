/*
 * Runs an SNMP test agent on a free local port, serving host resources objects that the test
 * registers itself. It then syncs an SNMP device against the agent, feeds three more samples of
 * process CPU time into the device's statistics, builds every query resource for admin, and checks
 * the results. The processor, storage and process values are chosen so that each expected number
 * can be worked out from them. tearDown stops the agent before the server test case tears down.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceDriver;
import com.renretec.linkserver.plugin.device.snmp.SnmpTestAgent;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.mo.ext.StaticMOGroup;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * The network management queries, built for admin, read the processors, storage and processes of an
 * SNMP device synchronized against an agent of the test's own, whose host resources objects the shipped
 * MIB names.
 */
public class TestNetworkManagementQueries extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.snmp";
  
  /**
   * Root of the host resources subtree; every registered object sits under it.
   */
  private static final String HOST = "1.3.6.1.2.1.25";
  
  private SnmpTestAgent agent;
  
  public TestNetworkManagementQueries()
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
  
  public void testQueriesOverSnmpDevice() throws Exception
  {
    int port;
    // Binding port 0 gets a free port from the system; the socket is closed so that the agent can
    // bind that port.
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
        List<VariableBinding> cells = new ArrayList<VariableBinding>();
        // two processors, devices 1 and 2 of unknown firmware, loaded 40 and 80 percent
        for (int i = 1; i <= 2; i++)
        {
          // Processor table: firmware id 0.0 and a load of 40 × i, that is 40 and 80 percent,
          // averaging 60.
          cells.add(new VariableBinding(new OID(HOST + ".3.3.1.1." + i), new OID("0.0")));
          cells.add(new VariableBinding(new OID(HOST + ".3.3.1.2." + i), new Integer32(40 * i)));
        }
        // the memory, and two disks used 80 and 10 percent
        String[][] storage = { { "2", "Physical memory", "1024", "4096", "3072" }, { "4", "C:", "4096", "1000", "800" }, { "4", "D:", "4096", "1000", "100" } };
        for (int i = 1; i <= storage.length; i++)
        {
          String[] row = storage[i - 1];
          cells.add(new VariableBinding(new OID(HOST + ".2.3.1.1." + i), new Integer32(i)));
          // The storage type is an OID under HOST.2.1 ending in the row's first value. The type-2
          // row is the memory, which the volumes query leaves out.
          cells.add(new VariableBinding(new OID(HOST + ".2.3.1.2." + i), new OID(HOST + ".2.1." + row[0])));
          cells.add(new VariableBinding(new OID(HOST + ".2.3.1.3." + i), new OctetString(row[1])));
          for (int column = 4; column <= 6; column++)
          {
            // Columns 4, 5 and 6 take row[2], row[3] and row[4]: allocation units, size and used.
            // C: is 4096 × 1000 = 4,096,000 bytes, with 800 of 1000 used, or 80 percent.
            cells.add(new VariableBinding(new OID(HOST + ".2.3.1." + column + "." + i), new Integer32(Integer.parseInt(row[column - 2]))));
          }
        }
        // 8 MB of memory, and two running applications: java using 4 MB, sshd 2 MB
        cells.add(new VariableBinding(new OID(HOST + ".2.2.0"), new Integer32(8192)));
        // Each process is keyed by its run index, 22 or 33. Memory is in KB, so java's 4096 KB is
        // 4,194,304 bytes and half of the 8192.
        String[][] processes = { { "22", "java", "4096" }, { "33", "sshd", "2048" } };
        for (String[] process : processes)
        {
          cells.add(new VariableBinding(new OID(HOST + ".4.2.1.1." + process[0]), new Integer32(Integer.parseInt(process[0]))));
          cells.add(new VariableBinding(new OID(HOST + ".4.2.1.2." + process[0]), new OctetString(process[1])));
          cells.add(new VariableBinding(new OID(HOST + ".4.2.1.4." + process[0]), new OctetString("/usr/bin/" + process[1])));
          cells.add(new VariableBinding(new OID(HOST + ".4.2.1.5." + process[0]), new OctetString("")));
          // Type 4 and status 1, the same for both processes.
          cells.add(new VariableBinding(new OID(HOST + ".4.2.1.6." + process[0]), new Integer32(4)));
          cells.add(new VariableBinding(new OID(HOST + ".4.2.1.7." + process[0]), new Integer32(1)));
          // CPU time starts at zero; the statistics updates below raise it.
          cells.add(new VariableBinding(new OID(HOST + ".5.1.1.1." + process[0]), new Integer32(0)));
          cells.add(new VariableBinding(new OID(HOST + ".5.1.1.2." + process[0]), new Integer32(Integer.parseInt(process[2]))));
        }
        try
        {
          // registerManagedObjects can't throw the checked exception, so it is wrapped.
          server.register(new StaticMOGroup(new OID(HOST), cells.toArray(new VariableBinding[0])), null);
        }
        catch (DuplicateRegistrationException ex)
        {
          throw new IllegalStateException(ex);
        }
      }
    };
    agent.run();
    
    DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "host", "Host", DRIVER, true);
    DataTable properties = device.getVariable(SnmpDeviceDriver.V_CONNECTION_PROPERTIES, getCaller());
    // Points the device at the agent, using SNMP v2c.
    properties.rec().setValue("address", "localhost").setValue("port", port).setValue("snmpVersion", SnmpConstants.version2c);
    device.setVariable(SnmpDeviceDriver.V_CONNECTION_PROPERTIES, getCaller(), properties);
    device.requestSynchronization(true);
    // Waits up to 60 s for the first sync, so that the device's tables exist before statistics are
    // fed.
    waitForSync(device, 60000);
    
    // the processes' CPU time at three more syncs a minute apart: java's rising 50 centiseconds a second, sshd's 20;
    // the last whole minute the statistics close then lies after the first of them, clear of the slower rise since the device's sync
    DataTable perf = device.getVariable("hrSWRunPerfTable", getCaller()).clone();
    long now = System.currentTimeMillis();
    for (int minute = 1; minute <= 3; minute++)
    {
      for (DataRecord rec : perf)
      {
        // Each minute java gains 3000 centiseconds, 50 a second, and sshd gains 1200, 20 a second.
        // Two processors give 200 centiseconds a second, so java uses 50 / 200 = 25 percent and
        // sshd 20 / 200 = 10.
        rec.setValue("hrSWRunPerfCPU", rec.getInt("hrSWRunPerfCPU") + ("java".equals(rec.getString("hrSWRunName")) ? 3000 : 1200));
      }
      // Timestamps one, two and three minutes ahead of now.
      device.getContextStatistics().update("hrSWRunPerfTable", perf, getCaller(), new Date(now + minute * 60000L));
    }
    
    RepositoryManager rm = RepositoryManager.get();
    for (ResourceBuilder builder : rm.getBuilders())
    {
      // Picks the builders under any owner's queries context, % standing for the owner, and builds
      // them for admin.
      if (builder.getPathPattern().startsWith(ContextUtils.queriesContextPath("%") + "."))
      {
        rm.build(builder, DEFAULT_OWNER);
      }
    }
    
    // the busiest volume first, cut at ten
    DataTable top = data("volumesUtilizationTop10");
    // Only the two disks appear, since the memory row is not a volume.
    assertEquals(2, top.getRecordCount().intValue());
    assertEquals("C:", top.getRecord(0).getString("volume"));
    assertEquals(80, top.getRecord(0).getInt("usage").intValue());
    // 4096 units × 1000.
    assertEquals(4096000L, top.getRecord(0).getLong("size").longValue());
    assertEquals("D:", top.getRecord(1).getString("volume"));
    assertEquals("Host", top.getRecord(1).getString("device"));
    
    // the processors' average load, 60, is over 50 and not over 90
    DataTable over50 = data("cpuOver50");
    assertEquals(1, over50.getRecordCount().intValue());
    assertEquals(ContextUtils.deviceContextPath(DEFAULT_OWNER, "host"), over50.rec().getString("context"));
    assertEquals(2, over50.rec().getInt("cores").intValue());
    assertEquals(60, over50.rec().getInt("processor_utilization_percentage").intValue());
    // The average of 60 is not over 90, so there is no row.
    assertEquals(0, data("cpuOver90").getRecordCount().intValue());
    
    // java takes half the memory, and a quarter of the two processors' time, sshd a tenth
    DataTable memory = data("processTop10Memory");
    assertEquals(2, memory.getRecordCount().intValue());
    assertEquals("java", memory.rec().getString("process"));
    // 4096 KB × 1024.
    assertEquals(4194304L, memory.rec().getLong("memory_usage").longValue());
    assertEquals(50L, memory.rec().getLong("relative_memory_usage").longValue());
    DataTable cpu = data("processTop10Cpu");
    assertEquals("java", cpu.getRecord(0).getString("process"));
    assertEquals(25L, cpu.getRecord(0).getLong("cpu_usage").longValue());
    assertEquals("sshd", cpu.getRecord(1).getString("process"));
    assertEquals(10L, cpu.getRecord(1).getLong("cpu_usage").longValue());
  }
  
  private DataTable data(String query) throws Exception
  {
    // A query's result is the data variable of its context under admin's queries.
    return getServerContext(ContextUtils.queryContextPath(DEFAULT_OWNER, query)).getVariable("data", getCaller());
  }
}
