/*
 * Steps SyncStatusProcessor through a fixed sequence of found, ok, waiting and error calls for
 * several variable names, checking the aggregate status after each call.
 */
package com.renretec.linkserver.device;

import org.junit.Assert;
import org.junit.Test;

public class TestSyncStatusProcessor
{
	@Test
	public void test1()
	{
		SyncStatusProcessor syncProcessor = new SyncStatusProcessor();
		
		// A new processor reports 50; after setFound it reports 20 while no variable is waiting or
		// in error.
		Assert.assertEquals(syncProcessor.getStatus(), 50L);
		
		syncProcessor.setFound();
		
		Assert.assertEquals(syncProcessor.getStatus(), 20L);
		
		syncProcessor.setOk("v1");
		syncProcessor.setOk("v2");
		syncProcessor.setOk("v3");
		
		Assert.assertEquals(syncProcessor.getStatus(), 20L);
		
		// One waiting variable raises the status to 30, and an error raises it to 40 even while
		// another variable is waiting; clearing v5 falls back to 30 and clearing v4 to 20.
		syncProcessor.setWaiting("v4");
		
		Assert.assertEquals(syncProcessor.getStatus(), 30L);
		
		syncProcessor.setError("v5");
		
		Assert.assertEquals(syncProcessor.getStatus(), 40L);

		syncProcessor.setOk("v5");

		Assert.assertEquals(syncProcessor.getStatus(), 30L);

		syncProcessor.setOk("v4");
		
		Assert.assertEquals(syncProcessor.getStatus(), 20L);

		// A variable that was ok can move to error or waiting, and each setter replaces that
		// variable's earlier state; the last cycle repeats waiting and then ok for v1 to show the
		// status returns to 20 each time.
		syncProcessor.setError("v1");
		
		Assert.assertEquals(syncProcessor.getStatus(), 40L);

		syncProcessor.setWaiting("v1");
		
		Assert.assertEquals(syncProcessor.getStatus(), 30L);

		syncProcessor.setOk("v1");
		
		Assert.assertEquals(syncProcessor.getStatus(), 20L);
		syncProcessor.setWaiting("v1");
		Assert.assertEquals(syncProcessor.getStatus(), 30L);
		syncProcessor.setOk("v1");
		Assert.assertEquals(syncProcessor.getStatus(), 20L);
	}
}
