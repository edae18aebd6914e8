/*
 * Sends one Unicode text SMS through an SMS gateway sender whose credentials and sender number
 * come from the server configuration, and refuses with SmsException when sending is disabled. The
 * sender and recipient are passed through StringUtils.remoteNonDigits. An info event is fired in
 * the administration context once connected, then the message is sent and the connection closed.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.EventHelper;

import java.io.IOException;
import java.text.MessageFormat;

import org.marre.SmsSender;
import org.marre.sms.SmsException;

public class SmsHelper
{  
  public static void sendSms(String recipient, String message) throws SmsException, IOException
  {
    // This check runs before any sender is created or connected, so a disabled configuration never
    // reaches the gateway.
    if (! Server.getConfig().isSmsSendingEnabled()) {
      throw new SmsException(Lsres.get().getString("alSmsSendingDisabled"));
    }
   
    SmsSender smsSender = SmsSender.getClickatellSender(
        Server.getConfig().getSmsClickatellUsername(),
        Server.getConfig().getSmsClickatellPassword(),
        Server.getConfig().getSmsClickatellApiId());
    
    String sender = StringUtils.remoteNonDigits(Server.getConfig().getSmsSender());
    
    smsSender.connect();
    
    String logMsg = MessageFormat.format(Lsres.get().getString("alSendingSms"), message, recipient);
    EventHelper.fireInfoEvent("administration", EventLevel.INFO, logMsg);
    
    String cleanRecipient = StringUtils.remoteNonDigits(recipient);
    
    smsSender.sendUnicodeTextSms(message, cleanRecipient, sender);
    smsSender.disconnect();
  }
}
