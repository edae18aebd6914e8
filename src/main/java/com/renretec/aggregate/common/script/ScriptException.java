/*
 * An AggreGateException subtype built from a message, a cause, or both, each passed unchanged to
 * the parent constructor.
 */
package com.renretec.aggregate.common.script;

import com.renretec.aggregate.common.AggreGateException;

public class ScriptException extends AggreGateException
{
  public ScriptException(String message)
  {
    super(message);
  }

  public ScriptException(Throwable cause)
  {
    super(cause);
  }

  public ScriptException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
