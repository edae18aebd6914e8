/*
 * Collects what a discovery scan found at one address, grouped by discovery provider, along with
 * the later outcome of creating devices and configuring services there. Discovered items and
 * undiscovered service definitions go to a per-provider ProviderDiscoveryResult that is created
 * the first time each provider is seen. asRecords and getDiscoveredServices concatenate the output
 * of those per-provider results. Creation messages and enabled or disabled service descriptions
 * are kept in separate maps keyed by provider. addAsRecordToStatusReportTable merges them into one
 * result text per provider row. The owning DiscoveryResultRepository handles lookups of existing
 * devices at this address.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * An object representing the per-address discovery result.
 */
public class DiscoveryResult
{
    /**
     * Logger category returned by getLogger.
     */
    public static final String LOG_DISCOVERY = "ag.device.discovery";
    
    /**
     * The host address field reuses DeviceDiscoveryResult's device-address format and name, so
     * FIELD_HOST_ADDRESS and DeviceDiscoveryResult.FIELD_DEVICE_ADDRESS read the same field of a
     * device record.
     */
    static final FieldFormat FF_HOST_ADDRESS = DeviceDiscoveryResult.FF_HOST_ADDRESS;
    static final String FIELD_HOST_ADDRESS = DeviceDiscoveryResult.FIELD_DEVICE_ADDRESS;
    static final String FIELD_FINISHED = "finished";
    static final String FIELD_PROVIDER_NAME = "providerName";
    static final String FIELD_APPLY = "apply";
    static final String FIELD_DEVICE_DESCRIPTION = "deviceDescripton";
    static final String FIELD_DEVICE_NAME = "deviceName";
    static final String FIELD_RESULT = "result";
    /**
     * Shared status report format, filled once by the static block below and used by every status
     * report table built from DiscoveryResult.FORMAT_STATUS_REPORT.
     */
    static TableFormat FORMAT_STATUS_REPORT = new TableFormat();
    private String address = null;
    /**
     * Boolean rather than boolean, so null means finished was never set; toString prints null and
     * status rows store null in that case.
     */
    private Boolean finished = null;
    private boolean isAlive = false;
    private boolean failed = false;
    /**
     * One entry per provider, created on demand by getOrCreateProviderDataAt.
     */
    private Map<DiscoveryProvider, ProviderDiscoveryResult> providers = new HashMap<DiscoveryProvider, ProviderDiscoveryResult>();
    /**
     * Null until buildAddressName runs; getAddressName falls back to the raw address.
     */
    private String addressName;
    private String deviceType = "generic";
    private Exception scanException;
    /**
     * Accumulated creation text per provider; each setCreationResult call appends to it with a ";
     * " separator.
     */
    private Map<DiscoveryProvider, String> creationResults;
    /**
     * Descriptions of configured services, split by the enable flag passed to addServiceStatus,
     * and printed in the status report.
     */
    private Map<DiscoveryProvider, List<String>> enabledServices;
    private Map<DiscoveryProvider, List<String>> disabledServices;
    private DiscoveryResultRepository repository;
    
    static
    {
        FORMAT_STATUS_REPORT.addField(FF_HOST_ADDRESS);
        // The literal field names here equal the FIELD_PROVIDER_NAME, FIELD_FINISHED and
        // FIELD_RESULT constants used when filling rows.
        FORMAT_STATUS_REPORT.addField(FieldFormat.create("providerName", FieldFormat.STRING_FIELD, Lres.get().getString("providerName")).setHidden(true));
        FORMAT_STATUS_REPORT.addField(FieldFormat.create("finished", FieldFormat.BOOLEAN_FIELD, Lres.get().getString("finished")));
        FORMAT_STATUS_REPORT.addField(FieldFormat.create("result", FieldFormat.STRING_FIELD, Lres.get().getString("result")).setNullable(true).setEditor("textarea").setEditorOptions("200"));
    }
    
