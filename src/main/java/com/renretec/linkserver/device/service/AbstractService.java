/*
 * Base implementation of Service that subclasses extend with their own synchronization hooks,
 * logger and isEnabled; every other method does nothing or returns an empty, null or false result.
 * startSynchronization and finishSynchronization bracket a session, each returning early while
 * isEnabled is false and otherwise calling the matching inner hook. A per-service ServiceStatus,
 * created in the constructor, records errors passed through handleException, answers isOnline and
 * holds the outage. The inner ServiceSynchronizationHandler turns that online state into a
 * variable status. The readVariableDefinitionsWithHandlers overloads chain down to the no-argument
 * form, so a subclass can override whichever level it needs.
 */
package com.renretec.linkserver.device.service;

import static com.renretec.linkserver.device.service.CommonFieldFormat.VF_ADDRESS;
import static com.renretec.linkserver.device.service.CommonFieldFormat.VF_RESULT_SUCCESSFUL;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceEntities;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractService implements Service
{
  /**
   * Prefix of every service logger; buildLogger appends a dot and the service name.
   */
  protected static String BASIC_LOG_NAME = "ag.device.ip";

  private DeviceContext deviceContext;

  protected ServiceDefinition definition;
  /**
   * Replaced in the constructor after the definition and context are set, and given this service;
   * online state, outage and reported errors all come from it.
   */
  protected ServiceStatus status = null;
  /**
   * Wall-clock milliseconds at which the latest enabled synchronization began; a disabled service
   * never updates it.
   */
  protected long synchronizationStart;

  public AbstractService(DeviceContext aDeviceContext, ServiceDefinition serviceDefinition)
  {
    this.definition = serviceDefinition;
    setDeviceContext(aDeviceContext);

    status = new ServiceStatus(this);
  }

  @Override
  public DeviceContext getDeviceContext()
  {
    return deviceContext;
  }

  @Override
  public void startSynchronization()
  {
    // Skip the synchronization process if the service is disabled
    if (!isEnabled())
    {
      return;
    }

    // Stamped only after the enabled check, so it belongs to a session whose inner hook actually
    // runs.
    synchronizationStart = System.currentTimeMillis();

    innerStartSynchronization();
  }

  protected abstract void innerStartSynchronization();

  @Override
  public void finishSynchronization()
  {
    // Same guard as startSynchronization: a disabled service neither updates its status nor
    // reaches innerFinishSynchronization.
    if (!isEnabled())
    {
      return;
    }

    // The status hears that the session ended before the subclass hook runs.
    status.finishSynchronization();

    innerFinishSynchronization();
  }

  protected abstract void innerFinishSynchronization();

  @Override
  public boolean writeVariableValue(VariableDefinition vd, DataTable newDataTable, DataTable oldDataTable)
      throws ContextException, DeviceException, DisconnectionException
  {
    // By default no write is handled, and that is reported as false rather than as an exception.
    return false;
  }

  public String getAddress()
  {
    // Returns the address field from the first record of the device's connectionProperties
    // variable; a lookup failure arrives as ContextRuntimeException from getConnectionProperties.
    return getConnectionProperties("connectionProperties").rec().getString(VF_ADDRESS);
  }

  public DataTable getConnectionProperties(String connectionPropertiesVariableName) throws ContextRuntimeException
  {
    try
    {
      // Reads with the context manager's caller controller; the checked ContextException is
      // wrapped so that callers such as getAddress need no throws clause.
      return getDeviceContext().getVariable(connectionPropertiesVariableName, getDeviceContext().getContextManager().getCallerController());
    }
    catch (ContextException ex)
    {
      throw new ContextRuntimeException(ex);
    }
  }

  @Override
  public ServiceDefinition<Service> getDefinition()
  {
    return definition;
  }

  protected ServiceSynchronizationHandler createSynchronizationHandler()
  {
    return new ServiceSynchronizationHandler();
  }

  @Override
  public String getName()
  {
    return getDefinition().getName();
  }

  @Override
  public String getDescription()
  {
    return getDefinition().getDescription();
  }

  @Override
  public ServiceOutage getOutage()
  {
    return status.getOutage();
  }

  @Override
  public String getOutageReason()
  {
    return getOutage().getReason();
  }

  @Override
  public final String getResultVariableName()
  {
    return getDefinition().getResultVariableName();
  }

  @Override
  public Boolean isOnline()
  {
    return status.asBoolean();
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions()
  {
    return new LinkedList<FunctionDefinition>();
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions) throws ContextException, DeviceException, DisconnectionException
  {
    return new LinkedList<FunctionDefinition>();
  }

  @Override
  public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition)
  {
    // False by default, and executeFunction then fails with a DeviceException naming the function;
    // services that support functions override both.
    return false;
  }

  @Override
  public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException,
      ContextException, DisconnectionException
  {
    throw new DeviceException("Unable to execute function " + aFunctionDefinition.getName());
  }

  @Override
  public void connect() throws DeviceException
  {
  }

  @Override
  public void disconnect() throws DeviceException
  {
  }

  /**
   * Its custom status mirrors isOnline: null gives vs_service_unknown with the unknown text, true
   * gives vs_service_online with online, and false gives vs_sync_error with offline.
   */
  protected class ServiceSynchronizationHandler extends NormalSynchronizationHandler
  {
    @Override
    public VariableStatus getCustomStatus()
    {
      Boolean onlineStatus = AbstractService.this.isOnline();

      return new VariableStatus(onlineStatus == null ? "vs_service_unknown" : onlineStatus ? "vs_service_online" : "vs_sync_error",
          onlineStatus == null ? Cres.get().getString("unknown") : onlineStatus ? Cres.get().getString("online") : Cres.get().getString("offline"));
    }
  }

  @Override
  public void setDeviceContext(DeviceContext deviceContext)
  {
    this.deviceContext = deviceContext;
  }

  protected void setupDeviceContext()
  {
    
  }
  
  @Override
  public void accessSettingUpdated(String name)
  {

  }

  @Override
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException
  {
    return Collections.emptyList();
  }
  
  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> assetDefinitions,
      DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    // The asset definitions are dropped here and the call goes on to the entities-only overload.
    return readVariableDefinitionsWithHandlers(entities);
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> assetDefinitions) throws ContextException, DeviceException, DisconnectionException
  {
    // Passes null entities, so with no overrides the chain runs (assets), then (assets, null),
    // then (entities), then the no-argument form, which yields an empty list.
    return readVariableDefinitionsWithHandlers(assetDefinitions, null);
  }

  /**
   * Services that read only the requested entities override this; the others give all their
   * variables whatever is requested.
   */
  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    return readVariableDefinitionsWithHandlers();
  }

  /**
   * Without variables of its own a service gives an empty list.
   */
  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException, DisconnectionException
  {
    return new LinkedList<VariableDefinitionWithSynchronizationHandler>();
  }

  /**
   * A service without a status of its own has nothing to update.
   */
  @Override
  public void updateStatus() throws DisconnectionException, ContextException, DeviceException
  {
  }

  @Override
  public List<EventDefinition> readEventDefinitions(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    // Null, not an empty list, so callers must handle a missing result; the assets overload below
    // forwards it unchanged.
    return null;
  }

  @Override
  public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assets, DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException
  {
    return readEventDefinitions(entities);
  }
  
  
  @Override
  public VariableDefinition discoverVariable(String variableName)
  {
    return null;
  }

  public String getDeviceContextAsString()
  {
    // Context path for messages, or the text null before a context is set.
    return getDeviceContext() == null ? "null" : getDeviceContext().getPath();
  }
  
  @Override
  public void setNextSynchronizationParameters(SynchronizationParameters parameters)
  {
    
  }
    
  protected void handleException(String message, Exception ex)
  {
    // The error text is the message, a colon and the exception's message, falling back to toString
    // when that is null; e.g. "Read failed" with an exception whose message is "timeout" gives
    // "Read failed: timeout".
    status.reportError(message + ": " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));

    // Both kinds go into the status, but unchecked exceptions are logged at warn with the stack
    // trace and checked ones only at debug.
    if (ex instanceof RuntimeException)
    {
      getLog().warn(message, ex);
    }
    else
    {
      getLog().debug(message, ex);
    }
  }

  protected void handleException(String message)
  {
    // Without an exception the message is reported unchanged and logged at warn.
    status.reportError(message);

    getLog().warn(message);
  }

  protected abstract Logger getLog();

  protected Logger buildLogger(String serviceName)
  {
    // e.g. service name myService gives the logger ag.device.ip.myService.
    return Logger.getLogger(BASIC_LOG_NAME + '.' + serviceName);
  }

  protected boolean isError(DataTable dt)
  {
    // A null successful value counts as no error; only an explicit false is an error.
    Boolean successful = dt.rec().getBoolean(VF_RESULT_SUCCESSFUL);

    boolean isError = successful != null && !successful;
    
    return isError;
  }
  
  @Override
  public int compareTo(Service o)
  {
    // Sorts by descending priority: priority 5 against 3 gives 3 - 5 = -2, so the higher priority
    // comes first.
    return o.getPriority() - getPriority();
  }

  @Override
  public int getPriority()
  {
    // Shared by every service that does not override it, so by default compareTo returns 0.
    return ServicePriorityHelper.DEFAULT_PRIORITY;
  }
}
