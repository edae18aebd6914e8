/*
 * JUnit 4 tests of the SNMP service inside the IP host driver, run against a jMock mock of
 * SnmpDeviceProxy instead of a real agent. setUp creates the device, points its address at
 * localhost, installs the mock into the driver's SNMP service and loads a base set of MIBs. Each
 * test first declares which proxy call it expects and with which arguments, then drives a
 * synchronization or a variable read through the device context or driver.
 */
package com.renretec.linkserver.plugin.device.ip.snmp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.snmp.SnmpData;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceProxy;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jmock.Expectations;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SnmpServiceInIpHostTests extends DriverTestCase {
  
  private JUnit4Mockery mockery;
  protected SnmpDeviceProxy proxy;
  
  public static void loadMibs() {
    
    MIBDirectory.getMibDirectory().loadMibsFromFiles(
        new LinkedList<String>() {
          
          {
            add("RFC1155-SMI.mib");
            add("RFC-1212.mib");
            add("RFC1213-MIB.mib");
            add("MSFT-MIB.mib");
            add("SNMPv2-SMI.mib");
            add("SNMPv2-CONF.mib");
            add("SNMPv2-TC.mib");
            add("INET-ADDRESS-MIB.mib");
            add("TCP-MIB.mib");
          }
        }
        );
  }
  
  public SnmpServiceInIpHostTests() {
    
    super(ServerTestCase.SetupType.FULL);
    
    BasicConfigurator.configure();
    
    Logger.getRootLogger().setLevel(Level.WARN);
    
    Logger.getLogger("ag.device.snmp").setLevel(Level.DEBUG);
  }
  
  @Before
  @Override
  public void setUp() throws Exception {
    
    super.setUp();
    
    MIBDirectory.reset();
    createDevice("com.renretec.linkserver.plugin.device.ip");
    // The connection properties are read, the address field in their first record is changed and
    // the table is written back to the context.
    CallerController caller = getContext().getContextManager().getCallerController();
    DataTable connectionProperties = getContext().getVariable("connectionProperties", caller);
    connectionProperties.rec().setValue("address", "localhost");
    getContext().setVariable("connectionProperties", caller, connectionProperties);
    
    // The custom imposteriser replaces jMock's default one, which only builds mocks for
    // interfaces.
    mockery = new JUnit4Mockery() {
      
      {
        setImposteriser(ChaetalClassImposteriser.INSTANCE);
      }
    };
    
    proxy = mockery.mock(SnmpDeviceProxy.class, "snmpProxy");
    // The mock is installed after createDevice, because getSnmpService reaches the service through
    // the driver that exists only once the device is created.
    getSnmpService().setProxy(proxy);
    
    loadMibs();
  }
  
  /**
   * Only the MIBs are unloaded, as this class's setUp never starts synchronization.
   */
  @After
  public void tearDown() throws DeviceException {
    
    MIBDirectory.getMibDirectory().unloadAll();
  }
  
  @Test
  public void testReadingAssets() throws ContextException, DisconnectionException {
    
    CallerController caller = getContext().getContextManager().getCallerController();
    // The MIB directory table is taken from the SNMP plugin's global configuration context, so the
    // expectation below matches the same table the driver passes.
    final DataTable mibDirectoryTable = Server.getContextManager().get(ContextUtils.pluginGlobalConfigContextPath("com.renretec.linkserver.plugin.device.snmp"), getCallerController()).getVariable("mibDirectory", caller);
    
    mockery.checking(new Expectations() {
      
      {
        // Synchronization is expected to call buildAssetDefinitions exactly once, with that table
        // and the root OID "1.3.6".
        oneOf(proxy).buildAssetDefinitions(mibDirectoryTable, "1.3.6");
      }
    });
    
    getContext().executeSynchronization(new SynchronizationParameters());
    
    assertEquals(21, getContext().getStatus().getStatus());
  }
  
  @Test
  public void testHasCorrectNamingExpression() throws Exception {
    
    mockery.checking(new Expectations() {
      
      {
        // Reading the snmp value is expected to issue exactly one getNextVariable call for
        // "1.3.6", with any SnmpData argument.
        oneOf(proxy).getNextVariable(with("1.3.6"), with(any(SnmpData.class)));
      }
    });
    
    List<VariableDefinition> vds = ((IpHostDeviceDriver) getDriver()).readVariableDefinitions(new LinkedList<DeviceAssetDefinition>());
    
    // Index 1 relies on the driver returning the snmp definition second; the next assertion checks
    // that.
    VariableDefinition snmpVD = vds.get(1);
    
    assertEquals("snmp", snmpVD.getName());
    
    DataTable value = getDriver().readVariableValue(snmpVD);
    assertEquals("OK", value.toString());
    // Clearing the successful field changes the table's text rendering from "OK" to "Unknown".
    value.rec().setValue("successful", null);
    assertEquals("Unknown", value.toString());
  }
  
  public SnmpService getSnmpService() {
    
    return ((IpHostDeviceDriver) getDriver()).getSnmpService();
  }
}
