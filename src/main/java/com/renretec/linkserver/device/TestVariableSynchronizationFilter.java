/*
 * Checks that a synchronization filter expression on a device variable decides whether writes to
 * that variable are accepted. setUp starts a full server and creates a virtual device under the
 * admin user; tearDown deletes that device before the base teardown runs. Each test first requests
 * a synchronization and waits for it to finish. It then sets the filter field of the 'int' row in
 * the settingSyncOptions table, writes the table back, and tries to change the 'int' variable.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public class TestVariableSynchronizationFilter extends ServerTestCase
{
	private static final String DEVICE_NAME = "testDevice777";
	
	private DefaultDeviceContext deviceContext;
	
	public TestVariableSynchronizationFilter() throws Exception
	{
		super(SetupType.FULL);
	}
	
	@Override
	@Before
	public void setUp() throws Exception
	{
		super.setUp();
		
		getServer();
		deviceContext = Server.getDeviceManager().create("admin", DEVICE_NAME, DEVICE_NAME, "com.renretec.linkserver.plugin.device.virtual");
	}
	
	public void testFilter() throws ContextException, InterruptedException
	{
		deviceContext.getSynchronizationManager().requestSynchronization(new SynchronizationParameters());
		ServerTestCase.waitForSync(deviceContext, 2000);
		
		DataTable syncs = deviceContext.getVariable("settingSyncOptions", getCallerController());
		// Index 6 is tried first; if that record is not named 'int', the loop scans all records,
		// and the test fails if none matches.
		DataRecord rec = syncs.getRecord(6); // integer variable options
		
		if (!"int".equals(rec.getString("name")))
		{
			rec = null;
			for (int i = 0; i < syncs.getRecordCount(); i++)
			{
				if ("int".equals(syncs.getRecord(i).getString("name")))
				{
					rec = syncs.getRecord(i);
					break;
				}
			}
			if (rec == null)
			{
				fail("Failed to find synchronization options for 'int' variable");
			}
		}
		
		String expression = "false";
		// With a filter of "false", the next write of 'int' is expected to fail with a message
		// containing the devErrEvaluatingFilterExpr text.
		rec.setValue("filter", expression);
		deviceContext.setVariable("settingSyncOptions", getCallerController(), syncs);
		
		DataTable var = deviceContext.getVariableClone("int", getCallerController());
		// A clone is edited so the change stays local until setVariable; the first field of the
		// first record is incremented so the write is a real change.
		var.rec().setValue(0, var.rec().getInt(0) + 1);
		
		boolean gotException = false;
		
		try
		{
			deviceContext.setVariable("int", getCallerController(), var);
		}
		catch (ContextException e)
		{
			// A ContextException with any other message leaves gotException false and fails the
			// test.
			gotException = e.getMessage().contains(Lsres.get().getString("devErrEvaluatingFilterExpr"));
		}
		
		if (!gotException)
		{
			fail("Filter should contradict setting 'int' variable");
		}
		
		// With the filter set to "true", writing a clone of the same incremented table must
		// succeed without throwing.
		expression = "true";
		rec.setValue("filter", expression);
		deviceContext.setVariable("settingSyncOptions", getCallerController(), syncs);
		
		var = var.clone();
		deviceContext.setVariable("int", getCallerController(), var);
	}
	
	/**
	 * A value that the filter rejects is not stored: the variable keeps its old value.
	 */
	public void testRejectedValueIsNotStored() throws ContextException, InterruptedException
	{
		deviceContext.getSynchronizationManager().requestSynchronization(new SynchronizationParameters());
		ServerTestCase.waitForSync(deviceContext, 2000);
		
		DataTable syncs = deviceContext.getVariable("settingSyncOptions", getCallerController());
		// select locates the record named 'int' directly, instead of the index lookup used in
		// testFilter.
		syncs.select("name", "int").setValue("filter", "false");
		deviceContext.setVariable("settingSyncOptions", getCallerController(), syncs);
		
		DataTable var = deviceContext.getVariableClone("int", getCallerController());
		int oldValue = var.rec().getInt(0);
		var.rec().setValue(0, oldValue + 1);
		
		try
		{
			deviceContext.setVariable("int", getCallerController(), var);
			// Reached only if the write was accepted; a thrown ContextException is the expected
			// path and is swallowed.
			fail("Filter should contradict setting 'int' variable");
		}
		catch (ContextException e)
		{
		}
		
		// Rereads the live value to confirm that the rejected write left it unchanged.
		assertEquals(oldValue, (int) deviceContext.getVariable("int", getCallerController()).rec().getInt(0));
	}
	
	@Override
	protected void tearDown() throws Exception
	{
		// getServer() is called before the static device manager is used, as in setUp.
		getServer();
		Server.getDeviceManager().delete("admin", DEVICE_NAME);
		
		super.tearDown();
	}
}