    /**
     * The repository is kept only so findDevice can delegate lookups with this result's address.
     */
    public DiscoveryResult(String addressString, DiscoveryResultRepository repository)
    {
        this.address = addressString;
        this.creationResults = new HashMap<DiscoveryProvider, String>();
        this.enabledServices = new HashMap<DiscoveryProvider, List<String>>();
        this.disabledServices = new HashMap<DiscoveryProvider, List<String>>();
        this.repository = repository;
    }
    
    public void setIsAlive(boolean alive)
    {
        this.isAlive = alive;
    }
    
    public boolean isAlive()
    {
        return this.isAlive;
    }
    
    public String getAddress()
    {
        return this.address;
    }
    
    public boolean failed()
    {
        return this.failed;
    }
    
    public void setFailed(boolean failed)
    {
        this.failed = failed;
    }
    
    public boolean isFinished()
    {
        // The Boolean field starts as null, so this returns false until setFinished has been
        // called.
        return Boolean.TRUE.equals(this.finished);
    }
    
    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }
    
    /**
     * @param discoveredItems
     *            - list of discovered items
     */
    public void addDiscoveredItems(List<DiscoveryResultItem> discoveredItems)
    {
        // Items without a provider are skipped silently; the rest go to their provider's result,
        // which is created if absent.
        for (DiscoveryResultItem each : discoveredItems)
        {
            DiscoveryProvider discoveryProvider = each.getDiscoveryProvider();
            if (discoveryProvider == null)
                continue;
            getOrCreateProviderDataAt(discoveryProvider).addDiscoveredItem(each);
        }
    }
    
    /**
     * Adds a service defined by the discovery provider, but not detected by discovery.
     */
    public void addUndiscoveredService(DiscoverableServiceDefinition serviceDefinition)
    {
        // Unlike addDiscoveredItems, the provider is not checked for null, so a null provider
        // becomes a HashMap key here.
        getOrCreateProviderDataAt(serviceDefinition.getDiscoveryProvider()).addUndiscoveredService(serviceDefinition);
    }
    
    /**
     * Lazily creates the per-provider result and gives it a back-reference to this address result.
     */
    private ProviderDiscoveryResult getOrCreateProviderDataAt(DiscoveryProvider discoveryProvider)
    {
        ProviderDiscoveryResult provider = this.providers.get(discoveryProvider);
        if (provider == null)
        {
            provider = new ProviderDiscoveryResult(this, discoveryProvider);
            this.providers.put(discoveryProvider, provider);
        }
        return provider;
    }
    
    /**
     * Records from all providers are concatenated in HashMap iteration order, so the provider
     * order is not fixed.
     */
    public List<DataRecord> asRecords(DiscoveryOptions options, CallerController callerController, String userName)
    {
        List<DataRecord> records = new LinkedList<DataRecord>();
        for (ProviderDiscoveryResult eachProvider : this.providers.values())
            records.addAll(eachProvider.getRecords(options,
                    callerController, userName));
        return records;
    }
    
    public String getDeviceType()
    {
        return this.deviceType;
    }
    
    public void setDeviceType(String type)
    {
        this.deviceType = type;
    }
    
    /**
     * The options' name resolver turns the raw address into a display name, using the service
     * definitions keyed by name.
     */
    public void buildAddressName(DiscoveryOptions options, Map<String, DiscoverableServiceDefinition> serviceDefinitionsByNameMap)
    {
        this.addressName = options.getNameResolver().resolve(this.address, serviceDefinitionsByNameMap);
    }
    
    /**
     * Resolves the provider from the record's providerName field; this yields null when no
     * provider with that name was seen at this address.
     */
    public DiscoveryProvider providerOf(DataRecord deviceDataRecord)
    {
        return this.getProviderByName(deviceDataRecord.getString(FIELD_PROVIDER_NAME));
    }
    
    public String getAddressName()
    {
        return this.addressName == null ? this.address : this.addressName;
    }
    
    /**
     * Linear scan over the known providers; the first one whose getName equals the given name
     * wins, and null is returned when none matches.
     */
    public DiscoveryProvider getProviderByName(String name)
    {
        for (DiscoveryProvider each : providers.keySet())
            if (each.getName().equals(name))
                return each;
        return null;
    }
    
    public static String extractDeviceNameFrom(DataRecord dataRecord)
    {
        return dataRecord.getString(DiscoveryResult.FIELD_DEVICE_NAME);
    }
    
    public static String extractDeviceDescriptionFrom(DataRecord dataRecord)
    {
        return dataRecord.getString(DiscoveryResult.FIELD_DEVICE_DESCRIPTION);
    }
    
    public static boolean extractApplyFrom(DataRecord dataRecord)
    {
        return dataRecord.getBoolean(DiscoveryResult.FIELD_APPLY);
    }
    
    /**
     * Adds one row per active provider. When no provider was seen, it adds a single row with an
     * empty provider name so the address still appears. Providers whose result reports inactive
     * get no row.
     */
    public void addAsRecordToStatusReportTable(DataTable table)
    {
        Collection<DiscoveryProvider> allProviders;
        if (this.providers.isEmpty())
            allProviders = Collections.singletonList((DiscoveryProvider) null);
        else
            allProviders = this.providers.keySet();
        for (DiscoveryProvider eachProvider : allProviders)
        {
            // For the null placeholder provider this lookup yields null, so the row is kept.
            ProviderDiscoveryResult providerResult = this.providers.get(eachProvider);
            if (providerResult != null && !providerResult.isActive())
                continue;
            DataRecord rec = table.addRecord();
            String providerName = eachProvider != null ? eachProvider.getDescription() : "";
            rec.setValue(FIELD_HOST_ADDRESS, this.address);
            rec.setValue(FIELD_PROVIDER_NAME, providerName);
            rec.setValue(FIELD_FINISHED, this.finished);
            // The scan exception belongs to the whole address, so its message is repeated on each
            // provider's row.
            String scanMessage = this.scanException == null ? "" : Lres.get().getString("scanBreakException") + ": " + this.scanException.getMessage();
            String creationMessage = this.getCreationResult(eachProvider);
            String servicesMessage = this.getServicesMessage(eachProvider);
            // Parts are joined with ", " only between non-empty pieces. For example, scan "",
            // creation "X" and services "Enabled: a" give "X, Enabled: a".
            String delimiter1 = (scanMessage.isEmpty() || creationMessage.isEmpty()) ? "" : ", ";
            String message1 = scanMessage + delimiter1 + creationMessage;
            String delimiter2 = (message1.isEmpty() || servicesMessage.isEmpty()) ? "" : ", ";
            String message = message1 + delimiter2 + servicesMessage;
            rec.setValue(FIELD_RESULT, message);
        }
    }
    
    /**
     * Combines "Enabled: …" and "Disabled: …" with the same empty-skipping join; it returns ""
     * when neither list has entries for the provider.
     */
    private String getServicesMessage(DiscoveryProvider discoveryProvider)
    {
        List<String> enabled = this.enabledServices.get(discoveryProvider);
        List<String> disabled = this.disabledServices.get(discoveryProvider);
        String enabledServicesMessage = getServicesMessage(enabled, "Enabled: ");
        String disabledServicesMessage = getServicesMessage(disabled, "Disabled: ");
        return enabledServicesMessage + (enabledServicesMessage.isEmpty() || disabledServicesMessage.isEmpty() ? "" : ", ") + disabledServicesMessage;
    }
    
    /**
     * A null or empty list yields "" so it adds nothing to the joined message.
     */
    private String getServicesMessage(List<String> list, String prefix)
    {
        return list == null || list.isEmpty() ? "" : prefix + StringUtils.print(list);
    }
    
    private String getCreationResult(DiscoveryProvider provider)
    {
        String msg = this.creationResults.get(provider);
        return msg == null ? "" : msg;
    }
    
    /**
     * enabled must not be null, because getServicesList unboxes it to pick the map.
     */
    public void addServiceStatus(String serviceDescription, Boolean enabled, DiscoveryProvider discoveryProvider)
    {
        getServicesList(discoveryProvider, enabled).add(serviceDescription);
    }
    
    private List<String> getServicesList(DiscoveryProvider discoveryProvider, Boolean enabled)
    {
        // Unboxing the Boolean decides which of the two maps receives the description.
        Map<DiscoveryProvider, List<String>> map = enabled ? enabledServices : disabledServices;
        List<String> list = map.get(discoveryProvider);
        if (list == null)
        {
            list = new LinkedList<String>();
            map.put(discoveryProvider, list);
        }
        return list;
    }
    
    public void setScanException(Exception exception)
    {
        this.scanException = exception;
    }
    
    /**
     * Appends the message to the creation result of the provider.
     *
     * @param provider Discovery provider.
     * @param message Message text.
     */
    public void setCreationResult(DiscoveryProvider provider, String message)
    {
        // Appends rather than replaces. For example, calls with "A" and then "B" leave "A; B".
        String oldString = this.creationResults.get(provider);
        if (oldString == null)
            oldString = "";
        else
            oldString += "; ";
        
        this.creationResults.put(provider, oldString + message);
    }
    
    /**
     * Appends the exception message to the creation result of the provider.
     *
     * @param provider Discovery provider.
     * @param exception Exception.
     */
    public void setCreationResult(DiscoveryProvider provider, Exception exception)
    {
        // A null exception appends an empty message.
        if (exception == null)
            this.setCreationResult(provider, "");
        else
        {
            String prefix = Lres.get().getString("creationException") + ": ";
            // The root cause's message is preferred. The exception's own message is used when
            // there is no root cause or its message is null.
            Throwable rootCause = ExceptionUtils.getRootCause(exception);
            String basicMessage = rootCause != null ? rootCause.getMessage() : null;
            String message = prefix + (basicMessage != null ? basicMessage : exception.getMessage());
            this.setCreationResult(provider, message);
        }
    }
    
    /**
     * Appends the "creationSuccess" text and the context's toString result to the creation result of the provider.
     *
     * @param provider Discovery provider.
     * @param deviceContext Device context.
     */
    public void setCreationResult(DiscoveryProvider provider, DeviceContext deviceContext)
    {
        // The success text includes whatever the device context's toString returns.
        this.setCreationResult(provider, Lres.get().getString("creationSuccess") + ": " + deviceContext.toString());
    }
    
    /* Delegation methods */
    public ServerContext findDevice(DiscoveryProvider provider, CallerController callerController, String userName)
    {
        // Passes this result's own address so the repository can search its device cache.
        return this.repository.findDevice(address, provider, callerController, userName);
    }
    
    public static Logger getLogger()
    {
        return Logger.getLogger(LOG_DISCOVERY);
    }
    
    /**
     * Builds a new list on each call by concatenating every provider's discovered services.
     */
    public List<DiscoveredServiceData> getDiscoveredServices()
    {
        List<DiscoveredServiceData> services = new LinkedList<DiscoveredServiceData>();
        for (ProviderDiscoveryResult each : providers.values())
            services.addAll(each.getDiscoveredServices());
        
        return services;
    }
    
    /**
     * Rebuilds the full service list on each call and returns the first service with a matching
     * name, or null.
     */
    public DiscoveredServiceData getDiscoveredServiceNamed(String name)
    {
        for (DiscoveredServiceData each : getDiscoveredServices())
            if (each.getName().equals(name))
                return each;
        
        return null;
    }
    
    @Override
    public String toString()
    {
        // Provider details, messages and the address name are left out of this summary.
        StringBuilder sb = new StringBuilder("DiscoveryResult [");
        sb.append(address).append(", finished=").append(this.finished).append(", isAlive=").append(isAlive).append(", failed=").append(failed);
        sb.append("]");
        return sb.toString();
    }
}
