/*
 * One exception type for failures to read topology, built from a message, a cause or both, and
 * passed straight to AggreGateException, so handlers of that base type also catch it.
 */
package com.renretec.linkserver.topology;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Failure of a topology provider to read the links or nodes of a network.
 */
public class TopologyException extends AggreGateException
{
  public TopologyException(String message)
  {
    super(message);
  }
  
  public TopologyException(Throwable cause)
  {
    super(cause);
  }
  
  public TopologyException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
