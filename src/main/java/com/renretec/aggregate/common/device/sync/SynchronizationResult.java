/*
 * Carries the outcome code and optional message of one device synchronization, and turns them into
 * text for display. toString prefers the given message. Otherwise it looks up a localized string
 * for the code through Cres, and codes not among the constants fall to the generic error text with
 * the number appended.
 */
package com.renretec.aggregate.common.device.sync;

import com.renretec.aggregate.common.Cres;

/**
 * Outcome of one device synchronization: 0 success, 10 suspended, 20 dependency failed, 30 skipped
 * by the driver, 40 connection failed, 50 interrupted, 60 disconnected, 70 error.
 */
public class SynchronizationResult
{
  public static final int SUCCESSFUL = 0;
  public static final int SUSPENDED = 10;
  public static final int DEPENDENCY_FAILED = 20;
  public static final int SKIPPED = 30;
  public static final int CONNECTION_FAILED = 40;
  public static final int INTERRUPTED = 50;
  public static final int DISCONNECTED = 60;
  public static final int ERROR = 70;
  
  /**
   * Not checked against the constants. Any int is accepted and is shown through the default branch
   * of toString.
   */
  private final int code;
  private final String message;
  
  public SynchronizationResult(int code)
  {
    // No message is given, so toString falls back to the localized text of the code.
    this(code, null);
  }
  
  public SynchronizationResult(int code, String message)
  {
    this.code = code;
    this.message = message;
  }
  
  public int getCode()
  {
    return code;
  }
  
  public String getMessage()
  {
    return message;
  }
  
  public boolean isSuccessful()
  {
    return code == SUCCESSFUL;
  }
  
  public boolean isSuspended()
  {
    return code == SUSPENDED;
  }
  
  /**
   * The message when one was given, else the text of the code.
   */
  @Override
  public String toString()
  {
    if (message != null)
    {
      return message;
    }
    switch (code)
    {
      case SUCCESSFUL:
        return Cres.get().getString("devSyncSuccessful");
      case SUSPENDED:
        return Cres.get().getString("devSyncSuspended");
      case DEPENDENCY_FAILED:
        return Cres.get().getString("devSyncDependencyFailed");
      case SKIPPED:
        return Cres.get().getString("devSyncSkipped");
      case CONNECTION_FAILED:
        return Cres.get().getString("devSyncConnectionFailed");
      case INTERRUPTED:
        return Cres.get().getString("devSyncInterrupted");
      case DISCONNECTED:
        return Cres.get().getString("devSyncDisconnected");
      default:
        // Covers ERROR and any unknown code. For example, 70 becomes the error text followed by "
        // (70)", and 99 becomes the same text followed by " (99)".
        return Cres.get().getString("devSyncError") + " (" + code + ")";
    }
  }
}
