/*
 * A checked exception, thrown for instance by Flow's byte-array constructor when the offset is out
 * of range.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

/**
 * A flow record that cannot be read from the packet data.
 */
public class NetFlowException extends Exception
{
  public NetFlowException(String message)
  {
    super(message);
  }
  
  public NetFlowException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
