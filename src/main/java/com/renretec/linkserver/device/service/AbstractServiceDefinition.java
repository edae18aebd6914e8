/*
 * Base for service definitions: it keeps a name and description and returns null or false from the
 * hooks a concrete definition overrides, such as the settings and result variable names, the
 * settings definition, the default synchronization options and service creation. Subclasses supply
 * the pieces of the default discovery settings; the base class assembles them into a variable
 * definition and fetches the table from a discovery provider, falling back to a freshly built
 * default. getDefaultSettingsTable and addConnectionStatusRecordsTo start from
 * createSettingsVariableDefinition and the variable names, so they produce nothing until a
 * subclass overrides those.
 */
package com.renretec.linkserver.device.service;

import static com.renretec.linkserver.device.service.CommonFieldFormat.VF_RESULT_SUCCESSFUL;
import static com.renretec.linkserver.device.service.CommonFieldFormat.VF_SETTINGS_ENABLED;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.util.Map;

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
   * Sets the enabled field in every record, not only the first.
   */
  protected void setEnabledField(Boolean enabledFlag, DataTable settings)
  {
    for (DataRecord each : settings)
    {
      each.setValue(VF_SETTINGS_ENABLED, enabledFlag);
    }
  }
  
  @Override
  public void setEnabledInContext(boolean enabledFlag, DeviceContext deviceContext, DataTable serviceOptions, CallerController callerController) throws ContextException
  {
    String settingsVariableName = getSettingsVariableName();

    // Works on a clone, so the stored settings change only through the setVariable call at the
    // end.
    DataTable settings = deviceContext.getVariableClone(settingsVariableName, callerController);

    if (serviceOptions != null)
    {
      // Only the first record of serviceOptions is copied, into the first record of the settings;
      // enabled is then overwritten whatever the options held.
      DataTableReplication.copyRecord(serviceOptions.rec(), settings.rec());
    }
    
    setEnabledField(enabledFlag, settings);

    deviceContext.setVariable(settingsVariableName, callerController, settings);
  }

  @Override
  public String getResultVariableName()
  {
    return null;
  }

  @Override
  public String getSettingsVariableName()
  {
    return null;
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    return null;
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    return null;
  }

  public DataTable getOrCreateDefaultDiscoverySettingsTable(DiscoveryProvider discoveryProvider)
  {
    // Without a provider there is nothing to look up, so a freshly built default table is
    // returned.
    if (discoveryProvider == null)
    {
      return createDefaultDiscoverySettingsTable();
    }

    String variableName = getDefaultDiscoverySettingsVariableName();

    try
    {
      DataTable settings = discoveryProvider.getDiscoverySettings(variableName, (ContextManager) Server.getContextManager(),
          Server.getCallerController());

      if (settings != null)
      {
        return settings;
      }
    }
    catch (Exception ex)
    {
      // Any exception from the provider is logged and falls through to the default table, as a
      // null result does.
      Log.DEVICE.error("Unable to get default discovery settings in " + getName() + " as discovery plugin is not defined", ex);
    }

    return createDefaultDiscoverySettingsTable();
  }
  
  public abstract DataTable createDefaultDiscoverySettingsTable();

  public abstract String getDefaultDiscoverySettingsVariableName();

  public abstract TableFormat getDefaultDiscoverySettingsVariableFormat();

  public abstract String getDefaultDiscoverySettingsVariableDescription();

  @Override
  public VariableDefinition getDefaultDiscoverySettingsVariable()
  {
    String vn = getDefaultDiscoverySettingsVariableName();
    
    // A null name means the service has no default discovery settings variable.
    if (vn == null)
    {
      return null;
    }

    return new VariableDefinition(vn, getDefaultDiscoverySettingsVariableFormat(),
        true, true, getDefaultDiscoverySettingsVariableDescription(), "default");
  }

  @Override
  public T createService(DeviceContext deviceContext)
  {
    return null;
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
  {
    return null;
  }

  protected String getSettingsVariableGroup()
  {
    // The group is built by ContextUtils.createGroup from access and the localized services group
    // name.
    return ContextUtils.createGroup(new String[] { "access", Lsres.get().getString("servicesGroup") });
  }

  /**
   * A copy of the format of the settings variable, null for a service without one.
   */
  protected TableFormat getDefaultSettingsFormat()
  {
    VariableDefinition vd = createSettingsVariableDefinition();
    // Cloned so that getDefaultSettingsTable can hide the enabled field without altering the
    // format held by the settings definition.
    return vd != null && vd.getFormat() != null ? vd.getFormat().clone() : null;
  }

  @Override
  public DataTable getDefaultSettingsTable()
  {
    TableFormat format = getDefaultSettingsFormat();

    if (format == null)
    {
      return null;
    }

    // Without an enabled field the table is built straight from the format; with one, that field
    // is hidden and a single record is created with enabled set to true.
    if (!format.hasField(VF_SETTINGS_ENABLED))
    {
      return new SimpleDataTable(format);
    }
    else
    {
      format.getField(VF_SETTINGS_ENABLED).setHidden(true);

      DataRecord settingsRecord = new DataRecord(format);
      settingsRecord.setValue(VF_SETTINGS_ENABLED, true);

      return settingsRecord.wrap();
    }
  }

  @Override
  public void addConnectionStatusRecordsTo(DataTable dataTable)
  {
    String resultVariableName = getResultVariableName();
    // Both names are needed, and the base class returns null for each, so only a definition
    // overriding both adds a row.
    if (resultVariableName == null)
    {
      return;
    }

    String settingsVariableName = getSettingsVariableName();
    if (settingsVariableName == null)
    {
      return;
    }

    // Adds the service name, a reference to the settings variable's enabled field, and an
    // expression giving the result variable's successful field when the context has that variable
    // and false otherwise; e.g. settings mySettings and result myResult give {mySettings$enabled}
    // and hasVariable({.:}, 'myResult') ? {myResult$successful} : false.
    dataTable.addRecord(getName(), "{" + settingsVariableName + "$" + VF_SETTINGS_ENABLED + "}",
            "hasVariable({.:}, '" + resultVariableName + "') ? " + "{" + resultVariableName + "$" + VF_RESULT_SUCCESSFUL + "}" + " : false");
  }

  @Override
  public boolean isEnabledByDefault()
  {
    return false;
  }
}
