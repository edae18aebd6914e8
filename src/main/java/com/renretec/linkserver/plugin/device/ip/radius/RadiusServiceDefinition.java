/*
 * Declares the RADIUS device service: its variable and field names, two settings formats, default
 * synchronization options, and factories for the runtime service and the discovery service. The
 * short format holds port, user name, password and shared secret and allows any number of records.
 * It serves as the discovery settings table. The full format is cloned from it and adds a timeout
 * and a leading enabled flag, limited to one record, for each device's settings variable.
 * RadiusService reads the full format and RadiusDiscoverableService reads one short-format record
 * at a time, both by these field names.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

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
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.Map;

public class RadiusServiceDefinition extends AbstractServiceDefinition
{
  public static final String SERVICE_ID = "radius";
  /**
   * Looked up once when the class loads, by the service id.
   */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString(SERVICE_ID);

  /**
   * The maximum of Integer.MAX_VALUE lets the discovery settings table hold any number of records.
   */
  public static TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
  public static TableFormat VFT_SETTINGS;

  /**
   * The result variable shares the service id, "radius".
   */
  public static final String V_RADIUS = SERVICE_ID;
  public static final String V_SETTINGS = "radiusSettings";

  public static final String VF_SETTINGS_SECRET = "radiusSecret";
  public static final String VF_SETTINGS_AUTHENTICATION_PORT = "authenticationPort";
  
  /**
   * 1812 is the standard RADIUS authentication port, used as the field default.
   */
  private static final int DEFAULT_AUTHENTICATION_PORT = 1812;

  static
  {
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port(VF_SETTINGS_AUTHENTICATION_PORT, Lres.get().getString("authenticationPort"), DEFAULT_AUTHENTICATION_PORT));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
    // A plain string field with an empty default; both services pass it to the client as the
    // shared secret.
    VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_SECRET, 'S', Lres.get().getString("radiusSecret"), ""));
    // The clone is taken before the next fields are added, so timeout and enabled never appear in
    // the short discovery format.
    VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
    // RadiusService treats this value as milliseconds and rounds it up to whole seconds for the
    // client.
    VFT_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
    VFT_SETTINGS.setMaxRecords(1);
    // Inserted at index 0 with default false, so a new device's RADIUS check starts disabled.
    VFT_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
    // Binds the enabled property of the authenticationPort field to the value of the enabled
    // field.
    VFT_SETTINGS.addBinding(VF_SETTINGS_AUTHENTICATION_PORT + "#" + "enabled", "{" + "enabled" + "}");
  }

  public RadiusServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString(V_SETTINGS), getSettingsVariableGroup());
    vd.setHelpId("ls_drivers_ip_host_radius_settings");
    // Only manager permissions allow this settings variable to be changed.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // The values for the result variable are 365*24*60*60*1000 = 31,536,000,000 ms (365 days),
    // 10*60*1000 = 600,000 ms (ten minutes), and 0.
    return Collections.singletonMap(V_RADIUS, new SettingSynchronizationOptions(365L * 24 * 60 * 60 * 1000, 10L * 60 * 1000, 0));
  }

  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new RadiusService(deviceContext, this);
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
  {
    // 1000 is passed as the default discovery timeout, in the same milliseconds that the discovery
    // check rounds up to seconds.
    return RadiusDiscoverableService.getDiscoverableServiceDescription(aDiscoveryProvider, getOrCreateDefaultDiscoverySettingsTable(aDiscoveryProvider), 1000);
  }

  @Override
  public String getSettingsVariableName()
  {
    return V_SETTINGS;
  }

  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // One record of field defaults, for example port 1812 and an empty secret.
    return new DataTable(VFT_SETTINGS_SHORT, 1);
  }

  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString(V_SETTINGS);
  }

  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_SETTINGS_SHORT;
  }

  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    // Yields "radiusDiscoverySettings".
    return SERVICE_ID + "DiscoverySettings";
  }

  @Override
  public String getResultVariableName()
  {
    return V_RADIUS;
  }
}
