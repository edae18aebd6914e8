/*
 * Lets the thread that sent a command block until another thread stores the matching reply through
 * setReply(). The reply is the only mutable state, and it is read and written under this object's
 * monitor. startTime is taken at construction, so callers can measure how long the reply took.
 */
package com.renretec.aggregate.common.communication;

/**
 * Pairs a sent command with its reply. Threads waiting in waitReply() are woken when the reply is
 * set.
 */
public class ReplyMonitor<C extends Command, R extends Command>
{
  private final C command;
  private final long startTime;
  private R reply;
  
  public ReplyMonitor(C command)
  {
    this.command = command;
    this.startTime = System.currentTimeMillis();
  }
  
  public C getCommand()
  {
    return command;
  }
  
  public synchronized R getReply()
  {
    return reply;
  }
  
  public synchronized void setReply(R reply)
  {
    this.reply = reply;
    notifyAll();
  }
  
  public long getStartTime()
  {
    return startTime;
  }
  
  /**
   * Waits until the reply is set or timeout ms have passed; a timeout of 0 or less waits forever.
   */
  public synchronized void waitReply(long timeout) throws InterruptedException
  {
    long deadline = System.currentTimeMillis() + timeout;
    
    // The loop guards against spurious wakeups, and the time left is recomputed on each pass, so
    // all the waits together stay within the timeout.
    while (reply == null)
    {
      if (timeout <= 0)
      {
        wait();
        continue;
      }
      
      long left = deadline - System.currentTimeMillis();
      
      if (left <= 0)
      {
        return;
      }
      
      wait(left);
    }
  }
  
  @Override
  public String toString()
  {
    return "ReplyMonitor [command: " + command + ", reply: " + reply + "]";
  }
}
