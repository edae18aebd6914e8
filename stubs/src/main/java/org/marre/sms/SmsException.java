// Stand-in for the SmsException of the SMSJ library (org.marre, an SMS gateway client not served here):
// the error of a message that could not be sent.
package org.marre.sms;

public class SmsException extends Exception
{
  public SmsException(String message)
  {
    super(message);
  }
}
