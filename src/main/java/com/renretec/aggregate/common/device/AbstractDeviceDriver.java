/*
 * Default implementation of DeviceDriver that concrete drivers extend. It stores the protocol, the
 * connection properties format and, once setupDeviceContext runs, the device context, and tracks a
 * connected flag that connect() and disconnect() set. Most hooks are no-ops or return null, false,
 * true or empty lists; the metadata reads form forwarding chains that end in parameterless
 * readXxxDefinitions() methods returning null, and the descriptor reads turn whatever definitions
 * come back into name and description pairs. Value writes and function calls throw DeviceException
 * until a subclass overrides them, while value reads return the server's current copy.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityDefinition;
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
import com.renretec.aggregate.common.plugin.BasePlugin;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Base of the device drivers. It keeps the device context, the connection state and the format of
 * the connection properties. A driver overrides connect() and disconnect() to open and close its
 * link (calling super to keep the state), and the read methods it supports: without assets or
 * entity descriptors, the narrower read methods fall back to the plain ones
 * (readVariableDefinitions(), readVariableValue(vd), ...).
 */
public abstract class AbstractDeviceDriver extends BasePlugin implements DeviceDriver
{
  /**
   * May be null when the two-argument constructor is used.
   */
  private final String protocol;
  /**
   * Shared template; createConnectionPropertiesFormat works on a clone of it rather than adding
   * fields to this instance.
   */
  private final TableFormat connectionPropertiesFormat;
  
  /**
   * Null until setupDeviceContext is called; readVariableValue(vd) and toString depend on it.
   */
  private DeviceContext deviceContext;
  
  /**
   * Volatile so a change made by the thread that connects or disconnects is seen by threads that
   * call isConnected without locking.
   */
  private volatile boolean connected;
  
  public AbstractDeviceDriver(String description, TableFormat connectionPropertiesFormat)
  {
    this(description, null, connectionPropertiesFormat);
  }
  
  public AbstractDeviceDriver(String description, String protocol, TableFormat connectionPropertiesFormat)
  {
    super(description);
    this.protocol = protocol;
    this.connectionPropertiesFormat = connectionPropertiesFormat;
  }
  
  /**
   * The last part of the plugin id as a valid name: "snmp" for "com.renretec.linkserver.plugin.device.snmp",
   * "local_system" for "...device.local-system".
   */
  @Override
  public String getShortId()
  {
    String id = getId();
    // Takes the text after the last dot (the whole id when there is none, since lastIndexOf gives
    // -1) and turns hyphens into underscores; a null id gives null.
    return id != null ? id.substring(id.lastIndexOf('.') + 1).replace('-', '_') : null;
  }
  
  @Override
  public String getProtocol()
  {
    return protocol;
  }
  
  @Override
  public DeviceContext createDeviceContext(DeviceDriver driver, Context userContext, String name)
  {
    // Null here means the server builds its default device context.
    return null;
  }
  
  @Override
  public TableFormat getConnectionPropertiesFormat()
  {
    return connectionPropertiesFormat;
  }
  
  /**
   * The template of a new device: its name and description, then the connection properties.
   */
  @Override
  public TableFormat createConnectionPropertiesFormat()
  {
    // With no driver format a new one is created; the name and description fields then go in at
    // indexes 0 and 1 so they lead the form.
    TableFormat format = connectionPropertiesFormat != null ? connectionPropertiesFormat.clone() : new TableFormat(1, 1);
    format.addField(DeviceUtils.NAME_FIELD, 0);
    format.addField(DeviceUtils.DESCRIPTION_FIELD, 1);
    return format;
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    // Only stored here; a subclass overriding this to add its own variables should call super so
    // getDeviceContext and readVariableValue work.
    this.deviceContext = deviceContext;
  }
  
  @Override
  public DeviceContext getDeviceContext()
  {
    return deviceContext;
  }
  
  @Override
  public void configureDeviceAccount(DeviceContext deviceContext, CallerController caller) throws ContextException
  {
  }
  
  /**
   * Closes the link of a device that is deleted; a moved device keeps it.
   */
  @Override
  public void deviceDestroyed(boolean moving)
  {
    // All three conditions must hold; a disconnect error is only logged so the device destruction
    // carries on.
    if (!moving && isUsesConnections() && isConnected())
    {
      try
      {
        disconnect();
      }
      catch (DeviceException ex)
      {
        Log.DEVICE.warn("Error disconnecting driver of destroyed device", ex);
      }
    }
  }
  
