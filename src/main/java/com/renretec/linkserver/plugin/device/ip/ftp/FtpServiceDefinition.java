/*
 * Describes the FTP service to the device framework. Its static block builds two table formats: a
 * short one, with port and timeout only, used for discovery, and a full one with one record, used
 * for per-device settings. Bindings make each setting editable only when the service is enabled
 * and its prerequisite flags are set. The definition creates FtpService for devices,
 * FtpDiscoverableService for discovery, and names the settings and result variables.
 */
package com.renretec.linkserver.plugin.device.ip.ftp;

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

/**
 * Declares the FTP service: its settings (login, path of the file or folder to watch, incremental
 * reading), default synchronization of the "ftp" result variable and discovery by port.
 */
public class FtpServiceDefinition extends AbstractServiceDefinition
{
  public static final String SERVICE_ID = "ftp";
  /**
   * Resolved once, when the class is initialized, from the ip package bundle; a later locale
   * change does not update it.
   */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("ftp");
  
  public static final String V_FTP = "ftp";
  public static final String V_FTP_SETTINGS = "ftpSettings";
  
  public static final String VF_FTP_SETTINGS_FILE_PATH = "filePath";
  public static final String VF_FTP_SETTINGS_READ_CONTENTS = "readContents";
  public static final String VF_FTP_SETTINGS_INCREMENTAL_READING = "incrementalReading";
  public static final String VF_FTP_SETTINGS_MAX_READ_SIZE = "maxReadSize";
  public static final String VF_FTP_SETTINGS_BACKLOG = "backlog";
  
  private static final String VF_SERVICE_ENABLED = "enabled";
  
  public static final int FTP_PORT = 21;
  
  private static final long MIN_READ_SIZE = 1024;
  /**
   * Works out to 268435456 bytes; the int product fits without overflow before it widens to long.
   */
  private static final long MAX_READ_SIZE = 256 * 1024 * 1024;
  
  /**
   * Discovery settings: port and timeout, any number of records.
   */
  public static final TableFormat VFT_FTP_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
  
  public static final TableFormat VFT_FTP_SETTINGS;
  
  static
  {
    VFT_FTP_SETTINGS_SHORT.addField(CommonFieldFormat.port("port", Cres.get().getString("port"), FTP_PORT));
    VFT_FTP_SETTINGS_SHORT.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
    
    // The clone is taken after port and timeout are added, so the full format has them too; the
    // fields added below exist only in the full format.
    VFT_FTP_SETTINGS = VFT_FTP_SETTINGS_SHORT.clone();
    VFT_FTP_SETTINGS.setMaxRecords(1);
    // Inserted at index 0 so that "enabled" comes first; it defaults to false, which leaves every
    // bound field disabled until the service is switched on.
    VFT_FTP_SETTINGS.addField(CommonFieldFormat.enabled(VF_SERVICE_ENABLED, Cres.get().getString("enabled"), false), 0);
    VFT_FTP_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
    VFT_FTP_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
    VFT_FTP_SETTINGS.addField(FieldFormat.create("<" + VF_FTP_SETTINGS_FILE_PATH + "><S><D=" + Lres.get().getString("ftpFilePath") + ">"));
    VFT_FTP_SETTINGS.addField(FieldFormat.create(VF_FTP_SETTINGS_READ_CONTENTS, 'B', Lres.get().getString("ftpReadContents")));
    VFT_FTP_SETTINGS.addField(FieldFormat.create(VF_FTP_SETTINGS_INCREMENTAL_READING, 'B', Lres.get().getString("ftpIncrementalReading")));
    // The format string sets the field name, a long type, the description and limits built from
    // MIN_READ_SIZE (1024) and MAX_READ_SIZE.
    VFT_FTP_SETTINGS.addField(FieldFormat.create("<" + VF_FTP_SETTINGS_MAX_READ_SIZE + "><L><A=" + MIN_READ_SIZE + "><D=" + Lres.get().getString("ftpMaxReadSize") + "><V=<L=" + MIN_READ_SIZE + " " + MAX_READ_SIZE + ">><E=bytes>"));
    VFT_FTP_SETTINGS.addField(FieldFormat.create("<" + VF_FTP_SETTINGS_BACKLOG + "><L><A=0><D=" + Lres.get().getString("ftpBacklog") + "><V=<L=0 " + Integer.MAX_VALUE + ">><E=bytes>"));
    
    for (String field : new String[] { "port", "timeout", "userName", "password", VF_FTP_SETTINGS_FILE_PATH, VF_FTP_SETTINGS_READ_CONTENTS })
    {
      // Each "field#enabled" binding makes that field editable only while the "enabled" value is
      // true.
      VFT_FTP_SETTINGS.addBinding(field + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "}");
    }
    // Incremental reading can be edited only when contents are read as well.
    VFT_FTP_SETTINGS.addBinding(VF_FTP_SETTINGS_INCREMENTAL_READING + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "} && {" + VF_FTP_SETTINGS_READ_CONTENTS + "}");
    // This depends on the value of incrementalReading, not on whether that field is editable, so a
    // stored true still counts after readContents is cleared.
    VFT_FTP_SETTINGS.addBinding(VF_FTP_SETTINGS_MAX_READ_SIZE + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "} && {" + VF_FTP_SETTINGS_INCREMENTAL_READING + "}");
    VFT_FTP_SETTINGS.addBinding(VF_FTP_SETTINGS_BACKLOG + "#" + VF_SERVICE_ENABLED, "{" + VF_SERVICE_ENABLED + "} && {" + VF_FTP_SETTINGS_INCREMENTAL_READING + "}");
  }
  
  public FtpServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }
  
  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new FtpService(deviceContext, this);
  }
  
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // Checked every five minutes
    return Collections.singletonMap(V_FTP, new SettingSynchronizationOptions(300000L, 300000L, 0));
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    // Write access is limited to manager permissions; the help id points to the FTP host settings
    // page.
    VariableDefinition vd = new VariableDefinition(V_FTP_SETTINGS, VFT_FTP_SETTINGS, true, true, Lres.get().getString("ftpSettings"), getSettingsVariableGroup());
    vd.setHelpId("ls_drivers_ip_host_ftp_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    // Discovery uses the shared default discovery settings table; each service instance it creates
    // gets the definition's current connection options.
    return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(discoveryProvider), 1000, 1)
    {
      @Override
      public DiscoverableService createServiceInstance()
      {
        return new FtpDiscoverableService(getConnectionOptions());
      }
    };
  }
  
  @Override
  public String getSettingsVariableName()
  {
    return V_FTP_SETTINGS;
  }
  
  @Override
  public String getResultVariableName()
  {
    return V_FTP;
  }
  
  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // Built on the short format, so discovery settings have only port (default 21) and timeout.
    return new DataTable(VFT_FTP_SETTINGS_SHORT, 1);
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    return "ftpDiscoverySettings";
  }
  
  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_FTP_SETTINGS_SHORT;
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("ftpSettings");
  }
}
