/*
 * Connects to one BACnet device and exposes it as assets, variables and functions. connect creates
 * a local BACnet device for MS/TP or IP, finds the remote device and reads its extended
 * information. After that, every read or write goes through localDevice and remoteDevice until
 * disconnect clears both. A synchronization clears the value cache, reads the object list as
 * assets and reads all properties of enabled objects as variable definitions. It caches each value
 * and its class, so the next variable read uses the cached value and a later write can convert a
 * table back to the same BACnet type.
 */
package com.renretec.linkserver.plugin.device.bacnet;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.plugin.device.bacnet.converting.DriverFormatConverter;
import com.renretec.linkserver.plugin.device.bacnet.functions.CreateDefaultValueFor;
import com.renretec.linkserver.plugin.device.bacnet.functions.DriverFunction;
import com.renretec.linkserver.plugin.device.bacnet.functions.ReadProperty;
import com.renretec.linkserver.plugin.device.bacnet.functions.ReadPropertyMultiple;
import com.renretec.linkserver.plugin.device.bacnet.functions.ReadRange;
import com.renretec.linkserver.plugin.device.bacnet.functions.SubscribeCOV;
import com.renretec.linkserver.plugin.device.bacnet.functions.SubscribeCOVProperty;
import com.renretec.linkserver.plugin.device.bacnet.functions.WriteProperty;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.util.DiscoveryUtils;
import com.serotonin.bacnet4j.util.PropertyReferences;
import com.serotonin.bacnet4j.util.PropertyValues;
import com.serotonin.bacnet4j.util.RequestUtils;
import com.serotonin.util.IpAddressUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Driver for BACnet devices on BACnet/IP or MS/TP. The assets are the objects of the remote device
 * (grouped by object type), each readable property of an enabled object is a variable named by
 * BacnetUtils.propertyEncodedName, and the confirmed services the device supports are functions.
 */
public class BacnetDeviceDriver extends AbstractDeviceDriver
{
  public static final String DEVICE_TYPE = "bacnet";
  
  public static final String V_CONNECTION_PROPERTIES = "connectionProperties";
  
  /**
   * The instance number of this side's device object.
   */
  public static final int LOCAL_DEVICE_ID = 1234;
  
  /**
   * Fixed at class initialization. This order is the order of the name-keyed map and of the
   * function definitions offered.
   */
  private static final List<DriverFunction> FUNCTIONS = new LinkedList<DriverFunction>();
  
  static
  {
    FUNCTIONS.add(new ReadProperty());
    FUNCTIONS.add(new ReadPropertyMultiple());
    FUNCTIONS.add(new ReadRange());
    FUNCTIONS.add(new WriteProperty());
    FUNCTIONS.add(new SubscribeCOV());
    FUNCTIONS.add(new SubscribeCOVProperty());
  }
  
  /**
   * Both stay null before connect, after a failed connect and after disconnect.
   */
  private LocalDevice localDevice;
  private RemoteDevice remoteDevice;
  
  /**
   * Values read during the current synchronization, so the variables read right after their
   * definitions need no second request.
   */
  private final Map<String, Encodable> valueCache = new HashMap<String, Encodable>();
  
  /**
   * Value class of each variable, to turn a written table back into a BACnet value.
   */
  private final Map<String, Class<? extends Encodable>> valueClasses = new HashMap<String, Class<? extends Encodable>>();
  
  public BacnetDeviceDriver()
  {
    super(Lres.get().getString("bacnet"), ConnectionProperties.VFT_CONNECTION_PROPERTIES);
  }
  
  @Override
  public boolean isUsesAssets()
  {
    return true;
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    super.setupDeviceContext(deviceContext);
    
    // Only manager permissions may change the connection settings.
    VariableDefinition vd = new VariableDefinition(V_CONNECTION_PROPERTIES, ConnectionProperties.VFT_CONNECTION_PROPERTIES, true, true, Cres.get().getString("connectionProperties"), "access");
    vd.setIconId("var_connection");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    
    // Added to every device context whether or not it is connected. It runs in the server process,
    // while the functions from readFunctionDefinitions are marked "remote".
    FunctionDefinition fd = new FunctionDefinition(CreateDefaultValueFor.NAME, CreateDefaultValueFor.FIFT, CreateDefaultValueFor.FOFT, BacnetUtils.toDescription(CreateDefaultValueFor.NAME), "local");
    fd.setImplementation(new CreateDefaultValueFor());
    deviceContext.addFunctionDefinition(fd);
    
    deviceContext.setDeviceType(DEVICE_TYPE);
  }
  
