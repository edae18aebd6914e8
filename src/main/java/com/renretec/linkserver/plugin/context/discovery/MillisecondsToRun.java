/*
 * Runs a task on the calling thread and returns the elapsed wall-clock milliseconds; if the task
 * throws, the exception propagates.
 */
package com.renretec.linkserver.plugin.context.discovery;

public class MillisecondsToRun {
  
  public static long measure(Runnable aRunnable) {
    long start = System.currentTimeMillis();
    aRunnable.run();
    long end = System.currentTimeMillis();
    long milliseconds = end - start;
    return milliseconds;
  }
  
}
