/*
 * Describes the SMTP service: its identifiers, settings formats, default synchronization, settings
 * variable and discovery definition. A short format holds only the port, defaulting to 25, and
 * serves as the discovery settings format. The full settings format is cloned from it, limited to
 * one record, and extended with an enabled flag in first place, credentials, a timeout and an
 * advanced properties table. Each of those added fields other than enabled is bound to the enabled
 * value. createService links to SmtpService, and the discovery definition links to
 * SmtpDiscoverableService.
 */
package com.renretec.linkserver.plugin.device.ip.email.smtp;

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

public class SmtpServiceDefinition extends MailServiceDefinition {
  
  public static final String SERVICE_ID = "smtp";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("smtp");

  public static final String V_SMTP = "smtp";
  public static final String V_SMTP_SETTINGS = "smtpSettings";

  public static final String VF_SETTINGS_ADVANCED = "advancedSettings";


  /**
   * Allows any number of rows, unlike the full settings format, which is limited to one.
   */
  public static TableFormat VFT_SMTP_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
  public static TableFormat VFT_SMTP_SETTINGS;

    public static final int SMTP_PORT = 25;

  static {
      FieldFormat smtpPortF = CommonFieldFormat.port("port", Cres.get().getString("port"),
          SMTP_PORT);
      VFT_SMTP_SETTINGS_SHORT.addField(smtpPortF);
      
      // The clone is taken before the remaining fields are added, so the short format keeps only
      // the port field; moving these additions above the clone would put them into the discovery
      // format too.
      VFT_SMTP_SETTINGS = VFT_SMTP_SETTINGS_SHORT.clone();
      VFT_SMTP_SETTINGS.setMaxRecords(1);
      
      // Index 0 places enabled ahead of the cloned port field.
      VFT_SMTP_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
      VFT_SMTP_SETTINGS.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
      VFT_SMTP_SETTINGS.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
      VFT_SMTP_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"),
          EmailHelper.DEFAULT_MAIL_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
      
      // A nested table field whose default is an empty table in the PropertiesHelper format.
      VFT_SMTP_SETTINGS.addField(FieldFormat.create(VF_SETTINGS_ADVANCED, 'T', Lres.get().getString("mailAdvancedSettings"), new DataTable(PropertiesHelper.FORMAT)));
      
      // Each binding ties that field's enabled state to the expression {enabled}, so the field can
      // be edited only while the service is switched on.
      VFT_SMTP_SETTINGS.addBinding("port#enabled", "{enabled}");
      VFT_SMTP_SETTINGS.addBinding("timeout#enabled", "{enabled}");
      VFT_SMTP_SETTINGS.addBinding("userName#enabled", "{enabled}");
      VFT_SMTP_SETTINGS.addBinding("password#enabled", "{enabled}");

      VFT_SMTP_SETTINGS.addBinding(VF_SETTINGS_ADVANCED + "#enabled", "{enabled}");
  }

    public SmtpServiceDefinition() {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }
    
    @Override
    public Service createService(DeviceContext deviceContext) {
        return new SmtpService(deviceContext, this);
    }

    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
      // The options apply to the smtp result variable named by getResultVariableName.
      return Collections.singletonMap(getResultVariableName(), new SettingSynchronizationOptions(31536000000L, 600000L, 0));
    }

    @Override
    public VariableDefinition createSettingsVariableDefinition() {
      // Only holders of manager permissions may change the settings.
      VariableDefinition vd = new VariableDefinition(V_SMTP_SETTINGS, VFT_SMTP_SETTINGS, true, true, Lres.get().getString("smtpServerSettings"), getSettingsVariableGroup());
        vd.setHelpId("ls_drivers_ip_host_smtp_settings");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }

    @Override
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider) {
      // The anonymous subclass builds a new SmtpDiscoverableService over the definition's
      // connection options each time an instance is requested.
      return new DiscoverableIpServiceDefinition(aDiscoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(aDiscoveryProvider), 1000, 1) {
            public DiscoverableService createServiceInstance() {
                return new SmtpDiscoverableService(getConnectionOptions());
            }
        };
    }

  
  @Override
  public String getSettingsVariableName() {
    return V_SMTP_SETTINGS;
  };

  @Override
  public DataTable createDefaultDiscoverySettingsTable() {
    // Built from the short, port-only format, so new discovery settings begin with the default
    // port 25.
    return new DataTable(getDefaultDiscoverySettingsVariableFormat(), 1);
  };
  
  @Override
  public String getDefaultDiscoverySettingsVariableDescription() {
    return Lres.get().getString("smtpServerSettings");
  };
  
  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat() {
      return VFT_SMTP_SETTINGS_SHORT;
  }

  @Override
  public String getDefaultDiscoverySettingsVariableName() {
    return "smtpDiscoverySettings";
  }
  
  /**
   * Shared by the synchronization options and the variable SmtpService declares.
   */
  public String getResultVariableName() {
    return V_SMTP;
  }

}