  private ConnectionProperties getConnectionProperties() throws ContextException
  {
    // Read fresh from the variable on each connect, so changed settings take effect at the next
    // connection.
    return new ConnectionProperties(getDeviceContext().getVariable(V_CONNECTION_PROPERTIES, getDeviceContext().getCallerController()).rec());
  }
  
  @Override
  public void connect() throws DeviceException
  {
    try
    {
      ConnectionProperties props = getConnectionProperties();
      
      Integer instance = props.getRemoteDeviceInstanceNumber();
      Address address = null;
      
      // MS/TP uses the configured port, baud rate, station ID and retry count. Any other or unset
      // network is treated as BACnet/IP.
      if (props.getNetwork() != null && props.getNetwork() == ConnectionProperties.BACNET_MS_TP)
      {
        localDevice = new LocalDevice(LOCAL_DEVICE_ID, props.getPort(), props.getBaudRate(), props.getThisStationId(), props.getRetryCount());
      }
      else
      {
        localDevice = new LocalDevice(LOCAL_DEVICE_ID, null, LocalDevice.DEFAULT_PORT);
        
        // A missing addressing method counts as ADDRESS_PORT.
        int method = props.getAddressingMethod() != null ? props.getAddressingMethod() : ConnectionProperties.ADDRESS_PORT;
        // Every method except INSTANCE_NUMBER builds an IP address, using the default BACnet port
        // when none is set.
        if (method != ConnectionProperties.INSTANCE_NUMBER)
        {
          int port = props.getRemoteDevicePort() != null ? props.getRemoteDevicePort() : LocalDevice.DEFAULT_PORT;
          address = new Address(IpAddressUtils.toIpAddress(props.getRemoteDeviceIp()), port);
        }
        // With ADDRESS_PORT the device is found by address only, so any configured instance number
        // is ignored.
        if (method == ConnectionProperties.ADDRESS_PORT)
        {
          instance = null;
        }
      }
      
      localDevice.initialize();
      
      // A missing instance is passed as -1. Example: ADDRESS_PORT with IP set and port unset
      // searches at that IP on DEFAULT_PORT with instance -1.
      remoteDevice = localDevice.findRemoteDevice(address, instance != null ? instance : -1);
      
      DiscoveryUtils.getExtendedDeviceInformation(localDevice, remoteDevice);
    }
    catch (Exception ex)
    {
      BacnetUtils.LOGGER.debug("Error connecting BACnet device", ex);
      // Tears down the local device after any failure, so getRemoteDevice reports the device as
      // not connected.
      disconnectQuietly();
      throw new DeviceException(ex.getMessage(), ex);
    }
    
    // Reached only when the whole BACnet setup succeeded.
    super.connect();
  }
  
  private void disconnectQuietly()
  {
    if (localDevice != null)
    {
      localDevice.terminate();
    }
    localDevice = null;
    remoteDevice = null;
  }
  
  @Override
  public void disconnect() throws DeviceException
  {
    disconnectQuietly();
    super.disconnect();
  }
  
  public LocalDevice getLocalDevice()
  {
    return localDevice;
  }
  
  public RemoteDevice getRemoteDevice() throws DeviceException, ContextException
  {
    if (remoteDevice == null)
    {
      // Every operation that needs the remote device fails this way while disconnected.
      throw new DeviceException("BACnet device is not connected");
    }
    return remoteDevice;
  }
  
  @Override
  public void startSynchronization() throws DeviceException
  {
    // Clears values left over from the last run, so they are never served as current readings.
    valueCache.clear();
    super.startSynchronization();
  }
  
