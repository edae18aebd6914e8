/*
 * Signals a format letter with no decoder; the letter goes to the base exception, and
 * getDisplayHint reads it back through getDetails.
 */
package com.renretec.linkserver.plugin.device.snmp.displayhint;

import com.renretec.aggregate.common.AggreGateException;

public class UnsupportedDisplayHintFormat extends AggreGateException
{
  public UnsupportedDisplayHintFormat(String aString)
  {
    super(aString);
  }

  public String getDisplayHint()
  {
    return getDetails();
  }
}
