/*
 * Holds a time limit in milliseconds given at construction.
 */
package com.renretec.linkserver.plugin.context.discovery;

public class TimeLimitedHostNameResolver
{
  public TimeLimitedHostNameResolver(long millisecondsLong)
  {
    super();
    limit = millisecondsLong;
  }
  
  long limit;
}
