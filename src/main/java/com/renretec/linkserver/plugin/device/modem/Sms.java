/*
 * An SMS notice read from the modem, kept as raw bytes and split at carriage returns. The first
 * line gives the sender between its first pair of double quotes, and the second gives the trimmed
 * message text. isAsync marks it as unsolicited.
 */
package com.renretec.linkserver.plugin.device.modem;

import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.List;

public class Sms extends ModemCommand
{
  private String message;
  private String sender;
  
  public Sms(byte[] data) throws SyntaxErrorException
  {
    super(data);
    
    parse(new String(data));
  }
  
  private void parse(String data) throws SyntaxErrorException
  {
    List<String> parts = StringUtils.split(data, '\r');
    
    message = parts.get(1).trim();
    
    // For a header such as +CMT: "abc",x the text between the first two quotes, abc, becomes the
    // sender.
    String parameters = parts.get(0).substring(4);
    int senderBegin = parameters.indexOf('\"');
    int senderEnd = parameters.indexOf('\"', senderBegin + 1);
    sender = parameters.substring(senderBegin + 1, senderEnd);
  }
  
  public boolean isAsync()
  {
    return true;
  }

  public String getMessage()
  {
    return message;
  }

  public String getSender()
  {
    return sender;
  }
  
  @Override
  public String toString()
  {
    return "SMS [Sender=" + sender + ", Message=" + message + "]";
  }
}
