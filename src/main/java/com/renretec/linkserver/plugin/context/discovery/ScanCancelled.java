/*
 * Thrown when a scan's future is found cancelled; it carries the localized scanTimedOut message.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.AggreGateException;

public class ScanCancelled extends AggreGateException {
  
  private static final long serialVersionUID = -2044856154031141704L;
  
  public ScanCancelled() {
    super(Lres.get().getString("scanTimedOut"));
  }
}