  @Override
  public void deviceMoved(Context newParent, String newName)
  {
  }
  
  @Override
  public void accessSettingUpdated(String name)
  {
  }
  
  @Override
  public boolean runFullSynchronizationOnStartup()
  {
    return true;
  }
  
  @Override
  public String getPrimaryAddress()
  {
    return null;
  }
  
  @Override
  public Set<String> getAddresses()
  {
    String address = getPrimaryAddress();
    // Builds on getPrimaryAddress: one address gives a one-element set, null gives an empty set,
    // so a subclass that only overrides getPrimaryAddress gets both.
    return address != null ? Collections.singleton(address) : Collections.<String> emptySet();
  }
  
  @Override
  public String getStatus()
  {
    return null;
  }
  
  @Override
  public List<Expression> getStatusExpressions(CallerController caller)
  {
    // A new list each call, so callers may add to it.
    return new LinkedList<Expression>();
  }
  
  @Override
  public VariableStatus getCustomVariableStatus(String variable) throws ContextException, DeviceException, DisconnectionException
  {
    return null;
  }
  
  @Override
  public boolean isUsesConnections()
  {
    // True by default, which deviceDestroyed checks before disconnecting; a driver without a link
    // overrides it to false.
    return true;
  }
  
  @Override
  public boolean isConnected()
  {
    return connected;
  }
  
  protected void setConnected(boolean connected)
  {
    // Protected so a subclass can change the flag directly, without running its own connect() or
    // disconnect() logic.
    this.connected = connected;
  }
  
  /**
   * Marks the driver connected; a driver opens its link first, then calls this.
   */
  @Override
  public void connect() throws DeviceException
  {
    setConnected(true);
  }
  
  /**
   * Marks the driver disconnected; a driver closes its link first, then calls this.
   */
  @Override
  public void disconnect() throws DeviceException
  {
    setConnected(false);
  }
  
  @Override
  public boolean isUsesAssets()
  {
    return false;
  }
  
  @Override
  public boolean isUseDeviceSideValuesCache()
  {
    return false;
  }
  
  @Override
  public boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException
  {
    // Default lets every synchronization run; a driver can override it to skip some based on the
    // parameters.
    return true;
  }
  
  @Override
  public void startSynchronization() throws DeviceException
  {
  }
  
  @Override
  public void finishSynchronization() throws DeviceException, DisconnectionException
  {
  }
  
  @Override
  public void readBufferedData() throws DeviceException, DisconnectionException, ContextException
  {
  }
  
  @Override
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException
  {
    return new LinkedList<DeviceAssetDefinition>();
  }
  
  /**
   * One active descriptor for each variable the device offers.
   */
  @Override
  public List<DeviceEntityDescriptor> readVariableDescriptors(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    DeviceEntityDescriptorList all = new DeviceEntityDescriptorList();
    // isUsesAssets picks the asset-aware overload; both defaults lead to
    // readVariableDefinitions(), so a driver that overrides nothing gets null. The fresh, empty
    // list is handed to the driver as the DeviceEntities argument.
    List<VariableDefinition> defs = isUsesAssets() ? readVariableDefinitions(assets, all) : readVariableDefinitions(all);
    // Null stays null rather than becoming an empty list, so "no answer" and "no entities" remain
    // apart.
    return defs != null ? describe(defs) : null;
  }
  
  @Override
  public List<DeviceEntityDescriptor> readFunctionDescriptors(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    DeviceEntityDescriptorList all = new DeviceEntityDescriptorList();
    // Same chain as for variables, ending in readFunctionDefinitions().
    List<FunctionDefinition> defs = isUsesAssets() ? readFunctionDefinitions(assets, all) : readFunctionDefinitions(all);
    return defs != null ? describe(defs) : null;
  }
  
  @Override
  public List<DeviceEntityDescriptor> readEventDescriptors(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    DeviceEntityDescriptorList all = new DeviceEntityDescriptorList();
    // Same chain as for variables, ending in readEventDefinitions().
    List<EventDefinition> defs = isUsesAssets() ? readEventDefinitions(assets, all) : readEventDefinitions(all);
    return defs != null ? describe(defs) : null;
  }
  
