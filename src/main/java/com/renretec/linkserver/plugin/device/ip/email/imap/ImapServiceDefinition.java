/*
 * Declares the IMAP mail service: its identifiers, variable names, settings table formats and the
 * factories for the runtime and discovery services. The static block first builds a short format
 * holding only the port, defaulting to 143, which serves as the discovery settings format. It then
 * clones that into the full one-row settings format and adds an enabled flag, credentials, a
 * nested advanced properties table, the folder, the recent flag and a timeout. Bindings tie each
 * of these fields to the enabled flag. createService produces an ImapService, and discovery
 * instances are ImapDiscoverableService objects built over the discovery connection options.
 */
package com.renretec.linkserver.plugin.device.ip.email.imap;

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
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;
import com.renretec.linkserver.plugin.device.ip.email.pop3.MailServiceDefinition;
import com.renretec.linkserver.util.PropertiesHelper;

import java.util.Collections;
import java.util.Map;

public class ImapServiceDefinition extends MailServiceDefinition
{
  public static final String SERVICE_ID = "imap";
  /**
   * Looked up from localized resources once, when the class loads.
   */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("imap");

  /**
   * The result variable name; it is also used as the key for default synchronization options.
   */
  public static final String V_IMAP = "imap";
  public static final String V_IMAP_SETTINGS = "imapSettings";
  public static final String VF_IMAP_SETTINGS_FOLDER = "folder";
  public static final String VF_IMAP_SETTINGS_RECENT = "recent";
  private static final String VF_SETTINGS_ADVANCED = "advancedSettings";

  public ImapServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  /**
   * Both formats are assigned once in the static block below and are shared by every instance.
   */
  public static TableFormat VFT_IMAP_SETTINGS_SHORT;
  public static TableFormat VFT_IMAP_SETTINGS;

  public static final int IMAP_PORT = 143;

  static
  {
    // The short format may hold several records, so discovery can be given more than one port
    // setting; the full format below narrows this to one.
    VFT_IMAP_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
    VFT_IMAP_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), IMAP_PORT));

    VFT_IMAP_SETTINGS_SHORT.getField("port").setDefault(IMAP_PORT);

    // Both fields are built from descriptor strings: the folder is a string field and the recent
    // flag a boolean field.
    FieldFormat folderF = FieldFormat.create("<" + VF_IMAP_SETTINGS_FOLDER + "><S><F=N><D=" + Lres.get().getString("folder") + ">");
    FieldFormat recentF = FieldFormat.create("<" + VF_IMAP_SETTINGS_RECENT + "><B><D=" + Lres.get().getString("checkRecent") + "><A=" + true + ">");

    // Cloning keeps later additions out of the short format, so discovery settings contain only
    // the port.
    VFT_IMAP_SETTINGS = VFT_IMAP_SETTINGS_SHORT.clone();

    VFT_IMAP_SETTINGS.setMaxRecords(1);
    VFT_IMAP_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
    VFT_IMAP_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
    // Index 0 places the enabled flag first among the fields.
    VFT_IMAP_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);

    // Each binding recomputes the named field's enabled state from the enabled flag, so these
    // fields can be edited only while the service is switched on.
    VFT_IMAP_SETTINGS.addBinding("port#enabled", "{enabled}");
    VFT_IMAP_SETTINGS.addBinding("timeout#enabled", "{enabled}");
    VFT_IMAP_SETTINGS.addBinding("userName#enabled", "{enabled}");
    VFT_IMAP_SETTINGS.addBinding("password#enabled", "{enabled}");

    // Advanced settings are stored as a nested table in the properties helper format;
    // ImapDiscoverableService converts it into mail properties when it connects.
    VFT_IMAP_SETTINGS.addField(FieldFormat.create(VF_SETTINGS_ADVANCED, 'T', Lres.get().getString("mailAdvancedSettings"), new DataTable(PropertiesHelper.FORMAT)));

    VFT_IMAP_SETTINGS.addField(folderF);
    VFT_IMAP_SETTINGS.addField(recentF);
    VFT_IMAP_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), EmailHelper.DEFAULT_MAIL_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));

    VFT_IMAP_SETTINGS.addBinding(VF_IMAP_SETTINGS_RECENT + "#enabled", "{enabled}");
    VFT_IMAP_SETTINGS.addBinding(VF_IMAP_SETTINGS_FOLDER + "#enabled", "{enabled}");
    VFT_IMAP_SETTINGS.addBinding(VF_SETTINGS_ADVANCED + "#enabled", "{enabled}");
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    VariableDefinition vd = new VariableDefinition(V_IMAP_SETTINGS,
        VFT_IMAP_SETTINGS, true, true, Lres.get().getString("imapServerSettings"), getSettingsVariableGroup());

    vd.setHelpId("ls_drivers_ip_host_imap_settings");
    // Writing the settings requires manager permissions.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    return vd;
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // One year and ten minutes, in milliseconds
    return Collections.singletonMap(V_IMAP,
        new SettingSynchronizationOptions(Long.valueOf(31536000000L), Long.valueOf(600000L), 0));
  }

  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new ImapService(deviceContext, this);
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION,
        getOrCreateDefaultDiscoverySettingsTable(discoveryProvider),
        1000,
        1)
    {
      // Each discovery instance wraps the connection options held by this discoverable definition.
      public DiscoverableService createServiceInstance() {
        return new ImapDiscoverableService(getConnectionOptions());
      }
    };
  }

  @Override
  public String getSettingsVariableName()
  {
    return ImapServiceDefinition.V_IMAP_SETTINGS;
  }

  public DataTable createDefaultDiscoverySettingsTable()
  {
    // A one-row table in the short format, so default discovery settings carry only the port, 143
    // unless changed.
    return new DataTable(VFT_IMAP_SETTINGS_SHORT, 1);
  }

  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("imapServerSettings");
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_IMAP_SETTINGS_SHORT;
  }

  public String getDefaultDiscoverySettingsVariableName()
  {
    return "imapDiscoverySettings";
  }

  public String getResultVariableName()
  {
    return V_IMAP;
  }
}
