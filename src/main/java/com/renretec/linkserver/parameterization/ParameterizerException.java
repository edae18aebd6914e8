/*
 * Reports parameterization failures as an AggreGateException, passing the message and cause
 * straight to the parent constructors.
 */
package com.renretec.linkserver.parameterization;

import com.renretec.aggregate.common.AggreGateException;

public class ParameterizerException extends AggreGateException {

  public ParameterizerException(String message) {
    super(message);
  }

  public ParameterizerException(String message, Throwable cause) {
    super(message, cause);
  }

  public ParameterizerException(Throwable cause) {
    super(cause);
  }
}
