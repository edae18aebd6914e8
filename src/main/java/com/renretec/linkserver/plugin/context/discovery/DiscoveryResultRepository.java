/*
 * Holds the per-address DiscoveryResult objects of a discovery run and turns them into a status
 * report table and a results table of device records. apply keeps the records flagged for apply
 * and builds one task for each, then runs the tasks one after another on the calling thread. Each
 * task finds or creates the device, disables undiscovered default services, and configures the
 * discovered ones. Every outcome is written back to the matching DiscoveryResult. Existing devices
 * come from an address-indexed cache filled on first use. Records handled here must carry a host
 * address previously passed to add, because many lookups dereference the map entry directly.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.DefaultActionResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DiscoveryResultRepository extends DefaultActionResult
{
    /**
     * One result per address; adding a second result with the same address replaces the first.
     */
    Map<String, DiscoveryResult> resultsByAddress = new HashMap<String, DiscoveryResult>();
    /**
     * Address-to-devices cache, null until the first getExistingNetworkDevices call and not
     * refreshed afterwards.
     */
    private Map<String, List<DeviceContext>> existingDevices;
    
    public int size()
    {
        return this.getDiscoveryResults().size();
    }
    
    /**
     * The address must have been added, otherwise the map lookup yields null and the call throws
     * NullPointerException.
     */
    public boolean addressIsAlive(String address)
    {
        return this.resultsByAddress.get(address).isAlive();
    }
    
    /**
     * Returns the HashMap's live values view, not a copy.
     */
    public Collection<DiscoveryResult> getDiscoveryResults()
    {
        return this.resultsByAddress.values();
    }
    
    /**
     * Builds a table, that can be used as action result for action status,
     * immediately showing any info available on the current moment.
     *
     * @return the built status report table.
     */
    public DataTable asStatusReportTable()
    {
        DataTable table = new DataTable(DiscoveryResult.FORMAT_STATUS_REPORT);
        for (DiscoveryResult eachResult : this.getDiscoveryResults())
            eachResult.addAsRecordToStatusReportTable(table);
        
        return table;
    }
    
    /**
     * Progress counts one step per address, not per record. Each address contributes all records
     * its providers produce.
     */
    public DataTable asResultsTable(CallerController callerController, DiscoveryOptions options, String userName)
    {
        TasksFeedbacker fb = new TasksFeedbacker(callerController);
        DataTable discoveryResultsTable = new DataTable(DeviceDiscoveryResult.FORMAT);
        
        fb.setTaskCount(this.getDiscoveryResults().size());
        fb.start(Lres.get().getString("processingDiscoveryResults"));
        
        for (DiscoveryResult eachResult : this.getDiscoveryResults())
        {
            for (DataRecord eachRecord : eachResult.asRecords(options, callerController, userName))
                discoveryResultsTable.addRecord(eachRecord);
            fb.oneMoreCompleted();
        }
        
        return discoveryResultsTable;
    }
    
    public DiscoveryResult getDiscoveryResult(String address)
    {
        return resultsByAddress.get(address);
    }
    
    public DiscoveryProvider getProviderOf(DataRecord deviceDataRecord)
    {
        // Goes from the record's host address to its DiscoveryResult, then from the record's
        // provider name to the provider; the address must be known.
        return this.getDiscoveryResult(deviceDataRecord.getString(DiscoveryResult.FIELD_HOST_ADDRESS)).providerOf(deviceDataRecord);
    }
    
    public List<DeviceContext> apply(List<DataRecord> records, CallerController callerController, String userName)
    {
        TasksFeedbacker fb = new TasksFeedbacker(callerController);
        Collection<Callable<DeviceContext>> tasks = this.buildTasks(records, callerController, userName, fb);
        // The count is set after building tasks so it only includes records marked for apply.
        fb.setTaskCount(tasks.size());
        fb.start(Lres.get().getString("creatingDiscoveredDevicesAndServices"));
        return executeTasksAndGetResult(tasks);
    }
    
    /**
     * Tasks run in order on the caller's thread. Each task catches its own exceptions and returns
     * null, so failed records leave null entries; only an error escaping a task makes the whole
     * result null.
     */
    private List<DeviceContext> executeTasksAndGetResult(Collection<Callable<DeviceContext>> tasks)
    {
        try
        {
            List<DeviceContext> createdDevices = new LinkedList<DeviceContext>();
            for (Callable<DeviceContext> task : tasks)
                createdDevices.add(task.call());
            
            return createdDevices;
        }
        catch (Exception ex)
        {
            DiscoveryPerformer.getLogger().error("Unable to apply discovery results", ex);
            return null;
        }
    }
    
    private Collection<Callable<DeviceContext>> buildTasks(List<DataRecord> records, final CallerController callerController, final String userName, final TasksFeedbacker fb)
    {
        Collection<Callable<DeviceContext>> tasks = new LinkedList<Callable<DeviceContext>>();
        for (final DataRecord eachDeviceRecord : records)
        {
            Callable<DeviceContext> task = this.applyingTaskOrNull(eachDeviceRecord, callerController, userName, fb);
            if (task != null)
                tasks.add(task);
        }
        return tasks;
    }
    
    /**
     * Returns null for records whose apply flag is false, so buildTasks drops them.
     */
    private Callable<DeviceContext> applyingTaskOrNull(final DataRecord eachDeviceRecord, final CallerController callerController, final String userName, final TasksFeedbacker feedbacker)
    {
        boolean apply = DiscoveryResult.extractApplyFrom(eachDeviceRecord);
        if (!apply)
            return null;
        
        return new Callable<DeviceContext>()
        {
            @Override
            public DeviceContext call() throws Exception
            {
                try
                {
                    DiscoveryPerformer.getLogger().debug("Creating " + eachDeviceRecord.getString(DiscoveryResult.FIELD_HOST_ADDRESS));
                    DeviceContext newDevice = createDeviceAndOrEnableServices(callerController, eachDeviceRecord, userName);
                    DiscoveryPerformer.getLogger().debug(eachDeviceRecord.getString(DiscoveryResult.FIELD_HOST_ADDRESS) + " created");
                    return newDevice;
                }
                catch (Exception ex)
                {
                    DiscoveryPerformer.getLogger().debug("Exception while applying Discovery results", ex);
                    return null;
                }
                finally
                {
                    // Progress advances even when creation fails, keeping the completed count
                    // equal to the task count.
                    feedbacker.oneMoreCompleted();
                }
            }
        };
    }
    
    /**
     * Steps run in order: find or create the device, switch off undiscovered default services,
     * then configure the discovered ones. An existing device is reused and still has its services
     * configured. Null means creation failed, with the reason stored through setCreationResult.
     */
    public DeviceContext createDeviceAndOrEnableServices(CallerController callerController, DataRecord eachDeviceRecord, String userName) throws ContextException
    {
        DiscoveryProvider provider = getProviderOf(eachDeviceRecord);
        DeviceContext deviceContext = findOrCreateDevice(eachDeviceRecord, provider, callerController, userName);
        if (deviceContext == null)
            return null;
        // disableServices has no per-service catch, so a ContextException here aborts the record
        // before any discovered service is configured.
        this.disableServices(eachDeviceRecord, callerController, deviceContext, provider);
        this.enableServices(eachDeviceRecord, callerController, deviceContext, provider);
        return deviceContext;
    }
    
    private DataTable enableServices(DataRecord deviceRecord, CallerController callerController, DeviceContext deviceContext, DiscoveryProvider provider)
    {
        // Each service is configured independently. A failure is logged at debug and skipped, and
        // its status is recorded only when configureService succeeds.
        DataTable servicesTable = deviceRecord.getDataTable("discoveredServices");
        for (DataRecord eachServiceRecord : servicesTable.getRecords())
        {
            String serviceId = eachServiceRecord.getString("serviceId");
            try
            {
                Boolean enable = eachServiceRecord.getBoolean("useService");
                // The record's useService flag chooses enable or disable, and the nested
                // serviceParameters table is passed to the provider.
                provider.configureService(serviceId, enable, deviceContext, eachServiceRecord.getDataTable("serviceParameters"), callerController);
                String address = deviceRecord.getString(DeviceDiscoveryResult.FIELD_DEVICE_ADDRESS);
                this.resultsByAddress.get(address).addServiceStatus(eachServiceRecord.getString("serviceDescription"), enable, provider);
            }
            catch (Exception ex)
            {
                DiscoveryPerformer.getLogger().debug("Exception while enabling service" + serviceId, ex);
            }
        }
        return servicesTable;
    }
    
    private DataTable disableServices(DataRecord deviceRecord, CallerController callerController, DeviceContext deviceContext, DiscoveryProvider provider) throws ContextException
    {
        DataTable servicesTable = deviceRecord.getDataTable("undiscoveredServices");
        for (DataRecord eachServiceRecord : servicesTable.getRecords())
            if (eachServiceRecord.getBoolean("enabledByDefault"))
            {
                provider.configureService(eachServiceRecord.getString("serviceId"), false, deviceContext, null, callerController);
                String address = deviceRecord.getString(DiscoveryResult.FIELD_HOST_ADDRESS);
                resultsByAddress.get(address).addServiceStatus(eachServiceRecord.getString("serviceDescription"), false, provider);
            }
        return servicesTable;
    }
    
    private DeviceContext findOrCreateDevice(DataRecord deviceRecord, DiscoveryProvider provider, CallerController callerController, String userName)
    {
        String address = deviceRecord.getString(DiscoveryResult.FIELD_HOST_ADDRESS);
        DeviceContext existingDevice = findDevice(address, provider, callerController, userName);
        if (existingDevice == null)
            return createDevice(deviceRecord, address, provider, callerController, userName);
        else
        {
            // An existing device counts as a creation result, so the status report shows the
            // "alreadyExists" text for this provider.
            resultsByAddress.get(address).setCreationResult(provider, Lres.get().getString("alreadyExists"));
            return existingDevice;
        }
    }
    
    private DeviceContext createDevice(DataRecord deviceRecord, String address, DiscoveryProvider provider, CallerController callerController, String userName)
    {
        // The proposed name from the record is passed through the user's devices context
        // generateChildName before the provider creates the device.
        String deviceName = Server.getDeviceManager().getDevicesContext(userName).generateChildName(DiscoveryResult.extractDeviceNameFrom(deviceRecord));
        try
        {
            DeviceContext deviceContext = provider.createDevice(userName, deviceName, DiscoveryResult.extractDeviceDescriptionFrom(deviceRecord), address, callerController);
            // If setting the type fails, the catch records the exception and returns null even
            // though provider.createDevice already returned a device.
            deviceContext.setVariableField("genericProperties", "type", deviceRecord.getString("deviceType"), callerController);
            this.resultsByAddress.get(address).setCreationResult(provider, deviceContext);
            return deviceContext;
        }
        catch (Exception ex)
        {
            this.resultsByAddress.get(address).setCreationResult(provider, ex);
            return null;
        }
    }
    
    /**
     * Keyed by the result's address, replacing any earlier result for it.
     */
    public void add(DiscoveryResult result)
    {
        resultsByAddress.put(result.getAddress(), result);
    }
    
    /**
     * Lazily builds the cache on the first call; later calls return the same map regardless of
     * arguments.
     */
    public Map<String, List<DeviceContext>> getExistingNetworkDevices(CallerController callerController, String userName)
    {
        if (existingDevices == null)
            this.initializeExistingDevices(callerController, userName);
        return existingDevices;
    }
    
    private void initializeExistingDevices(CallerController callerController, String userName)
    {
        this.existingDevices = new HashMap<String, List<DeviceContext>>();
        // The mask covers all device contexts of the given user. Non-device contexts and devices
        // without an address are skipped, and several devices may share one address.
        String mask = ContextUtils.deviceContextName(userName, "*");
        List<Context> contexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), callerController);
        
        for (Context each : contexts)
        {
            if (!(each instanceof DeviceContext))
                continue;
            DeviceContext device = (DeviceContext) each;
            String address = null;
            address = device.getAddress();
            if (address != null)
            {
                List<DeviceContext> list = this.existingDevices.get(address);
                if (list == null)
                    this.existingDevices.put(address, list = new LinkedList<DeviceContext>());
                
                list.add(device);
            }
        }
    }
    
    /**
     * Among devices at the address, returns the first whose driver id equals the provider's
     * driver. It returns null when the address is unknown or no driver matches.
     */
    public DeviceContext findDevice(String address, DiscoveryProvider provider, CallerController callerController, String userName)
    {
        List<DeviceContext> devices = this.getExistingNetworkDevices(callerController, userName).get(address);
        if (devices == null)
            return null;
        for (DeviceContext device : devices)
            if (device.getDriver().getId().equals(provider.getDriver()))
                return device;
        return null;
    }
    
    /**
     * Resolves the display name of every stored result with the same options and service
     * definitions.
     */
    public void buildAddressNames(DiscoveryOptions discoveryOptions, Map<String, DiscoverableServiceDefinition> serviceDefinitions)
    {
        for (DiscoveryResult each : this.getDiscoveryResults())
            each.buildAddressName(discoveryOptions, serviceDefinitions);
    }
    
    /**
     * Returns a new list of results not yet marked finished, including those whose finished flag
     * was never set.
     */
    public Collection<DiscoveryResult> getUnfinishedResults()
    {
        List<DiscoveryResult> unfinished = new LinkedList<DiscoveryResult>();
        for (DiscoveryResult each : this.getDiscoveryResults())
            if (!each.isFinished())
                unfinished.add(each);
        return unfinished;
    }
}
