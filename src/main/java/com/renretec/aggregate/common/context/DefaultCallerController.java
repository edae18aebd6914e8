/*
 * Adds nothing to CheckedCallerController; it only hands the caller data to its constructor.
 */
package com.renretec.aggregate.common.context;

/**
 * The usual caller: not logged in (and so allowed nothing) until login supplies a user and
 * permissions.
 */
public class DefaultCallerController<T extends CallerData> extends CheckedCallerController<T>
{
  public DefaultCallerController(T callerData)
  {
    super(callerData);
  }
}
