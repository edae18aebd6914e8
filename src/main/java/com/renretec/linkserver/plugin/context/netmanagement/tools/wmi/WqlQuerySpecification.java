/*
 * Offers a WMI query as a network-management tool for a device, and when built adds that query as
 * a row of the device's "queries" table. isSupported first requires a context whose driver class
 * is exactly WmiDeviceDriver or IpHostDeviceDriver. It then looks for an asset whose description
 * starts with the configured prefix: at top level for WMI devices, or among the children of the
 * "wmi" asset for IP hosts. createBuilder returns a builder whose create call does the table
 * update, keyed by query name, so an existing name is left alone.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.wmi;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.MonitoringEntityCreationError;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.wmi.WmiDeviceDriver;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class WqlQuerySpecification extends AbstractNetworkManagementToolSpecification {
    
    /**
     * WQL text copied into the "query" column of each row the builder adds.
     */
    protected String text;
    /**
     * Start of an asset description that marks this query as applicable; matching is a
     * case-sensitive startsWith.
     */
    protected String prefix;
    
    public WqlQuerySpecification(String nameString, String descriptionString, String queryText, String wmiPrefix){
        // Every instance is given the QUERY tool type from ToolSpecificationRegistry.
        super(nameString, descriptionString, ToolSpecificationRegistry.QUERY);
        this.text = queryText;
        this.prefix = wmiPrefix;
    }

    @Override
    public DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext, CallerController aCallerController) {
        // No default parameters are supplied; callers receive null rather than an empty table.
        return null;
    }

    @Override
    public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {

        return new AbstractToolBuilder(specificationDataRecord) {

            @Override
            public Context create(DeviceContext aDeviceContext, CallerController aCallerController) throws MonitoringEntityCreationError {

                try {
                    // Reads the device's current query list; a ContextException here or on the
                    // later write is wrapped in MonitoringEntityCreationError naming the query and
                    // device.
                    DataTable queriesTable = aDeviceContext.getVariable("queries", aCallerController);
                    
                    // When a row with this name already exists, nothing is added and null is
                    // returned instead of the context, so repeated creation does not duplicate
                    // rows.
                    Integer index = queriesTable.findIndex("name", name);
                    if (null != index)
                        return null;
                    
                    // Appends a row and fills in name, description and the WQL text; other columns
                    // keep whatever values addRecord gives them.
                    DataRecord newQuery = queriesTable.addRecord();
                    newQuery.setValue("name", name);
                    newQuery.setValue("description", description);
                    newQuery.setValue("query", WqlQuerySpecification.this.text);
                    
                    // Stores the amended table as the device's "queries" variable.
                    aDeviceContext.setVariable("queries", aCallerController, queriesTable);
                    
                    // The device context itself is returned as the created entity.
                    return aDeviceContext;
                    
                } catch (ContextException ex) {
                    throw new MonitoringEntityCreationError("Error creating query named " + name + " for " + aDeviceContext, ex);
                }
            }
        };
    }

    @Override
    public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {
        
        // Contexts with any other driver are rejected before assets are read.
        if (!isWmiCompatibleDriver(aContext)) return false;
        
        DataTable assetsTable;
        try {
            assetsTable = aContext.getVariable("assets", aCallerController);
        } catch (ContextException ex) {
            // Failures to read or convert the assets are logged under ag.netmanagement and
            // reported as unsupported rather than thrown.
            Logger.getLogger("ag.netmanagement").warn("Unable to obtain assets in " + aContext.getPath(), ex);
            return false;
        }
        
        List<DeviceAssetDefinition> assets;
        try {
            assets = DataTableConversion.beansFromTable(assetsTable, DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
        } catch (DataTableException ex) {
            Logger.getLogger("ag.netmanagement").warn("Exception while converting assets table to beans in " + aContext.getPath(), ex); 
            return false;
        }
        
        // asWmiDriver is non-null only for an exact WmiDeviceDriver, so the else branch handles
        // the IP hosts already accepted by isWmiCompatibleDriver.
        if (null != asWmiDriver(aContext)) {
            
            for (DeviceAssetDefinition each : assets) {
                if (each.getDescription().startsWith(prefix)) return true;
            }
            
        } else {

            // For IP hosts the WMI assets are nested under the "wmi" asset
            for (DeviceAssetDefinition each : assets) {
                // Only direct children of an asset with id "wmi" are examined; deeper levels are
                // not searched.
                if ("wmi".equals(each.getId())) {

                    for (DeviceAssetDefinition subEach : each.getChildren()) {
                        if (subEach.getDescription().startsWith(prefix))  return true;
                    }
                }
            }
            
        }
        // No description in the inspected level starts with the prefix.
        return false;
    }

    private boolean isWmiCompatibleDriver(Context aContext) {
    
        // Either a WMI device or an IP host device
        
        return (null != asWmiDriver(aContext)) || (null != asIpHostDriver(aContext));
    }

    @Override
    public String getDescription(DeviceContext aDeviceContext) {
        // The inherited description serves as a MessageFormat pattern with the device description
        // as argument {0}; for example, "Processes on {0}" with device description "srv1" gives
        // "Processes on srv1", and apostrophes in the pattern act as MessageFormat quotes.
        return MessageFormat.format(super.getDescription(aDeviceContext), aDeviceContext.getDescription());
    }

    private static WmiDeviceDriver asWmiDriver(Context aContext) {
        
        DeviceContext deviceContext = (DeviceContext)aContext;
        // A null context yields null rather than an exception.
        if (null == deviceContext) return null;
        
        DeviceDriver driver = deviceContext.getDriver();
        // This is an exact class comparison, so a subclass of WmiDeviceDriver does not count as
        // WMI here.
        if (!driver.getClass().equals(WmiDeviceDriver.class)) return null;
        
        WmiDeviceDriver wmiDeviceDriver = (WmiDeviceDriver)driver;
        return wmiDeviceDriver;
    }

    private static IpHostDeviceDriver asIpHostDriver(Context aContext) {
        
        DeviceContext deviceContext = (DeviceContext)aContext;
        if (null == deviceContext) return null;
        
        DeviceDriver driver = deviceContext.getDriver();
        // Same exact-class rule as asWmiDriver, applied to IpHostDeviceDriver.
        if (!driver.getClass().equals(IpHostDeviceDriver.class)) return null;
        
        IpHostDeviceDriver ipHostDeviceDriver = (IpHostDeviceDriver)driver;
        return ipHostDeviceDriver;
    }
}
