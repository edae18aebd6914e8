/*
 * Reports, by message only, that a UDP datagram could not be parsed.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.AggreGateException;

public class UdpParsingException extends AggreGateException
{
  public UdpParsingException(String message)
  {
    super(message);
  }
}
