/*
 * Provides the shared state and default behaviour for concrete services: the device context, the
 * service definition, an online/offline status and an outage tracker. startOutage and finishOutage
 * switch the status and the outage together, and finishing an outage fires an outage event through
 * ServiceOutage when one lasted at least a second. Online state is read from the service's result
 * variable, whose name comes from the definition. Most optional operations here are no-ops or
 * return empty results; subclasses must still supply readVariableDefinitionsWithHandlers(),
 * readVariableValue, isEnabled and setupSynchronizationHandlers from Service.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for concrete {@link Service service} implementations. It provides the basic implementation of the
 * methods and fields required for any service.
 */

public abstract class AbstractService implements Service
{

    /**
     * Read back through getDeviceContext by almost every method here, so it must be set before
     * status, outage or variable reads are used.
     */
    private DeviceContext deviceContext;
    
    protected ServiceDefinition definition;

    protected ServiceStatus status;

    // Outage (connection problems) for the service.
    protected ServiceOutage outage;

    // Time when synchronization started.
    protected long synchronizationStart;

    /**
     * The context is stored before status and outage are built because both receive this service
     * or the context. ServiceOutage keeps the context passed here, so a later setDeviceContext
     * does not change where outage events are fired.
     */
    public AbstractService(DeviceContext aDeviceContext, ServiceDefinition serviceDefinition)
    {
        definition = serviceDefinition;

        setDeviceContext(aDeviceContext);
        status = new ServiceStatus(this);
        outage = new ServiceOutage(this, aDeviceContext);
    }

    @Override
    public DeviceContext getDeviceContext()
    {
        return deviceContext;
    }

    public void finishOutage()
    {
        // stopAndNotify fires an event only if an outage is in progress and has lasted at least
        // one whole second, then clears its start, last start and reason.
        status.beOnline();
        outage.stopAndNotify();
    }

    public void startOutage(String reason)
    {
        status.beOffline();
        // If an outage is already running, ServiceOutage first closes it with an event, then
        // records the current time and the new reason.
        outage.start(reason);
    }

    /**
     * Starts synchronization for the service.
     */
    public void startSynchronization()
    {
        // Only stamps the start time; subclasses that override should keep this so
        // synchronizationStart stays current.
        synchronizationStart = System.currentTimeMillis();
    }

    public void finishSynchronization()
    {
    }

    /**
     * Writes a variable value to the service.
     * @return true if synchronization is needed, false if no synchronization is needed.
     */
    public boolean writeVariableValue(VariableDefinition vd, DataTable newDataTable, DataTable oldDataTable) throws ContextException, DeviceException,
            DisconnectionException
    {
        // Default answer is that no synchronization is needed after a write, and the value is
        // ignored.
        return false;
    }

    protected String getAddress()
    {
        try
        {
            // Reads the "address" field of the first record of the device's connectionProperties
            // variable with the context manager's caller controller. A ContextException is
            // rethrown unchecked so callers need no throws clause.
            DataTable connectionProperties = getDeviceContext().getVariable("connectionProperties", getDeviceContext()
                    .getContextManager()
                    .getCallerController());
            return connectionProperties.rec().getString("address");
        } catch (ContextException ex)
        {
            throw new ContextRuntimeException(ex);
        }
    }

    public ServiceDefinition<Service> getDefinition()
    {
        return definition;
    }

    protected ServiceSynchronizationHandler createSynchronizationHandler()
    {
        // Overridable factory so subclasses can supply a handler with their own custom status.
        return new ServiceSynchronizationHandler();
    }

    public String getName()
    {
        return getDefinition().getName();
    }

    public String getDescription()
    {
        return getDefinition().getDescription();
    }

    public ServiceOutage getOutage()
    {
        return outage;
    }

    @Override
    public String getOutageReason()
    {
        return getOutage().getReason();
    }

    @Override
    public final String getResultVariableName()
    {
        // Final so the result variable name always comes from the definition, which
        // NewServiceStatus and isOnline both depend on.
        return getDefinition().getResultVariableName();
    }

    public boolean isOnline()
    {
        // A device without the result variable counts as offline; otherwise the answer is the
        // "successful" field of its first record, and a read failure is logged at warn level and
        // also counts as offline.
        if (getDeviceContext().getVariableDefinition(getResultVariableName(), getDeviceContext().getContextManager()
                .getCallerController()) == null)
        {
            return false;
        }
        try
        {
            return getDeviceContext().getVariable(getResultVariableName(), getDeviceContext().getContextManager()
                    .getCallerController()).rec()
                    .getBoolean("successful");
        } catch (ContextException ex)
        {
            Logger.getLogger("ag.device").warn("Unable to get SUCCESSFUL flag in '" + getDeviceContext().getPath() + "'", ex);
            return false;
        }
    }

    public List<FunctionDefinition> readFunctionDefinitions()
    {
        // A new empty list on each call, so callers may add to it.
        return new LinkedList<FunctionDefinition>();
    }

    public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions) throws ContextException,
            DeviceException,
            DisconnectionException
    {
        return new LinkedList<FunctionDefinition>();
    }

    public boolean canExecuteFunction(FunctionDefinition function)
    {
        return false;
    }

    public DataTable executeFunction(FunctionDefinition function, DataTable input) throws DeviceException,
            ContextException,
            DisconnectionException
    {
        // Matches canExecuteFunction returning false: by default every function call fails with
        // the function's name in the message.
        throw new DeviceException("Unable to execute function " + function.getName());
    }

    @Override
    public void connect() throws DeviceException
    {
    }

    @Override
    public void disconnect() throws DeviceException
    {
    }

    protected class ServiceSynchronizationHandler extends NormalSynchronizationHandler
    {

        @Override
        public VariableStatus getCustomStatus()
        {
            // Maps the current online state to a status id and the matching localized text;
            // isOnline reads the result variable again for each of the two values.
            return new VariableStatus((AbstractService.this.isOnline()) ? "vs_service_online" : "vs_service_offline", (AbstractService.this.isOnline()) ? Cres.get()
                    .getString(
                            "online") : Cres.get().getString("offline"));
        }
    }

    @Override
    public void setDeviceContext(DeviceContext aDeviceContext)
    {
        
        deviceContext = aDeviceContext;
    }
    
    protected void setupDeviceContext()
    {
        
    }
    
    @Override
    public void accessSettingUpdated(String settingName)
    {
    }
    
    @Override
    public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException
    {
        // An immutable empty list; callers must not add to it.
        return Collections.emptyList();
    }
    
    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
    {
        // Assets are ignored and the subclass's no-argument variant is used, so services without
        // assets need implement only that one.
        return readVariableDefinitionsWithHandlers();
    }

    public String getDeviceContextAsString()
    {
        // Gives "null" instead of failing when no context is set, for use in messages.
        return getDeviceContext() == null ? "null" : getDeviceContext().getPath();
    }

    @Override
    public void setNextSynchronizationParameters(SynchronizationParameters system)
    {
    }
}
