/*
 * Describes the e-mail round-trip service to the server: its id, the settings table a manager
 * edits, the result variable name, default synchronization periods, and createService, which makes
 * an EmailRoundtripService for each device context. The settings table picks the receiving
 * protocol and the sender and recipient addresses, and its protocol keys are the ones
 * EmailRoundtripService maps to the imapSettings or pop3Settings variables. Discovery is not
 * offered: its factory and getters return null, and createDefaultDiscoverySettingsTable throws.
 */
package com.renretec.linkserver.plugin.device.ip.email.roundtrip;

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
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.imap.ImapServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.pop3.MailServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.pop3.Pop3ServiceDefinition;
import com.renretec.linkserver.util.PropertiesHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public class EmailRoundtripServiceDefinition extends MailServiceDefinition
{
  public static final String SERVICE_ID = "emailRoundtrip";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("emailRoundTrip");
  
  public static final String V_EMAIL_ROUNDTRIP = "emailRoundTrip";
  
  public static final String V_SETTINGS = "emailSettings";
  
  /**
   * Allows any number of records and holds only protocol, sender and recipient; VFT_SETTINGS is
   * built from a clone of it in the static block.
   */
  public static TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
  public static TableFormat VFT_SETTINGS;
  
  /**
   * These names are the stored keys read by EmailRoundtripService and SendingEmailParameters, so
   * changing one changes which stored value is found.
   */
  public static final String VF_SETTINGS_PROTOCOL = "source";
  public static final String VF_SETTINGS_SENDER = "sendeer";
  public static final String VF_SETTINGS_RECIPIENT = "recipient";
  
  private static final String VF_SETTINGS_ADVANCED = "advancedSettings";
    
  static
  {
    // The keys are the stored protocol values; EmailRoundtripService treats "imap" as IMAP and
    // every other value as POP3.
    HashMap<String, String> selectionValues = new HashMap<String, String>()
    {
      {
        put("imap", ImapServiceDefinition.SERVICE_DESCRIPTION);
        put("pop3", Pop3ServiceDefinition.SERVICE_DESCRIPTION);
      }
    };
    FieldFormat ff = FieldFormat.create(VF_SETTINGS_PROTOCOL, FieldFormat.STRING_FIELD, Lres.get().getString("emailRetrievalProtocol"));
    ff.setSelectionValues(selectionValues);
    VFT_SETTINGS_SHORT.addField(ff);
    VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_SENDER, FieldFormat.STRING_FIELD, Lres.get().getString("emailSender")));
    VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_RECIPIENT, FieldFormat.STRING_FIELD, Lres.get().getString("emailRecipient")));
    
    // Cloned before the extra fields are added, so the short format keeps its three fields.
    VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
    
    VFT_SETTINGS.setMaxRecords(1);    
    // Inserted at index 0 so enabled comes first in the table.
    VFT_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
    
    VFT_SETTINGS.addField(FieldFormat.create(VF_SETTINGS_ADVANCED, FieldFormat.TABLE_FIELD, Lres.get().getString("mailAdvancedSettings"),
      new DataTable(PropertiesHelper.FORMAT)));
    
    // Binds advancedSettings#enabled to the expression {enabled}, tying the advanced table to the
    // main enabled flag.
    VFT_SETTINGS.addBinding(VF_SETTINGS_ADVANCED + "#" + "enabled", "{" + "enabled" + "}");
  }

  public EmailRoundtripServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }
  
  @Override
  public Service createService(final DeviceContext deviceContext)
  {
    return new EmailRoundtripService(deviceContext, this);
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // The two periods are 365 days, 31,536,000,000 ms, and 30 minutes, 1,800,000 ms, set for the
    // result variable only.
    return Collections.singletonMap(V_EMAIL_ROUNDTRIP, new SettingSynchronizationOptions(365L * 24L * 60L * 60L * 1000L, 30L * 60L * 1000L, 0));
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString("emailRoundTripSettings"), getSettingsVariableGroup());
    vd.setHelpId("ls_drivers_ip_host_email_roundtrip_settings");
    // Only manager permissions may write the settings.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider)
  {
    return null;
  }

  @Override
  public String getSettingsVariableName()
  {
    return V_SETTINGS;
  }

  public DataTable createDefaultDiscoverySettingsTable()
  {
    // Throws on every call; the other discovery getters here return null.
    throw new NotImplementedException("Email Roundtrip Service does not have Discovery Settings");
  }

  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return null;
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return null;
  }

  public String getDefaultDiscoverySettingsVariableName()
  {
    return null;
  }

  public String getResultVariableName()
  {
    return V_EMAIL_ROUNDTRIP;
  }
}
