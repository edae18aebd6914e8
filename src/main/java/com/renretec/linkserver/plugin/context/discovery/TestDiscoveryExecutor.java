/*
 * Tests that DiscoveryTaskExecutor bounds both its overall wait and each task's run time. The
 * helper task sleeps ten times the limit it is given, so it outlives the limit under test.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestDiscoveryExecutor extends ServerTestCase
{
  private final class LongTask implements Callable<String>
  {
    public LongTask(long overallLimitLong)
    {
      super();
      overallLimit = overallLimitLong;
    }

    @Override
    public String call() throws Exception
    {
      // With a limit of 150 this sleeps 1500 ms.
      Thread.sleep(overallLimit * 10);
      return "done";
    }

    private final long overallLimit;
  }

  public TestDiscoveryExecutor() throws Exception
  {
    super(SetupType.LOGGING);
  }

  @Override
  @Before
  public void setUp() throws Exception
  {
    super.setUp();
  }

  @Test
  public void testLimitsOverallExecution()
  {
    final long overallLimit = 150;
    // A per-task limit of 150000 is far above the task's sleep, so only the overall 150 ms wait
    // can end the measured call.
    final long taskLimit = overallLimit * 1000;
    final DiscoveryTaskExecutor executor = new DiscoveryTaskExecutor(5, taskLimit);

    executor.submit(new LongTask(overallLimit));
    long actualMillisconds = MillisecondsToRun.measure(new Runnable()
    {
      @Override
      public void run()
      {
        executor.waitFinishing(overallLimit, TimeUnit.MILLISECONDS);        
      }      
    });

    // Expects the wait to return near 150 ms, with 100 passed as the second argument to
    // Around.around.
    MatcherAssert.assertThat(actualMillisconds, Matchers.is(Around.around(overallLimit, overallLimit - 50)));
  }

  @Test
  public void testLimitsTask()
  {
    int taskLimit = 100;
    DiscoveryTaskExecutor executor = new DiscoveryTaskExecutor(5, taskLimit);

    Future<String> future = executor.submit(new LongTask(taskLimit));
    // The task sleeps 1000 ms, so within this 200 ms wait only the executor's limit of 100 can
    // have cancelled it.
    executor.waitFinishing(taskLimit * 2, TimeUnit.MILLISECONDS);    
    MatcherAssert.assertThat("The task must be canceled", future.isCancelled(), Matchers.is(true));
  } 
}
