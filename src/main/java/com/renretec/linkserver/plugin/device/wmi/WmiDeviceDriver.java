/*
 * Fits the WMI service into the platform's device driver lifecycle. Setup, connection, asset and
 * variable discovery, reads, writes, function calls and disconnection are all handed to a single
 * WmiService. setupDeviceContext has to run before the device is used: it registers the
 * connection-properties variable, builds the service for this context and copies the service
 * definition's default synchronization options into the context. getService creates a service
 * lazily only if none is set yet. The connected flag the driver sets follows the result of the
 * service's connect, but isConnected asks the service itself.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.jinterop.dcom.common.JISystem;

public class WmiDeviceDriver extends AbstractDeviceDriver
{
  public static final String DEVICE_TYPE = "wmi";

  public static final String V_CONNECTION_PROPERTIES = "connectionProperties";

  public static final String VF_CONNECTION_PROPERTIES_ADDRESS = "address";

  /**
   * Starts from the service's connection format. The address field is inserted at index 1, just
   * after enabled. Once enabled is removed, address becomes the first field, followed by domain,
   * username, password, namespace, assetView and timeout.
   */
  public static final TableFormat VFT_CONNECTION_PROPERTIES = WmiServiceDefinition.VFT_CONNECTION_PROPERTIES.clone();
  static
  {
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_ADDRESS + "><S><D=" + Cres.get().getString("address") + ">"), 1);

    VFT_CONNECTION_PROPERTIES.removeField(WmiServiceDefinition.VF_CONNECTION_PROPERTIES_ENABLED);
  }

  private WmiService service;

  public WmiDeviceDriver()
  {
    super(WmiServiceDefinition.SERVICE_DESCRIPTION, VFT_CONNECTION_PROPERTIES);
    // Sets the org.jinterop logger to WARNING, so messages below that level from j-Interop are
    // dropped. This logger setting is JVM-wide and is applied again by every driver constructed.
    java.util.logging.Logger.getLogger("org.jinterop").setLevel(Level.WARNING);
    // Turns on j-Interop's automatic registration setting. This is a process-wide flag, not a
    // per-driver one.
    JISystem.setAutoRegisteration(true);
  }

  public WmiDeviceDriver(WmiService aWmiService)
  {
    // Runs the default constructor first, so the logging and j-Interop setup also happens when a
    // ready service is supplied.
    this();
    setService(aWmiService);
  }

  @Override
  public void setupDeviceContext(DeviceContext aDeviceContext) throws ContextException
  {
    super.setupDeviceContext(aDeviceContext);

    // The service built here replaces any service passed to the constructor or created earlier by
    // getService.
    getDeviceContext().addVariableDefinition(createConnectionPropertiesVariableDefinition());
    setService(createWmiService());

    // Copies each default synchronization option declared by the service's definition into this
    // context. Each option is keyed by variable name and passed through clone() before it is set.
    for (Map.Entry<String, SettingSynchronizationOptions> entry : getService().getDefinition().getDefaultSynchronizationOptions().entrySet())
    {
      getDeviceContext().setDefaultSynchronizationOptions(entry.getKey(), entry.getValue().clone());
    }

    // 600000 ms gives a default synchronization period of ten minutes.
    getDeviceContext().setDefaultSynchronizationPeriod(600000L);

    getDeviceContext().setDeviceType(DEVICE_TYPE);
  }

  @Override
  public void connect() throws DeviceException
  {
    // On failure, the connected flag is cleared and a new DeviceException is thrown with the
    // original message and cause. The flag becomes true only when the service's connect returns
    // normally.
    try
    {
      getService().connect();
    }
    catch (DeviceException ex)
    {
      setConnected(false);
      throw new DeviceException(ex.getMessage(), ex);
    }

    setConnected(true);
  }

  @Override
  public boolean isConnected()
  {
    return service.isConnected();
  }

  @Override
  public void disconnect() throws DeviceException
  {
    // The service disconnects before the base class does. If the service throws, the base
    // disconnect never runs.
    getService().disconnect();
    super.disconnect();
  }

  @Override
  public boolean isUsesAssets()
  {
    return true;
  }

  @Override
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException
  {
    return getService().readAssets();
  }

  @Override
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> deviceAssetDefinitions) throws ContextException, DeviceException, DisconnectionException
  {
    // The service returns each definition paired with a synchronization handler. Only the
    // definitions are kept, in the order the service gave them, and the handlers are discarded
    // here.
    final List<VariableDefinitionWithSynchronizationHandler> variableDefinitionsAndHandlers = service.readVariableDefinitionsWithHandlers(deviceAssetDefinitions);
    final List<VariableDefinition> variableDefinitions = new LinkedList<VariableDefinition>();
    
    for (VariableDefinitionWithSynchronizationHandler each : variableDefinitionsAndHandlers)
    {
      variableDefinitions.add(each.getVariableDefinition());
    }
    
    return variableDefinitions;
  }

  public String getDeviceContextAsString()
  {
    return getService().getDeviceContextAsString();
  }

  @Override
  public DataTable readVariableValue(VariableDefinition aVariableDefinition) throws DeviceException
  {
    final DataTable value = getService().readVariableValue(aVariableDefinition, true);
    return value;
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> groups)
    throws ContextException, DeviceException, DisconnectionException
  {
    return getService().readFunctionDefinitions(groups);
  }

  @Override
  public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable aParametersDataTable)
    throws ContextException, DeviceException, DisconnectionException
  {
    return getService().executeFunction(aFunctionDefinition, aParametersDataTable);
  }

  @Override
  public boolean isUseDeviceSideValuesCache()
  {
    return true;
  }

  @Override
  public void writeVariableValue(VariableDefinition aVariableDefinition, DataTable aNewDataTable,
          DataTable aOldDataTable) throws ContextException, DeviceException, DisconnectionException
  {
    getService().writeVariableValue(aVariableDefinition, aNewDataTable, aOldDataTable);
  }

  @Override
  public void accessSettingUpdated(String nameString)
  {
    // The service is told about the changed setting before the base class handles it. An exception
    // from the service stops the base call.
    getService().accessSettingUpdated(nameString);

    super.accessSettingUpdated(nameString);
  }

  @Override
  public void finishSynchronization() throws DeviceException, DisconnectionException
  {
    // Same order as for setting updates: the service finishes first, then the base class.
    getService().finishSynchronization();

    super.finishSynchronization();
  }

  private void setService(WmiService aWmiService)
  {
    service = aWmiService;
  }

  /**
   * Builds a service on first use when neither the constructor nor setupDeviceContext has supplied
   * one. It uses whatever device context the base class currently holds.
   */
  public WmiService getService()
  {
    if (service == null)
    {
      setService(createWmiService());
    }

    return service;
  }

  private WmiService createWmiService()
  {
    // Each call makes a new definition bound to the connectionProperties variable with isAlone set
    // to true. The definition then creates a service for the current device context.
    return new WmiServiceDefinition(V_CONNECTION_PROPERTIES, true).createService(getDeviceContext());
  }

  public VariableDefinition createConnectionPropertiesVariableDefinition()
  {
    VariableDefinition variableDefinition = new VariableDefinition(V_CONNECTION_PROPERTIES, getConnectionPropertiesFormat(),
      true, true, Cres.get().getString("connectionProperties"), "access");
    variableDefinition.setIconId("var_connection");
    variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    return variableDefinition;
  }
}
