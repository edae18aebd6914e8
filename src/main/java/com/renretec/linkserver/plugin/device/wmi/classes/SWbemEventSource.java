package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import org.jinterop.dcom.impls.automation.JIAutomationException;

public class SWbemEventSource extends SWbemObject
{
  public SWbemEventSource(WmiVariant value)
  {
    super(value);
  }

  /**
   * Fetches the next object from the event sequence retrieved by SWbemServices#ExecNotificationQuery, waiting for it with a short timeout.
   *
   * @return the next event, or null if none is available within the timeout
   * @throws WmiException
   */
  public SWbemObject getNextEvent() throws WmiException
  {
    try
    {
      // Passes a single argument of 1 to NextEvent so the wait is short and the polling thread is
      // not blocked for long.
      WmiVariant[] result = callMethodA("NextEvent", new Object[]{1});

      // A null result from the call is read as no event being available, the same outcome as a
      // timeout.
      if (result == null)
        return null;

      return new SWbemObject(result[0]);
    }
    catch (WmiException e)
    {
      WmiException wmiException = new WmiException("Exception while fecthing next event: " + e.getMessage(), e);
      // Anything that is not an automation error is thrown right away as the wrapped exception
      // built on the line above.
      JIAutomationException ex = e.asJIAutomationExceptionOrThrow(wmiException);

      // Timeout: no event arrived
      if (ex.getExcepInfo().getErrorCode() == -2147209215) {
        return null;
      }
      throw wmiException;
    }
  }
}
