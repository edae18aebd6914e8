/*
 * Gathers what one provider found at one address and renders it as a single row in FORMAT, which a
 * user reviews before devices are created. Services are kept in a map keyed by their definition.
 * The first entry added for a definition stays, and later additions for it return that entry.
 * Address, device type and provider come from the owning ProviderDiscoveryResult. Name and
 * description come from the device recommendation when it has them, and are otherwise derived from
 * the owner. The row also carries two service tables, one discovered and one undiscovered, built
 * from the same map.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.discovery.DeviceRecommendation;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.Server;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceDiscoveryResult
{
    
    final static String FIELD_DEVICE_NAME = "deviceName";
    final static String FIELD_DEVICE_DESCRIPTION = "deviceDescripton";
    final static String FIELD_APPLY = "apply";
    final static String FIELD_PROVIDER_NAME = "providerName";
    final static String FIELD_PROVIDER_DESCRIPTION = "providerDescription";
    final static String FIELD_DEVICE_TYPE = "deviceType";
    final static String FIELD_DISCOVERED_SERVICES = "discoveredServices";
    final static String FIELD_UNDISCOVERED_SERVICES = "undiscoveredServices";
    final static String FIELD_FINISHED = "finished";
    
    /**
     * The host address field's name is reused as FIELD_DEVICE_ADDRESS, so rows and the shared
     * format stay in step.
     */
    final static FieldFormat FF_HOST_ADDRESS = DiscoveryAction.hostAddressFieldFormat();
    
    final static String FIELD_DEVICE_ADDRESS = FF_HOST_ADDRESS.getName();
    
    /**
     * Built once, when this class is loaded, which requires the server's device manager to be
     * available at that time. Driver controllers registered later do not appear in the selection
     * list.
     */
    static TableFormat FORMAT = new TableFormat()
    {
        {
            addField(FieldFormat.create(FIELD_APPLY, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("createDevice")));
            addField(FieldFormat.create(FIELD_DEVICE_NAME, FieldFormat.STRING_FIELD, Lres.get().getString("deviceName")));
            addField(FieldFormat.create(FIELD_DEVICE_DESCRIPTION, FieldFormat.STRING_FIELD, Lres.get().getString("deviceDescription")));

            // Populating driver list
            FieldFormat ff = FieldFormat.create(FIELD_DEVICE_TYPE, FieldFormat.STRING_FIELD, Lres.get().getString("deviceType"));
            for (ServerDeviceController dc : Server.getDeviceManager().getControllers())
            {
                ff.addSelectionValue(dc.getType(), dc.getTypeName());
            }
            // "generic" is also the type DeviceTypeHolder reports when no service outranks
            // priority 0.
            ff.setDefault("generic");
            addField(ff);

            addField(FieldFormat.create(FIELD_DISCOVERED_SERVICES, FieldFormat.TABLE_FIELD, Lres.get().getString("discoveredServices")).setReadonly(true));
            addField(FieldFormat.create(FIELD_UNDISCOVERED_SERVICES, FieldFormat.TABLE_FIELD).setHidden(true));
            addField(FieldFormat.create(FIELD_PROVIDER_NAME, FieldFormat.STRING_FIELD, Lres.get().getString("providerName")).setHidden(true));
            addField(FieldFormat.create(FIELD_PROVIDER_DESCRIPTION, FieldFormat.STRING_FIELD, Lres.get().getString("provider")).setReadonly(true));

            // Marks the static host-address field format read-only before it is added to this
            // table.
            FF_HOST_ADDRESS.setReadonly(true);
            addField(FF_HOST_ADDRESS);

            // Name, description, type and the services table can be edited only while the apply
            // box is ticked.
            addBinding(FIELD_DEVICE_NAME + "#enabled", "{" + FIELD_APPLY + "} == true");
            addBinding(FIELD_DEVICE_DESCRIPTION + "#enabled", "{" + FIELD_APPLY + "} == true");
            addBinding(FIELD_DISCOVERED_SERVICES + "#enabled", "{" + FIELD_APPLY + "} == true");
            addBinding(FIELD_DEVICE_TYPE + "#enabled", "{" + FIELD_APPLY + "} == true");
            addBinding(FIELD_DISCOVERED_SERVICES + "#enabled", "{" + FIELD_APPLY + "} == true");
        }
    };
    
    private DeviceRecommendation device;
    private ProviderDiscoveryResult owner;
    
    public DeviceDiscoveryResult(ProviderDiscoveryResult provider, DiscoveryResultItem resultItem)
    {
        this.owner = provider;
        // A null result item leaves no recommendation, so name and description fall back to values
        // derived from the owner.
        this.device = (resultItem == null) ? null : resultItem.getDeviceRecommendation();
    }
    
    public DataRecord getRecord(DiscoveryOptions options, CallerController callerController,
            String username)
    {
        DataRecord record = new DataRecord(DeviceDiscoveryResult.FORMAT);
        record.setValue(FIELD_DEVICE_ADDRESS, getAddress());

            // Device type is set only if it is listed in the selection values
            String deviceType = getDeviceType();
            // A type with no matching device controller is left unset, so the field keeps its
            // default of "generic".
            if (record.getFormat().getField(FIELD_DEVICE_TYPE).getSelectionValues().containsKey(deviceType))
            {
                record.setValue(FIELD_DEVICE_TYPE, deviceType);
            }

        record.setValue(FIELD_DEVICE_NAME, getDeviceName());
        record.setValue(FIELD_DEVICE_DESCRIPTION, getDeviceDescription());
        record.setValue(FIELD_PROVIDER_NAME, getProviderName());
        record.setValue(FIELD_PROVIDER_DESCRIPTION, getProviderDescription());
        
        // Both tables come from the same services map, split by each entry's isDiscovered flag.
        record.setValue(FIELD_DISCOVERED_SERVICES, buildServicesTable(true));
        record.setValue(FIELD_UNDISCOVERED_SERVICES, buildServicesTable(false));
        // The row is ticked for creation when existing devices are to be updated, or when no such
        // device exists yet. With updates switched off, an existing device is left unticked.
        record.setValue(FIELD_APPLY, options.getUpdateExistingDevices() || !owner.doesDeviceExist(callerController, username));
        return record;
    }

    public String getDeviceName()
    {
        String name = device == null ? null : device.getName();
        if (name == null)
        {
            return getDefaultDeviceName();
        } else
        {
            return name;
        }
    }
    
    public String getDeviceDescription()
    {
        String description = device == null ? null : device.getDescription();
        if (description == null)
        {
            return getDefaultDeviceDescription();
        } else
        {
            return description;
        }
    }
    
    private String getDefaultDeviceDescription()
    {
        // Falls back to the owner's address name.
        return owner.getAddressName();
    }
    
    private String getDefaultDeviceName()
    {
        return new StringBuilder().append(owner.getAddress().replace('.', '_')).append("_")
                .append(owner.getName()).toString();
    }
    
    public String getAddress()
    {
        return owner.getAddress();
    }
    
    public String getDeviceType()
    {
        return owner.getDeviceType();
    }
    
    public String getProviderName()
    {
        return owner.getName();
    }

    public String getProviderDescription()
    {
        return owner.getDescription();
    }
    
    public DataTable buildServicesTable(boolean useDiscovered)
    {
        DataTable table = new DataTable(useDiscovered ? DiscoveredServiceData.FORMAT : UndiscoveredServiceData.FORMAT);
        for (ServiceDiscoveryResult eachService : services.values())
        {
            eachService.addToTableOnCondition(table, useDiscovered);
        }
        return table;
    }
    
    public boolean isActive()
    {
        // Becomes true only after a discovered item is added. Undiscovered services leave it
        // false.
        return isActive;
    }
    
    /*
     * ACTION METHODS
     */
    
    public ServiceDiscoveryResult addDiscoveredItem(DiscoveryResultItem resultItem)
    {
        isActive = true;
        DiscoverableServiceDefinition key = resultItem.getServiceDefinition();
        ServiceDiscoveryResult defaultServiceData = new DiscoveredServiceData(key, resultItem.getParametersTable());
        // If the definition is already present, the existing entry is returned and the new
        // parameters are dropped, whichever kind that entry is.
        return getSmarty(key, defaultServiceData);
    }
    
    public ServiceDiscoveryResult addUndiscoveredService(DiscoverableServiceDefinition serviceDefinition)
    {
        DiscoverableServiceDefinition key = serviceDefinition;
        ServiceDiscoveryResult defaultValue = new UndiscoveredServiceData(key);
        return getSmarty(key, defaultValue);
    }
    
    public Collection<? extends DiscoveredServiceData> getDiscoveredServices()
    {
        List<DiscoveredServiceData> discoveredServices = new LinkedList<DiscoveredServiceData>();
        for (ServiceDiscoveryResult each : services.values())
        {
            if (each.isDiscovered())
            {
                // The cast relies on each entry that reports discovered being a
                // DiscoveredServiceData.
                discoveredServices.add((DiscoveredServiceData) each);
            }
        }
        return discoveredServices;
        
    }

    private ServiceDiscoveryResult getSmarty(DiscoverableServiceDefinition key,
            ServiceDiscoveryResult defaultServiceData)
    {
        // Lookup depends on the definition's equals and hashCode. HashMap order is unspecified, so
        // row order in the service tables is not fixed.
        ServiceDiscoveryResult data = services.get(key);
        if (data != null)
        {
            return data;
        } else
        {
            services.put(key, defaultServiceData);
            return defaultServiceData;
        }
    }
    
    /**
     * Field initializers run before the constructor body, even though these fields are declared
     * last.
     */
    private Map<DiscoverableServiceDefinition, ServiceDiscoveryResult> services = new HashMap<DiscoverableServiceDefinition, ServiceDiscoveryResult>();
    private boolean isActive = false;
    
}
