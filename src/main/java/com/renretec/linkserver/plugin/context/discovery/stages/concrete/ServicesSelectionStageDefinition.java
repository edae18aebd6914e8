/*
 * Builds the services table and the service definitions for the discovery stage in which the user
 * picks services. createServiceDefinitions collects every service offered by the providers that
 * the server's discovery manager returns for providerNames. createServicesDataTable turns those
 * definitions into one table row per service, on a clone of FORMAT. buildStage gives a fresh
 * definitions map to ServicesSelectionStage, which later reads the edited rows back using the
 * FIELD_ constants.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.discovery.Lres;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServicesSelectionStageDefinition extends AbstractStageDefinition<ServicesSelectionStage>
{
    /**
     * ServicesSelectionStage reads edited records using these same names, so any rename must be
     * made in both classes.
     */
    public static final String FIELD_SERVICE_ID = "id";
    public static final String FIELD_SERVICE_NAME = "name";
    public static final String FIELD_USE_SERVICE = "useService";
    public static final String FIELD_SERVICE_OPTIONS = "options";
    public static final String FIELD_SERVICE_TIMEOUT = "discoveryTimeout";
    public static final String FIELD_SERVICE_RETRIES = "discoveryRetries";
    
    /**
     * Definitions are keyed by name, so a later provider's service with the same name replaces an
     * earlier one while keeping its first position.
     */
    public static Map<String, DiscoverableServiceDefinition> createServiceDefinitions(Collection<DiscoveryProvider> discoveryProviders) {
        Map<String, DiscoverableServiceDefinition> serviceDesfinitions = new LinkedHashMap<String, DiscoverableServiceDefinition>();
        for (DiscoveryProvider eachProvider : discoveryProviders) {
            List<DiscoverableServiceDefinition> definitions = eachProvider.getAvailableServices();
            for (DiscoverableServiceDefinition eachDefinition : definitions) {
                // Example: provider A offers ping and snmp, and provider B offers snmp; the map
                // ends up in the order ping, snmp, holding B's snmp.
                serviceDesfinitions.put(eachDefinition.getName(), eachDefinition);
            }
        }
        return serviceDesfinitions;
    }
    
    /**
     * Instance-initializer subclass; each table is built on a clone of this shared format.
     */
    public final static TableFormat FORMAT = new TableFormat() {{
        // The id column is hidden and read-only so that the user cannot change the key the stage
        // uses to find each definition.
        addField(FieldFormat.create(FIELD_SERVICE_ID, FieldFormat.STRING_FIELD, Lres.get().getString("serviceID")).setReadonly(true).setHidden(true));
        addField(FieldFormat.create(FIELD_SERVICE_NAME, FieldFormat.STRING_FIELD, Lres.get().getString("serviceName")).setReadonly(true));
        addField(FieldFormat.create(FIELD_USE_SERVICE, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("discover")));
        addField(FieldFormat.create(FIELD_SERVICE_OPTIONS, FieldFormat.TABLE_FIELD, Lres.get().getString("serviceOptions")));
        addField(FieldFormat.create(FIELD_SERVICE_TIMEOUT, FieldFormat.LONG_FIELD, Lres.get().getString("discoveryTimeout")).setEditor("period"));
        addField(FieldFormat.create(FIELD_SERVICE_RETRIES, FieldFormat.INTEGER_FIELD, Lres.get().getString("retries")));
        // The use flag is editable for every service except the one with id 'ping'.
        addBinding(FIELD_USE_SERVICE+"#enabled", "{"+FIELD_SERVICE_ID+"} != 'ping'");
        // Options, timeout and retries are editable only while the service is selected.
        addBinding(FIELD_SERVICE_OPTIONS+"#enabled", "{"+FIELD_USE_SERVICE+"}");
        addBinding(FIELD_SERVICE_TIMEOUT+"#enabled", "{"+FIELD_USE_SERVICE+"}");
        addBinding(FIELD_SERVICE_RETRIES+"#enabled", "{"+FIELD_USE_SERVICE+"}");
    }};
    
    /**
     * May be null when the one-argument constructor is used; it is passed unchanged to the
     * discovery manager each time providers are needed.
     */
    private final Collection<String> providerNames; 
    public ServicesSelectionStageDefinition(String stageNameString, Collection<String> providerNameStrings) {
        super(stageNameString, Lres.get().getString("servicesStageHelp"));
        providerNames = providerNameStrings;
    }
    
    public ServicesSelectionStageDefinition(String stageNameString) {
        // Passes a null set of provider names to the discovery manager.
        this(stageNameString, null);
    }
    
    @Override
    public String getIdString() {
        return "editServicesSelectionCommand";
    }
    
    @Override
    protected ServicesSelectionStage buildStage(StageHolder containerStagedAction) {
        // The map built here becomes the stage's initial definitions, and the stage builds its
        // edit table from that same map.
        return new ServicesSelectionStage(stageName, this, createServiceDefinitions(getProviders()));
    }
    
    @Override
    public DataTable getDefaultInput(RequestIdentifier editCommandRequestIdentifier) {
        // Queries the providers again instead of reusing a stage's map, so the default input
        // reflects the providers at the time of the call.
        return createServicesDataTable(createServiceDefinitions(getProviders()));
    }
    
    private Collection<DiscoveryProvider> getProviders() {
        return Server.getDiscoveryManager().getDiscoveryProviders(providerNames);
    }
    
    /**
     * Min and max records both equal the service count, so the user can edit rows but not add or
     * remove them. With a null map the table has the unbounded format and no records.
     */
    public static DataTable createServicesDataTable(Map<String, DiscoverableServiceDefinition> serviceDefinitionsMap) {
        // Working on a clone keeps the record limits set below out of the shared FORMAT.
        TableFormat format = FORMAT.clone();
        if (serviceDefinitionsMap != null) {
            // Example: three services give minimum and maximum record counts of 3.
            format.setMinRecords(serviceDefinitionsMap.values().size());
            format.setMaxRecords(serviceDefinitionsMap.values().size());
        }
        
        DataTable dt = new DataTable(format);
        if(serviceDefinitionsMap == null)
            return dt;
        for (DiscoverableServiceDefinition each : serviceDefinitionsMap.values()) {
            DataRecord r = dt.addRecord();
            // The service name goes into the id column because createServiceDefinitions keyed the
            // map by name, and the stage looks definitions up by this value. The description fills
            // the visible name column.
            r.setValue(FIELD_SERVICE_ID, each.getName());
            r.setValue(FIELD_SERVICE_NAME, each.getDescription());
            // Every service starts selected.
            r.setValue(FIELD_USE_SERVICE, true);
            DataTable optionsTable = each.getConnectionOptions();
            // The stage passes the edited value of this column to setConnectionOptions, but only
            // for services that remain selected.
            r.setValue(FIELD_SERVICE_OPTIONS, optionsTable);
            r.setValue(FIELD_SERVICE_TIMEOUT, each.getDiscoveryTimeout());
            r.setValue(FIELD_SERVICE_RETRIES, each.getDiscoveryRetries());
        }
        return dt;
    }
}
