/*
 * Declares the LDAP service for the IP host driver: the settings formats that users edit, the
 * LdapService created for a device, the discovery variant, and the default synchronization of the
 * result variable. The two formats share fields. The short one holds port, credentials and timeout
 * and feeds discovery. The full one adds an enabled switch, a search context and a filter, and
 * serves as the per-device settings that LdapService.execute reads.
 */
package com.renretec.linkserver.plugin.device.ip.ldap;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.Map;

public class LdapServiceDefinition extends AbstractServiceDefinition {

  public static final String SERVICE_ID = "ldap";

  public static final String SERVICE_DESCRIPTION = Lres.get().getString("ldap");

  public static final String V_LDAP = "ldap";

  public static final String V_SETTINGS = "ldapSettings";

  public LdapServiceDefinition() {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  /**
   * Unlike the full format, which is capped at one record below, this one allows several rows of
   * discovery settings.
   */
  public static TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);

  private static final int DEFAULT_PORT = 389;

  static {
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), DEFAULT_PORT));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), 1000, 1));
  }

  public static final String VF_SETTINGS_LDAP_CONTEXT = "ldapContext";
  public static final String VF_SETTINGS_LDAP_FILTER = "ldapFilter";

  /**
   * This is declared after the block above, so by textual initialization order the clone already
   * contains those four fields.
   */
  public static TableFormat VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();

  static {
    VFT_SETTINGS.setMaxRecords(1);
    // Inserted at index 0 so the switch is the first field; it is created with false.
    VFT_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
    // The binding targets port#enabled with the expression {enabled}, tying that property of the
    // port field to the switch; the filter gets the same binding below.
    VFT_SETTINGS.addBinding("port" + "#" + "enabled", "{" + "enabled" + "}");

    // Context and filter default to empty, and an empty filter makes LdapServer.search return
    // every object directly under the context.
    VFT_SETTINGS.addField(FieldFormat.create(VF_SETTINGS_LDAP_CONTEXT, 'S', Lres.get().getString(VF_SETTINGS_LDAP_CONTEXT), ""));
    VFT_SETTINGS.addField(FieldFormat.create(VF_SETTINGS_LDAP_FILTER, 'S', Lres.get().getString(VF_SETTINGS_LDAP_FILTER), ""));
    VFT_SETTINGS.addBinding(VF_SETTINGS_LDAP_FILTER + "#" + "enabled", "{" + "enabled" + "}");
  }

  @Override
  public Service createService(DeviceContext deviceContext) {
    return new LdapService(deviceContext, this);
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
    // Only the ldap result variable gets default options; the settings variable is not listed.
    return Collections.singletonMap(
        V_LDAP,
        new SettingSynchronizationOptions(31536000000L, 600000L, 0));
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition() {
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString("ldapSettings"), getSettingsVariableGroup());

    vd.setHelpId("ls_drivers_ip_host_ldap_settings");
    // Changing the settings, including the stored password, requires manager permissions.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    return vd;
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider) {
    return new DiscoverableIpServiceDefinition(
        discoveryProvider,
        SERVICE_ID,
        SERVICE_DESCRIPTION,
        getOrCreateDefaultDiscoverySettingsTable(discoveryProvider),
        1000,
        1) {
      // Each discovery service instance is an LdapDiscoverableService built from this definition's
      // connection options.
      public DiscoverableService createServiceInstance() {
        return new LdapDiscoverableService(getConnectionOptions());
      }
    };
  }

  @Override
  public String getSettingsVariableName() {
    return LdapServiceDefinition.V_SETTINGS;
  }

  public String getResultVariableName() {
    return LdapServiceDefinition.V_LDAP;
  }

  public DataTable createDefaultDiscoverySettingsTable() {
    // Holds one record in the short format, so discovery starts from the field defaults, such as
    // port 389.
    return new DataTable(VFT_SETTINGS_SHORT, 1);
  }

  public String getDefaultDiscoverySettingsVariableDescription() {
    return Lres.get().getString(LdapServiceDefinition.V_SETTINGS);
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat() {
    return VFT_SETTINGS_SHORT;
  }

  public String getDefaultDiscoverySettingsVariableName() {
    // Yields ldapDiscoverySettings.
    return SERVICE_ID + "DiscoverySettings";
  }
}
