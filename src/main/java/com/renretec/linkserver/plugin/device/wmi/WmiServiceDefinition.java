/*
 * Defines the WMI service's settings and defaults. This covers the one-record
 * connection-properties format, a narrower discovery-settings format, the events synchronization
 * default, and factories for the settings variable, the service and its discovery definition. Each
 * instance keeps the name of the variable its settings live in and an isAlone flag, and
 * createService passes itself and that flag to every WmiService it builds. The formats are built
 * in static initializers from localized labels, so Lres and Cres must load when the class
 * initializes.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;

import java.util.Collections;
import java.util.Map;

public class WmiServiceDefinition extends AbstractServiceDefinition<WmiService>
{
  public static final String SERVICE_ID = "wmi";

  /**
   * Fixed when the class initializes; a later Lres.reinit does not change this text.
   */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("wmi");

  public static final String LOG = "ag.device.wmi";

  public static final String V_EVENTS = "wmiEvents";

  public static final String VF_CONNECTION_PROPERTIES_DOMAIN = "domain";

  public static final String VF_CONNECTION_PROPERTIES_USERNAME = "username";

  public static final String VF_CONNECTION_PROPERTIES_PASSWORD = "password";

  public static final String VF_CONNECTION_PROPERTIES_NAMESPACE = "namespace";

  public static final String VF_CONNECTION_PROPERTIES_ASSET_VIEW = "assetView";

  public static final String VF_CONNECTION_PROPERTIES_TIMEOUT = "timeout";

  public static final String VF_CONNECTION_PROPERTIES_ENABLED = "enabled";

  /**
   * The integer values stored in the assetView field. Its selection list maps the localized flat
   * and tree labels to 0 and 1.
   */
  public static final int ASSET_VIEW_FLAT = 0;

  public static final int ASSET_VIEW_TREE = 1;

  public static final int DEFAULT_TIMEOUT = 5000;

  /**
   * The Java literal holds a single backslash, so the stored default is ROOT\CIMV2.
   */
  public static final String DEFAULT_NAMESPACE = "ROOT\\CIMV2";

  private static final int DEFAULT_DISCOVERY_TIMEOUT = 1000;

  public static final FieldFormat FF_CONNECTION_PROPERTIES_ENABLED =
          FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_ENABLED + "><B><D=" + Cres.get().getString("enabled") + "><A=0>");

  /**
   * Built with an instance initializer, which adds the fields in a fixed order. WmiDeviceDriver
   * counts on that order when it inserts address at index 1 and then removes enabled.
   */
  public static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1)
  {
    {
      addField(FF_CONNECTION_PROPERTIES_ENABLED);
      addField("<" + VF_CONNECTION_PROPERTIES_DOMAIN + "><S><D=" + Lres.get().getString("domain") + ">");
      addField("<" + VF_CONNECTION_PROPERTIES_USERNAME + "><S><D=" + Cres.get().getString("username") + ">");
      // Marks the password field with the password editor.
      addField("<" + VF_CONNECTION_PROPERTIES_PASSWORD + "><S><D=" + Cres.get().getString("password") + ">"
              + "<E=" + "password" + ">");
      addField("<" + VF_CONNECTION_PROPERTIES_NAMESPACE + "><S><D=" + Lres.get().getString("namespace")
              + "><A=" + DEFAULT_NAMESPACE + ">");
      // Offers the two localized choices and defaults to ASSET_VIEW_FLAT, which is 0.
      addField("<" + VF_CONNECTION_PROPERTIES_ASSET_VIEW + "><I><D=" + Lres.get().getString("assetView")
              + "><S=<" + Lres.get().getString("assetViewFlat") + "=" + ASSET_VIEW_FLAT + ">"
              + "<" + Lres.get().getString("assetViewTree") + "=" + ASSET_VIEW_TREE + ">>"
              + "<A=" + ASSET_VIEW_FLAT + ">");
      // A long field whose default is DEFAULT_TIMEOUT (5000), edited with the period editor.
      addField("<" + VF_CONNECTION_PROPERTIES_TIMEOUT + "><L><D=" + Cres.get().getString("timeout")
            + "><A=" + DEFAULT_TIMEOUT + ">" + "<E=" + "period" + ">");
    }
  };

  /**
   * Discovery keeps only domain, username, password and namespace. Raising the maximum record
   * count to Integer.MAX_VALUE lets the table hold any number of credential records.
   */
  private static final TableFormat VFT_DISCOVERY_SETTINGS_FORMAT = VFT_CONNECTION_PROPERTIES.clone();
  static
  {
    VFT_DISCOVERY_SETTINGS_FORMAT.removeField(VF_CONNECTION_PROPERTIES_ENABLED);
    VFT_DISCOVERY_SETTINGS_FORMAT.removeField(VF_CONNECTION_PROPERTIES_ASSET_VIEW);
    VFT_DISCOVERY_SETTINGS_FORMAT.removeField(VF_CONNECTION_PROPERTIES_TIMEOUT);
    VFT_DISCOVERY_SETTINGS_FORMAT.setMaxRecords(Integer.MAX_VALUE);
  }

  /**
   * The variable name passed in at construction. createSettingsVariableDefinition uses it for the
   * variable it builds.
   */
  private String settingsVariableName;

  private boolean isAlone;

  public static final String V_RESULT = "wmi";

  public WmiServiceDefinition(String settingsVariableNameString, boolean isAloneBoolean)
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);

    settingsVariableName = settingsVariableNameString;
    isAlone = isAloneBoolean;
  }

  public VariableDefinition createSettingsVariableDefinition()
  {
    // Each call creates a new anonymous subclass whose initializer sets manager write permissions.
    // The variable uses the full connection-properties format.
    return new VariableDefinition(getSettingsVariableName(), VFT_CONNECTION_PROPERTIES, true, true,
            Lres.get().getString("wmiSettings"), "access")
    {
      {
        setWritePermissions(ServerPermissionChecker.getManagerPermissions());
      }
    };
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // A single entry, for the wmiEvents variable, with a period of 1200000 ms, which is twenty
    // minutes.
    return Collections.singletonMap(V_EVENTS, new SettingSynchronizationOptions(null, 1200000L, true));
  }

  @Override
  public WmiService createService(DeviceContext aDeviceContext)
  {
    return new WmiService(aDeviceContext, this, isAlone);
  }

  public String getSettingsVariableName()
  {
    return settingsVariableName;
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
  {
    // Hands the discovery definition a default timeout of 1000 ms and a default of 2 retries,
    // along with the settings table fetched or created for this provider.
    return new WmiDiscoverableServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION,
      getOrCreateDefaultDiscoverySettingsTable(aDiscoveryProvider), DEFAULT_DISCOVERY_TIMEOUT,
      2);
  }

  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    // Yields wmiDiscoverySettings.
    return SERVICE_ID + "DiscoverySettings";
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("wmiDiscoverySettings");
  }
  
  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_DISCOVERY_SETTINGS_FORMAT;
  }
  
  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // A new table in the discovery format, created with one record.
    return new DataTable(getDefaultDiscoverySettingsVariableFormat(), 1);
  }
  
  @Override
  public String getResultVariableName()
  {
    // Returns the same text as V_RESULT, written as a literal.
    return "wmi";
  }
}
