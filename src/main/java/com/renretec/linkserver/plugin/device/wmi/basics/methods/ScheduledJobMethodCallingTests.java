/*
 * Calls the Create method of Win32_ScheduledJob on the class object rather than on an instance,
 * because obtainReceiver loads the class definition. The test first requires that no scheduled
 * jobs exist. It then sets the Command in-parameter and executes the method; the result is not
 * checked.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

import org.jinterop.dcom.common.JIException;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class ScheduledJobMethodCallingTests extends SWbemMethodCallingTestCase {
	/**
	 * The class name is shared by obtainReceiver and the instance count, so both refer to the same
	 * WMI class.
	 */
	private static final String WIN32_SCHEDULED_JOB = "Win32_ScheduledJob";

	public ScheduledJobMethodCallingTests() throws Exception {
		super();
	}

	@Override
	protected void obtainReceiver() throws WmiException, JIException {
		this.receiver = getProxy().requestClass(WIN32_SCHEDULED_JOB);
	}

	@Ignore
	@Test
	public void testCreation() throws Exception {
		// Precondition: the target machine must have zero scheduled jobs before Create runs.
		Assert.assertEquals(0l, getProxy().requestAllInstancesOf(WIN32_SCHEDULED_JOB).size());
		
		SWbemMethod method = this.receiver.getMethod("Create");
		WmiObject inParameters = method.getInParameters();
		WmiObject outParameters = method.getOutParameters();
		
		inParameters.createStringProperty("Command").set("cmd");
		
		getProxy().executeMethod(this.receiver.getPath(), "Create", inParameters, outParameters);
	}
}
