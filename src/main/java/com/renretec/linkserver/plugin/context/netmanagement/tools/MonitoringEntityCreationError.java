/*
 * AggreGateException subclass whose only constructor passes a message and a cause to its parent.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.AggreGateException;

public class MonitoringEntityCreationError extends AggreGateException {
  public MonitoringEntityCreationError(String message, Exception ex) {
    super(message, ex);
  }
}
