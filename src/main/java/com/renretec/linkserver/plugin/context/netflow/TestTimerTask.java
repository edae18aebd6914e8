/*
 * Checks that a java.util.Timer fires repeatedly. The task first runs after 501 ms and then every
 * 1000 ms, each run decrementing the volatile t, and the test thread polls every 500 ms until
 * three runs bring t to zero.
 */
package com.renretec.linkserver.plugin.context.netflow;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;

public class TestTimerTask
{
  private volatile int t = 3;
  Timer timer = new Timer();
  final TimerTask timerTask = new TimerTask()
  {
    @Override
    public void run()
    {
      logTimer();
    }
  };

  private void logTimer()
  {
    System.out.println("timerTask interrupt");
    t--;
  }

  @Test
  public void testTimers()
  {
    timer.schedule(timerTask, 501, 1000);
    while (t > 0)
    {
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }
}