  private static List<DeviceEntityDescriptor> describe(List<? extends EntityDefinition> defs)
  {
    // Copies only name and description of each definition, in list order, and skips null entries;
    // the result is never null.
    List<DeviceEntityDescriptor> res = new LinkedList<DeviceEntityDescriptor>();
    for (EntityDefinition def : defs)
    {
      if (def != null)
      {
        res.add(new DeviceEntityDescriptor(def.getName(), def.getDescription()));
      }
    }
    return res;
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    // Drivers that ignore the entities argument can override just the parameterless method; each
    // overload forwards one step down the chain.
    return readVariableDefinitions();
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets, DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    // Forwards to readVariableDefinitions(assets), which in turn forwards to
    // readVariableDefinitions().
    return readVariableDefinitions(assets);
  }
  
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    return readVariableDefinitions();
  }
  
  /**
   * @return the device settings, or null (the default) to leave the known ones as they are
   */
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    return null;
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    // The function and event chains below mirror the variable chain: entities are dropped, then
    // assets, ending in a method that returns null.
    return readFunctionDefinitions();
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets, DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    return readFunctionDefinitions(assets);
  }
  
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    return readFunctionDefinitions();
  }
  
  public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    return null;
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    return readEventDefinitions();
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assets, DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    return readEventDefinitions(assets);
  }
  
  public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    return readEventDefinitions();
  }
  
  public List<EventDefinition> readEventDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    return null;
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd, CallerController caller) throws ContextException, DeviceException, DisconnectionException
  {
    // The caller is dropped here; readVariableValue(vd) uses the context manager's own caller
    // controller instead.
    return readVariableValue(vd);
  }
  
  /**
   * A variable the driver does not read (one the device pushes) keeps the value the server has.
   */
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException
  {
    // Needs setupDeviceContext to have run, since deviceContext is null before it. The clone is
    // taken with the context manager's caller controller, whatever caller started the read.
    return deviceContext.getVariableClone(vd.getName(), deviceContext.getContextManager().getCallerController());
  }
  
  @Override
  public void writeVariableValue(VariableDefinition vd, CallerController caller, DataTable value, DataTable deviceValue) throws ContextException, DeviceException, DisconnectionException
  {
    // Forwards without the caller; the three-argument form throws until overridden.
    writeVariableValue(vd, value, deviceValue);
  }
  
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException, DisconnectionException
  {
    // The text comes from the localized resources with the variable name appended; executeFunction
    // builds its error the same way.
    throw new DeviceException(Cres.get().getString("devCannotWriteVariable") + vd.getName());
  }
  
  @Override
  public DataTable executeFunction(FunctionDefinition fd, CallerController caller, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
  {
    // Drops the caller, like the value read and write.
    return executeFunction(fd, parameters);
  }
  
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
  {
    throw new DeviceException(Cres.get().getString("devCannotExecuteFunction") + fd.getName());
  }
  
  @Override
  public Date getVariableModificationTime(String name) throws DeviceException, DisconnectionException
  {
    return null;
  }
  
  @Override
  public void updateVariableModificationTime(String name, Date value) throws DeviceException
  {
  }
  
  @Override
  public VariableDefinition discoverVariable(String name, Object helper) throws ContextException, DeviceException, DisconnectionException
  {
    return null;
  }
  
  @Override
  public FunctionDefinition discoverFunction(String name, Object helper) throws ContextException, DeviceException, DisconnectionException
  {
    return null;
  }
  
  @Override
  public EventDefinition discoverEvent(String name, Object helper) throws ContextException, DeviceException, DisconnectionException
  {
    return null;
  }
  
  @Override
  public void acklowledgeEvent(Event event, Date date, String author, String comment) throws ContextException, DeviceException
  {
  }
  
  @Override
  public DiscoveryProvider createDiscoveryProvider()
  {
    return null;
  }
  
  @Override
  public String toString()
  {
    // Adds the device path in parentheses only after setupDeviceContext, so log lines from an
    // unattached driver show just the description.
    return getDescription() + (deviceContext != null ? " (" + deviceContext.getPath() + ")" : "");
  }
}
