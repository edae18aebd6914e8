/*
 * Integration tests that run the SNMP device plugin against a live agent and check that the
 * CISCO-RTTMON-MIB latest-operation table is defined, returns rows, and is keyed by
 * rttMonCtrlAdminIndex. Before each test, setUp creates a context manager and an SNMP device,
 * writes the connection properties, loads a fixed MIB list, connects and starts synchronization.
 * tearDown stops synchronization and unloads every MIB. Variable definitions for two enabled asset
 * groups are cached by name in a static map shared by all instances, and each test rebuilds that
 * map before it reads values.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SnmpForIpSlaTableTests extends DriverTestCase
{
  /*
   * This class contains tests that rely on access to a real SNMP device supporting the IP SLA table.
   * Connection parameters (including the device address) are constants in the code and thus
   * customisation may be needed.
   */

  private static Map<String, VariableDefinition> definitionsByName;

  /**
   * Runs once when the class loads: the root logger is cut to WARN with a message-only console
   * layout, while the plugin and SNMP loggers are raised to DEBUG.
   */
  static
  {
    org.apache.log4j.Logger rootLogger = Logger.getRootLogger();
    rootLogger.setLevel(Level.WARN);
    rootLogger.addAppender(new ConsoleAppender(new PatternLayout("%m%n")));
    Log.PLUGINS.setLevel(Level.DEBUG);
    SnmpLog.current().setLevel(Level.DEBUG);
  }

  public SnmpForIpSlaTableTests()
  {
    super(ServerTestCase.SetupType.LOGGING);
    // The plugin is registered in the constructor, so the fixture knows to load it when setUp
    // runs.
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.device.snmp");
  }

  private String getSnmpDeviceAddress()
  {
    return "192.168.75.11";
  }

  @Override
  @Before
  public void setUp() throws Exception
  {
    super.setUp();
    // Order matters here: the context manager must exist before the device is created, and the
    // device context must exist before its connection properties are written.
    createContextManager();
    createDevice("com.renretec.linkserver.plugin.device.snmp");
    setConnectionProperties();

    // The list puts the SMI and textual-convention modules ahead of the modules that build on
    // them, and CISCO-RTTMON-MIB comes last.
    MIBDirectory.getMibDirectory().loadMibsFromFiles(new LinkedList<String>()
    {
      {
        add("RFC1155-SMI.mib");
        add("RFC-1212.mib");
        add("RFC1213-MIB.mib");
        add("MSFT-MIB.mib");
        add("SNMPv2-SMI.mib");
        add("SNMPv2-CONF.mib");
        add("SNMPv2-TC.mib");
        add("SNMPv2-MIB.mib");
        add("IANAifType-MIB.mib");
        add("CISCO-SMI.mib");
        add("IF-MIB.mib");
        add("SNMP-FRAMEWORK-MIB.mib");
        add("CISCO-RTTMON-MIB.mib");
      }
    });

    // The connection is opened only after the address, the SNMP settings and the MIBs are in
    // place.
    getDriver().connect();
    startSync(true);
  }

  @Override
  @After
  public void tearDown() throws DeviceException, DisconnectionException
  {
    stopSync();

    // MIBDirectory is a process-wide instance, so unloading it here means the next setUp loads its
    // MIBs into an empty directory.
    MIBDirectory.getMibDirectory().unloadAll();
  }

  private void setConnectionProperties() throws ContextException
  {
    // Read-modify-write under the caller controller: the edited table is written back with
    // setVariable so the new address reaches the context.
    DataTable connProps = getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController());
    connProps.rec().setValue("address", getSnmpDeviceAddress());
    getContext().setVariable("connectionProperties", getContext().getContextManager().getCallerController(), connProps);

    // Each call does its own read-modify-write, so these are five separate writes. The timeout is
    // passed as a long value (500L), while retries and port are ints.
    changeSnmpSetting("writeCommunity", "private");
    changeSnmpSetting("retries", 3);
    changeSnmpSetting("timeout", 500L);
    changeSnmpSetting("port", 161);
    changeSnmpSetting("protocol", SnmpServiceDefinition.UDP_PROTOCOL);
  }

  private void changeSnmpSetting(String settingNameString, Object settingValueObject) throws ContextException
  {
    DataTable settings = getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController());
    settings.rec().setValue(settingNameString, settingValueObject);
    getContext().setVariable("connectionProperties", getContext().getContextManager().getCallerController(), settings);
  }

  private DataTable readVariableValue(String variableNameString) throws ContextException, DeviceException, DisconnectionException
  {
    return getDriver().readVariableValue(getSnmpVariableDefinition(variableNameString));
  }

  private VariableDefinition getSnmpVariableDefinition(String variableNameString) throws ContextException, DeviceException, DisconnectionException
  {
    // Gives null for a name with no definition, and readVariableValue passes that null straight to
    // the driver.
    VariableDefinition variableDefinition = getDefinitionsByName().get(variableNameString);
    return variableDefinition;
  }

  private Map<String, VariableDefinition> getDefinitionsByName() throws ContextException, DeviceException, DisconnectionException
  {
    // Lazy fill of the static map. Once it is built, it persists for later tests in the same JVM
    // until it is rebuilt.
    if (definitionsByName == null)
    {
      readSnmpDefinitionsAndBuildNamedMap();
    }

    return definitionsByName;
  }

  private void readSnmpDefinitionsAndBuildNamedMap() throws ContextException, DeviceException, DisconnectionException
  {
    // The definitions must be read first, because the map is built from the list that this read
    // fills.
    readVariableDefinitions(getAssets());
    buildVariableDefinitionsByName();
  }

  private List<DeviceAssetDefinition> getAssets()
  {
    // Both groups use the MIB module name as their id and their description, and both are enabled
    // in instance initializers.
    return new LinkedList<DeviceAssetDefinition>()
    {
      {
        DeviceAssetDefinition rfc1213Group = new DeviceAssetDefinition("RFC1213-MIB", "RFC1213-MIB")
        {
          {
            setEnabled(true);
          }
        };

        DeviceAssetDefinition ciscoRttMonGroup = new DeviceAssetDefinition("CISCO-RTTMON-MIB", "CISCO-RTTMON-MIB")
        {
          {
            setEnabled(true);
          }
        };

        add(rfc1213Group);
        add(ciscoRttMonGroup);
      }
    };
  }

  private void buildVariableDefinitionsByName()
  {
    // A fresh map replaces the old one. If two definitions share a name, the later one wins.
    definitionsByName = new HashMap<String, VariableDefinition>();

    for (VariableDefinition each : getVariableDefinitions())
    {
      definitionsByName.put(each.getName(), each);
    }
  }

  @Test
  public void testHasRttMonLatestRttOperTable() throws Exception
  {
    readSnmpDefinitionsAndBuildNamedMap();

    // Checks the definition through the inherited lookup, not through the name map.
    assertNotNull(getVariableDefinition("rttMonLatestRttOperTable"));
  }

  @Test
  public void testRttMonLatestRttOperTableIsNotEmpty() throws Exception
  {
    readSnmpDefinitionsAndBuildNamedMap();

    DataTable table = readVariableValue("rttMonLatestRttOperTable");
    // The value is read twice, and only the second result is checked.
    table = readVariableValue("rttMonLatestRttOperTable");
    assertTrue(table.getRecordCount() > 0);
  }

  @Test
  public void testRttMonLatestRttOperTableHasRttMonCtrlAdminIndexAsKey() throws Exception
  {
    readSnmpDefinitionsAndBuildNamedMap();

    DataTable table = readVariableValue("rttMonLatestRttOperTable");

    // Inspects the field format of the first record only.
    assertTrue(table.getRecord(0).getFormat("rttMonCtrlAdminIndex").isKeyField());
  }
}
