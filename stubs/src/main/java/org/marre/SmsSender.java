// Stand-in for the SmsSender of the SMSJ library (org.marre), a client of the Clickatell SMS gateway, an
// outside service that cannot be reached here. It keeps the account it was made for and refuses to send:
// sendUnicodeTextSms throws an SmsException saying no gateway is reachable, so callers take their error path.
package org.marre;

import java.io.IOException;

import org.marre.sms.SmsException;

public class SmsSender
{
  private final String gateway;
  private final String username;
  private final String apiId;
  private boolean connected;
  
  private SmsSender(String gateway, String username, String apiId)
  {
    this.gateway = gateway;
    this.username = username;
    this.apiId = apiId;
  }
  
  /**
   * A sender through the Clickatell gateway for the account of the username, password and API id.
   */
  public static SmsSender getClickatellSender(String username, String password, String apiId)
  {
    // The password is dropped, while SMSJ hands it to the gateway to log in.
    return new SmsSender("Clickatell", username, apiId);
  }
  
  public void connect() throws SmsException, IOException
  {
    connected = true;
  }
  
  public void sendUnicodeTextSms(String message, String recipient, String sender) throws SmsException, IOException
  {
    if (!connected)
    {
      throw new SmsException("SMS sender is not connected");
    }
    throw new SmsException("No " + gateway + " SMS gateway is reachable (account " + username + ", API id " + apiId + "): message to " + recipient + " not sent");
  }
  
  public void disconnect() throws SmsException, IOException
  {
    connected = false;
  }
}
