/*
 * Abstract base for SNMP tests that drive an IP host device at a given address. Each setUp resets
 * the MIB directory, creates the device, writes its address and SNMP and WMI settings, loads the
 * MIB files and then starts synchronization; tearDown stops synchronization before unloading the
 * MIBs. Helper methods read variable definitions (with or without the stored assets, optionally
 * adding ping and snmp result definitions first), index them by name and read a single variable's
 * value through the driver.
 */
package com.renretec.linkserver.plugin.device.ip.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.ping.PingService;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class SnmpServiceInIpDeviceTestCase extends DriverTestCase {
  
  private final String address;
  private final List<DeviceAssetDefinition> assets;
  
  /**
   * Loads the listed MIB files into the shared MIB directory in this order.
   */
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
            add("CISCO-SMI.mib");
            add("IANAifType-MIB.mib");
            add("SNMPv2-MIB.mib");
            add("IF-MIB.mib");
            add("SNMP-FRAMEWORK-MIB.mib");
            add("CISCO-RTTMON-MIB.mib");
          }
        }
        );
  }
  
  /**
   * assetsCollection is only used when definitions are read with useAssets true, as
   * readVariableValue does.
   */
  public SnmpServiceInIpDeviceTestCase(String addressString, List<DeviceAssetDefinition> assetsCollection) {
    
    super(ServerTestCase.SetupType.FULL);
    
    address = addressString;
    assets = assetsCollection;
    
    BasicConfigurator.configure();
    
    // Root logging is cut to WARN while the ag.device.snmp logger stays at DEBUG, so SNMP traffic
    // details remain visible in test output.
    Logger.getRootLogger().setLevel(Level.WARN);
    
    Logger.getLogger("ag.device.snmp").setLevel(Level.DEBUG);
  }
  
  @Override
  public void setUp() throws Exception {
    
    super.setUp();
    
    // The directory is reset before the device is created, and connection settings are written
    // before startSync, so synchronization runs against this address and these settings.
    MIBDirectory.reset();
    createDevice("com.renretec.linkserver.plugin.device.ip");
    setConnectionProperties();
    loadMibs();
    
    startSync(true);
  }
  
  /**
   * Synchronization is stopped before the MIBs are unloaded.
   */
  public void tearDown() throws DeviceException, DisconnectionException {
    
    stopSync();
    MIBDirectory.getMibDirectory().unloadAll();
  }
  
  public Service getSnmpService() {
    
    return ((IpHostDeviceDriver) getDriver()).getSnmpService();
  }
  
  /**
   * Appends an underscore, so "admin" becomes "admin_", giving a value that differs from the
   * original.
   */
  public String generateNewContactValue(String originalContactValue) {
    
    String newContactValue = originalContactValue + "_";
    return newContactValue;
  }
  
  public Map<String, VariableDefinition> readSnmpDefinitionsAndGetNamedMap(boolean addResultDefinitionsBoolean, boolean useAssets)
      throws ContextException, DeviceException, DisconnectionException {
    
    // Each result definition is added only when the context lacks it, so repeated calls do not add
    // it twice.
    if (addResultDefinitionsBoolean) {
      if (getContext().getVariableDefinition("ping") == null) {
        getContext().addVariableDefinition(PingService.createResultVariableDefinition());
      }
      if (getContext().getVariableDefinition("snmp") == null) {
        getContext().addVariableDefinition(SnmpService.createResultVariableDefinition());
      }
    }
    if (useAssets) {
      readVariableDefinitions(assets);
    } else {
      readVariableDefinitions();
    }
    
    return buildVariableDefinitionsByName();
  }
  
  /**
   * If two definitions share a name, the later one in getVariableDefinitions wins.
   */
  public Map<String, VariableDefinition> buildVariableDefinitionsByName() {
    
    Map<String, VariableDefinition> definitionsByName = new HashMap<String, VariableDefinition>();
    for (VariableDefinition each : getVariableDefinitions()) {
      definitionsByName.put(each.getName(), each);
    }
    
    return definitionsByName;
  }
  
  public DataTable readVariableValue(String variableNameString, boolean addResultDefinitionsBoolean)
      throws ContextException, DeviceException, DisconnectionException {
    
    Map<String, VariableDefinition> definitionsByName = readSnmpDefinitionsAndGetNamedMap(addResultDefinitionsBoolean, true);
    // A name missing from the map makes get return null, and that null is what the driver
    // receives.
    DataTable variableTable = getDriver().readVariableValue(definitionsByName.get(variableNameString));
    return variableTable;
  }
  
  public void setConnectionProperties() throws ContextException {
    
    // The address goes in as the single field of the connection properties row.
    getContext().setVariable("connectionProperties", getContext().getCallerController(), new Object[] { address });
    changeSnmpSetting("writeCommunity", "private");
    changeSnmpSetting("retries", 3);
    changeSnmpSetting("timeout", 500l);
    
    // WMI is turned off for the device, leaving SNMP as the management service these tests
    // exercise.
    changeVariableSetting(ServiceDefinitionRepository.V_WMI_SETTINGS, "enabled", false);
  }
  
  public void changeSnmpSetting(String settingNameString, Object settingValueObject) throws ContextException {
    
    changeVariableSetting(ServiceDefinitionRepository.V_SNMP_SETTINGS, settingNameString, settingValueObject);
  }
  
  /**
   * Reads the whole settings table, changes one field in its first record and writes the table
   * back, since the change only takes effect through setVariable.
   */
  public void changeVariableSetting(String variableNameString, String settingNameString, Object settingValueObject) throws ContextException {
    
    DataTable settings = getContext().getVariable(variableNameString, getContext().getCallerController());
    settings.rec().setValue(settingNameString, settingValueObject);
    getContext().setVariable(variableNameString, getContext().getCallerController(), settings);
  }
  
}
