/*
 * Collects the outcome of a single ping in a mutable bean filled through setters; toString renders
 * it on one line.
 */
package com.renretec.linkserver.util.ping;

import java.util.Date;

/**
 * The outcome of one ping request: the host pinged, whether a reply came, its round trip time in
 * milliseconds and time to live, when it was done and, for a failure, the exception if any.
 */
public class PingRequestResult
{
  private String host;
  private boolean success;
  private int time = -1;
  /**
   * ttl and bytesCount stay 0 until they are set.
   */
  private int ttl;
  private int bytesCount;
  private Date pingTime;
  private Exception exception;
  
  public String getHost()
  {
    return host;
  }
  
  public void setHost(String host)
  {
    this.host = host;
  }
  
  public boolean isSuccess()
  {
    return success;
  }
  
  public void setSuccess(boolean success)
  {
    this.success = success;
  }
  
  /**
   * The round trip time in milliseconds, -1 while no reply came.
   */
  public int getTime()
  {
    return time;
  }
  
  public void setTime(int time)
  {
    this.time = time;
  }
  
  public int getTtl()
  {
    return ttl;
  }
  
  public void setTtl(int ttl)
  {
    this.ttl = ttl;
  }
  
  public int getBytesCount()
  {
    return bytesCount;
  }
  
  public void setBytesCount(int bytesCount)
  {
    this.bytesCount = bytesCount;
  }
  
  public Date getPingTime()
  {
    return pingTime;
  }
  
  public void setPingTime(Date pingTime)
  {
    this.pingTime = pingTime;
  }
  
  public Exception getException()
  {
    return exception;
  }
  
  public void setException(Exception exception)
  {
    this.exception = exception;
  }
  
  @Override
  public String toString()
  {
    // A success prints the time and ttl, so time 12 with ttl 64 gives "<host>: 12 ms, ttl 64"; a
    // failure prints "failed", plus the exception message in parentheses when there is one.
    return host + ": " + (success ? time + " ms, ttl " + ttl : "failed" + (exception != null ? " (" + exception.getMessage() + ")" : ""));
  }
}
