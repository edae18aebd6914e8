/*
 * Signals a DISPLAY-HINT that fails the spec pattern, passing the rejected hint text to the base
 * exception.
 */
package com.renretec.linkserver.plugin.device.snmp.displayhint;

import com.renretec.aggregate.common.AggreGateException;

public class InvalidDisplayHint extends AggreGateException
{
  private static final long serialVersionUID = -4707566518160050137L;

  public InvalidDisplayHint(String hintString)
  {
    super(hintString);
  }
}
