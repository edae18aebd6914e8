/*
 * Besides the synchronization calls, a driver describes itself (id, short id, protocol, connection
 * properties format), gets lifecycle notices (destruction, moves, access-setting changes) and
 * offers status, addresses, discovery and event acknowledgement. Most operations come in pairs,
 * with and without a CallerController or with and without assets and entities;
 * AbstractDeviceDriver joins each pair by forwarding the richer form to the simpler one, so a
 * driver overrides only the form it needs.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A device plugin. One driver instance serves one device context: the context sets it up, then
 * each synchronization connects the driver (if it uses connections), reads the device metadata
 * (assets, entity descriptors, variable, function and event definitions), reads and writes
 * variable values, and disconnects it when the link fails or the device goes away.
 */
public interface DeviceDriver extends AggreGatePlugin
{
  public String getId();
  
  /**
   * AbstractDeviceDriver derives this from the last dot-separated part of getId(), with hyphens
   * made underscores.
   */
  public String getShortId();
  
  public String getDescription();
  
  /**
   * May be null; the base class returns whatever its constructor got.
   */
  public String getProtocol();
  
  /**
   * @return a device context of the driver's own class, or null to use the server's default one
   */
  public DeviceContext createDeviceContext(DeviceDriver driver, Context userContext, String name);
  
  /**
   * The shared format as given to the driver, unlike createConnectionPropertiesFormat, which adds
   * name and description fields in the base class.
   */
  public TableFormat getConnectionPropertiesFormat();
  
  /**
   * A fresh format for the connection properties of a new device, never null.
   */
  public TableFormat createConnectionPropertiesFormat();
  
  /**
   * Adds the driver's own variables, functions and events to the device context.
   */
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException;
  
  /**
   * Returns the context stored by setupDeviceContext in the base class, null before it.
   */
  public DeviceContext getDeviceContext();
  
  /**
   * Called once a new device has its properties, to set up what the device needs for it.
   */
  public void configureDeviceAccount(DeviceContext deviceContext, CallerController caller) throws ContextException;
  
  /**
   * moving is true when the device is being moved rather than deleted; the base class disconnects
   * only on deletion.
   */
  public void deviceDestroyed(boolean moving);
  
  public void deviceMoved(Context newParent, String newName);
  
  /**
   * Receives the name of the changed access setting; the base class ignores it.
   */
  public void accessSettingUpdated(String name);
  
  public boolean runFullSynchronizationOnStartup();
  
  /**
   * AbstractDeviceDriver.getAddresses builds its set from this value, empty when it is null.
   */
  public String getPrimaryAddress();
  
  public Set<String> getAddresses();
  
  /**
   * @return a text about the state of the driver, or null
   */
  public String getStatus();
  
  public List<Expression> getStatusExpressions(CallerController caller);
  
  public VariableStatus getCustomVariableStatus(String variable) throws ContextException, DeviceException, DisconnectionException;
  
  /**
   * The context of the driver plugin's global settings, null if it has none.
   */
  public Context getGlobalConfigContext();
  
  /**
   * When false, the base class never disconnects the driver on destruction.
   */
  public boolean isUsesConnections();
  
  /**
   * In the base class, a volatile flag set only through connect, disconnect and setConnected.
   */
  public boolean isConnected();
  
  public void connect() throws DeviceException;
  
  public void disconnect() throws DeviceException;
  
  /**
   * Chooses which definition overload the base class calls: the one with the asset list, or the
   * one with the entities alone.
   */
  public boolean isUsesAssets();
  
  public boolean isUseDeviceSideValuesCache();
  
  /**
   * The base class answers true for any parameters.
   */
  public boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException;
  
  /**
   * Both this and finishSynchronization do nothing in the base class.
   */
  public void startSynchronization() throws DeviceException;
  
  public void finishSynchronization() throws DeviceException, DisconnectionException;
  
  /**
   * Lets the driver hand over values it received while not asked (kept in a buffer by the device).
   */
  public void readBufferedData() throws DeviceException, DisconnectionException, ContextException;
  
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException;
  
  /**
   * The base class builds descriptors from the matching definitions, keeping only name and
   * description, and returns null when those are null.
   */
  public List<DeviceEntityDescriptor> readVariableDescriptors(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException;
  
  public List<DeviceEntityDescriptor> readFunctionDescriptors(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException;
  
  public List<DeviceEntityDescriptor> readEventDescriptors(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException;
  
  /**
   * @return the device settings, or null to leave the known ones as they are
   */
  public List<VariableDefinition> readVariableDefinitions(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException;
  
  /**
   * Gets the assets as well; the base class calls this form only when isUsesAssets is true.
   */
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets, DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException;
  
  public List<FunctionDefinition> readFunctionDefinitions(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException;
  
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets, DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException;
  
  public List<EventDefinition> readEventDefinitions(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException;
  
  public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assets, DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException;
  
  /**
   * The form with a caller is the one the base class overrides; it drops the caller and calls the
   * single-argument form, which by default returns the server's current clone of the variable.
   */
  public DataTable readVariableValue(VariableDefinition vd, CallerController caller) throws ContextException, DeviceException, DisconnectionException;
  
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException;
  
  /**
   * @param deviceValue the value last read from the device, when the driver keeps a device-side
   *          values cache, else null
   */
  public void writeVariableValue(VariableDefinition vd, CallerController caller, DataTable value, DataTable deviceValue) throws ContextException, DeviceException, DisconnectionException;
  
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException, DisconnectionException;
  
  /**
   * Same pairing as writeVariableValue; the base class throws DeviceException naming the function
   * unless overridden.
   */
  public DataTable executeFunction(FunctionDefinition fd, CallerController caller, DataTable parameters) throws ContextException, DeviceException, DisconnectionException;
  
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException;
  
  /**
   * @return when the variable last changed on the device, or null if the device can't tell
   */
  public Date getVariableModificationTime(String name) throws DeviceException, DisconnectionException;
  
  public void updateVariableModificationTime(String name, Date value) throws DeviceException;
  
  /**
   * The base class returns null for all three.
   */
  public VariableDefinition discoverVariable(String name, Object helper) throws ContextException, DeviceException, DisconnectionException;
  
  public FunctionDefinition discoverFunction(String name, Object helper) throws ContextException, DeviceException, DisconnectionException;
  
  public EventDefinition discoverEvent(String name, Object helper) throws ContextException, DeviceException, DisconnectionException;
  
  /**
   * Takes an acknowledgement of an event with its time, author and comment; a no-op in the base
   * class.
   */
  public void acklowledgeEvent(Event event, Date date, String author, String comment) throws ContextException, DeviceException;
  
  /**
   * Null in the base class.
   */
  public DiscoveryProvider createDiscoveryProvider();
}