  /**
   * One group per object type, holding one asset per object.
   */
  @Override
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException
  {
    try
    {
      LinkedList<DeviceAssetDefinition> groups = new LinkedList<DeviceAssetDefinition>();
      // Example: object analog-input 3 becomes subgroup "3", described by its identifier text,
      // under the analog-input type group.
      for (ObjectIdentifier oid : BacnetUtils.readObjectList(localDevice, getRemoteDevice()))
      {
        DeviceAssetDefinition group = BacnetUtils.getOrAddTypeGroup(groups, oid.getObjectType());
        group.addSubgroup(new DeviceAssetDefinition(String.valueOf(oid.getInstanceNumber()), oid.toString()));
      }
      return groups;
    }
    catch (BACnetException ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    try
    {
      // Only objects whose assets are enabled get their properties read.
      List<ObjectIdentifier> objects = BacnetUtils.enabledObjects(assets);
      
      PropertyReferences refs = BacnetUtils.specialAllPropertyReferences(localDevice, getRemoteDevice(), objects);
      // Falls back to building references for all properties when the device-specific query yields
      // none.
      if (refs.size() == 0)
      {
        refs = BacnetUtils.fetchAllPropertiesReferences(objects);
      }
      
      PropertyValues values = RequestUtils.readProperties(localDevice, getRemoteDevice(), refs);
      
      for (ObjectPropertyReference ref : values)
      {
        // Properties that come back without a value are neither cached nor given a value class. A
        // write to them fails until a read returns a value.
        Encodable value = values.getNoErrorCheck(ref);
        if (value != null)
        {
          String name = BacnetUtils.propertyEncodedName(ref.getPropertyIdentifier(), ref.getObjectIdentifier());
          valueCache.put(name, value);
          valueClasses.put(name, value.getClass());
        }
      }
      
      return BacnetUtils.variableDefinitionsFor(values);
    }
    catch (BACnetException ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException
  {
    // remove makes each cached value serve only one read. Later reads always query the device.
    Encodable value = valueCache.remove(vd.getName());
    
    if (value == null)
    {
      try
      {
        value = RequestUtils.sendReadPropertyAllowNull(localDevice, getRemoteDevice(), BacnetUtils.oid(vd.getName()), BacnetUtils.pid(vd.getName()));
      }
      catch (BACnetException ex)
      {
        throw new DeviceException(ex.getMessage(), ex);
      }
    }
    
    if (value == null)
    {
      // A property that reads as null gives no table.
      return null;
    }
    
    // Records the latest value class, so a later write converts to the type the device last
    // returned.
    valueClasses.put(vd.getName(), value.getClass());
    
    DriverFormatConverter<Encodable> converter = BacnetUtils.findConverter(value.getClass());
    if (converter == null)
    {
      throw new DeviceException("No converter for " + value.getClass().getName());
    }
    return converter.toTable(value, vd.getFormat());
  }
  
  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException, DisconnectionException
  {
    // The value class comes only from earlier reads. A variable never read in this driver instance
    // cannot be written.
    Class<? extends Encodable> valueClass = valueClasses.get(vd.getName());
    DriverFormatConverter<Encodable> converter = valueClass != null ? BacnetUtils.<Encodable> findConverter(valueClass) : null;
    if (converter == null)
    {
      throw new DeviceException("Unknown value type of " + vd.getName());
    }
    
    ObjectIdentifier oid = BacnetUtils.oid(vd.getName());
    PropertyIdentifier pid = BacnetUtils.pid(vd.getName());
    
    try
    {
      // Sends a confirmed WriteProperty request with no array index and no priority.
      localDevice.send(getRemoteDevice(), new WritePropertyRequest(oid, pid, null, converter.toBean(value), null));
    }
    catch (BACnetException ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  /**
   * The functions of the services the device supports (all when it did not tell).
   */
  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    ServicesSupported supported = getRemoteDevice().getServicesSupported();
    
    List<FunctionDefinition> res = new LinkedList<FunctionDefinition>();
    for (DriverFunction function : getFunctions().values())
    {
      // The supported-services bits are indexed by each function's service number. When the device
      // reported nothing, every function is offered.
      boolean[] bits = supported != null ? supported.getValue() : null;
      // A service index past the end of the bit array counts as unsupported. Example: index 15
      // against 10 bits is skipped.
      if (bits != null && (function.getServiceIndex() >= bits.length || !bits[function.getServiceIndex()]))
      {
        continue;
      }
      res.add(new FunctionDefinition(function.getName(), function.getInputFormat(), function.getOutputFormat(), function.getDescr(), "remote"));
    }
    return res;
  }
  
  @Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
  {
    // Functions are matched only by name. A name outside FUNCTIONS is rejected before anything is
    // sent.
    DriverFunction function = getFunctions().get(fd.getName());
    if (function == null)
    {
      throw new ContextException("Unknown function: " + fd.getName());
    }
    return function.execute(getDeviceContext(), parameters);
  }
  
  /**
   * Builds a new map on each call. If two functions shared a name, the later one would win, but at
   * the earlier one's position.
   */
  private static Map<String, DriverFunction> getFunctions()
  {
    Map<String, DriverFunction> res = new LinkedHashMap<String, DriverFunction>();
    for (DriverFunction function : FUNCTIONS)
    {
      res.put(function.getName(), function);
    }
    return res;
  }
}
