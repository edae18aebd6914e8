/*
 * Holds the name and description of a service type and implements the shared ways of enabling it
 * and of getting its default discovery settings, leaving the settings variable name, the default
 * discovery table and the discovery variable's name, format and description to subclasses.
 * Enabling reads the device's settings variable, merges optional options into it, sets the enabled
 * flag and writes it back. Discovery settings come from a discovery provider when one is given and
 * has them, otherwise from the subclass's default table.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

import org.apache.log4j.Logger;

public abstract class AbstractServiceDefinition<T extends Service> implements ServiceDefinition<T>
{

    private String name;
    private String description;
    
    public AbstractServiceDefinition(String nameString, String descriptionString)
    {
        setName(nameString);
        setDescription(descriptionString);
    }

    @Override
    public String getName()
    {
        return name;
    }
    
    public void setName(String nameString)
    {
        name = nameString;
    }
    
    @Override
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String descriptionString)
    {
        description = descriptionString;
    }
    
    /**
     * Sets "enabled" on every record of the table; an empty table is left unchanged.
     */
    protected void setEnabledField(Boolean enabledFlag, DataTable settings)
    {
        for (DataRecord each: settings.getRecords())
        {
            each.setValue("enabled", enabledFlag);
        }
    }

    @Override
    public void setEnabledInContext(boolean enabledFlag, DeviceContext deviceContext, DataTable serviceOptions,
                                    CallerController callerController) throws ContextException
    {
        String settingsVariableName = getSettingsVariableName();
        DataTable settings = deviceContext.getVariable(settingsVariableName, callerController);
        
        if (serviceOptions != null)
        {
            // Only the first record of each table takes part in the copy; a null options table
            // skips the merge.
            DataTableReplication.copyRecord(serviceOptions.rec(), settings.rec());
        }
        
        // Applied after the merge, so the enabledFlag argument wins over any enabled value copied
        // from the options.
        setEnabledField(enabledFlag, settings);
        
        // The settings are written back in full, so without this call the merge and flag change
        // would be lost.
        deviceContext.setVariable(settingsVariableName, callerController, settings);
    }
    
    public abstract String getSettingsVariableName();
    
    public abstract DataTable createDefaultDiscoverySettingsTable();
    
    /**
     * The provider's stored table is used when present. A null provider, a null result or any
     * exception (logged at error level) all fall back to a freshly built default table, so the
     * method does not return null unless the subclass's default builder does.
     */
    public DataTable getOrCreateDefaultDiscoverySetttingsTable(DiscoveryProvider discoveryProvider)
    {
        if (discoveryProvider == null)
        {
            return createDefaultDiscoverySettingsTable();
        }
        
        String variableName = getDefaultDiscoverySettingsVariableName();
        try
        {
        
            DataTable settings = discoveryProvider.getDiscoverySettings(variableName);
            if (settings != null)
            {
                return settings;
            }
        }
        catch (Exception ex)
        {
            Logger.getLogger("ag.device").error("Unable to get default discovery settings in " + getName() + " as discovery plugin is not defined", ex);
        }
        
        return createDefaultDiscoverySettingsTable();
    }
    
    public abstract String getDefaultDiscoverySettingsVariableName();

    @Override
    public VariableDefinition getDefaultDiscoverySettingsVariable()
    {
        String vn = getDefaultDiscoverySettingsVariableName();
        // A null name means this service type has no default discovery settings variable, so
        // callers get null instead of a definition.
        if (vn == null)
        {
            return null;
        }
        // Built fresh on each call from the subclass's name, format and description hooks.
        return new VariableDefinition(vn, getDefaultDiscoverySettingsVariableFormat(), true, true,
                                      getDefaultDiscoverySettingsVariableDescription(), "default");
    }

    public abstract TableFormat getDefaultDiscoverySettingsVariableFormat();

    public abstract String getDefaultDiscoverySettingsVariableDescription();

}
