/*
 * Combines the SMTP connection parameters, which the EmailParameters base reads from the
 * smtpSettings record, with the sender and recipient taken from the round-trip settings record.
 */
package com.renretec.linkserver.plugin.device.ip.email.roundtrip;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.device.ip.email.EmailParameters;

public class SendingEmailParameters extends EmailParameters
{
  private String sender;
  private String recipient;
  
  public SendingEmailParameters(DataRecord roundTripParametersDataRecord, DataRecord smtpParametersDataRecord)
  {
    // The base class gets only the SMTP record; the round-trip record supplies nothing but the two
    // addresses.
    super(smtpParametersDataRecord);
    sender = roundTripParametersDataRecord.getString(EmailRoundtripServiceDefinition.VF_SETTINGS_SENDER);
    recipient = roundTripParametersDataRecord.getString(EmailRoundtripServiceDefinition.VF_SETTINGS_RECIPIENT);
  }
  
  public String getSender()
  {
    return sender;
  }

  public String getRecipient()
  {
    return recipient;
  }
}
