package com.renretec.linkserver.device.sync;

import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

/**
 * A starting device schedules its first synchronization, then sets its period again as it reads its
 * generic properties (DefaultDeviceContext.start): the first synchronization keeps its time.
 */
public class TestSynchronizationManager
{
  @Test
  public void testSamePeriodKeepsFirstSynchronization() throws Exception
  {
    // Released by the first synchronization.
    final CountDownLatch synchronizations = new CountDownLatch(1);
    final ReentrantLock lock = new ReentrantLock();
    SynchronizationManager manager = new SynchronizationManager("device", new Synchronizable<SynchronizationParameters>()
    {
      @Override
      public ReentrantLock getSynchronizationLock()
      {
        return lock;
      }
      
      @Override
      public SynchronizationResult executeSynchronization(SynchronizationParameters parameters)
      {
        synchronizations.countDown();
        return new SynchronizationResult(0);
      }
    });
    // Setting the same 300000 ms (five-minute) period again must not push the first
    // synchronization past the 10-second wait.
    manager.start(300000, 500);
    manager.setMainSynchronizationPeriod(300000);
    try
    {
      assertTrue("No first synchronization", synchronizations.await(10, TimeUnit.SECONDS));
    }
    finally
    {
      // Stopped in finally so the manager does not outlive a failed test.
      manager.stop();
    }
  }
}
