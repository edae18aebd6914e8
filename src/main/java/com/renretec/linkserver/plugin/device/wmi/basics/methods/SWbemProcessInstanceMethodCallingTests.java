/*
 * Calls WMI methods on a running Win32_Process instance in two ways and checks their
 * out-parameters. The obtainReceiver override fills the inherited receiver field that every test
 * calls into. The callMethodA style passes one by-reference placeholder per out-parameter and gets
 * back a flat array. The executeMethod style passes parameter objects taken from the method
 * definition and gets back a WmiObject whose properties are read by name.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemProperty;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValue;

import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class SWbemProcessInstanceMethodCallingTests extends SWbemMethodCallingTestCase {

	public SWbemProcessInstanceMethodCallingTests() throws Exception {
		super();
	}

	@Override
	protected void obtainReceiver() throws WmiException, JIException {
		// Takes the first process matching the WQL condition, so every test here needs that
		// executable to be running on the target machine.
		this.receiver = getProxy().requestFirstInstanceOfWhere("Win32_Process", "Name = \"TOTALCMD.EXE\"");
	}

	@Test
	public void testOutParameter_ProcessOwnerSid() throws Exception {
		// One EMPTY_BYREF placeholder is passed per out-parameter; the returned array holds the
		// return value at index 0 and then the out-parameters in order, so one placeholder yields
		// a length of 2.
		WmiVariant[] output = this.receiver.callMethodA("GetOwnerSid", 
				new Object[] {JIVariant.EMPTY_BYREF()});
		Assert.assertEquals(0l, output[0].asInt()); // Out Parameter #01: return value = 0 (SUCCESS)
		Assert.assertEquals(2l, output.length); 
		Assert.assertEquals(
				"S-1-5-21-1000000001-1000000002-1000000003-1000",
				output[1].asVariant()
				.asString2()); // Out Parameter #02: Sid string
	}
	
	@Test
	public void testTwoOutParameters_ProcessOwner_OLD() throws Exception {
		// Two placeholders give three entries: return value, then Domain, then User, in the order
		// the method declares them.
		WmiVariant[] output = this.receiver.callMethodA("GetOwner", 
				new Object[] {JIVariant.EMPTY_BYREF(), JIVariant.EMPTY_BYREF()});
		Assert.assertEquals(3l, output.length); 
		Assert.assertEquals("Unsuccessful call", 0l, output[0].asInt()); // Out Parameter #01: return value = 0 (SUCCESS)
		Assert.assertEquals("test-pc01", output[1].asVariant()
				.asString2()); // Out Parameter #02: Domain
		Assert.assertEquals("testuser", output[2].asVariant()
				.asString2()); // Out Parameter #03: User
	}
	
	@Test
	public void testTwoOutParameters_ProcessOwner() throws Exception {
		// The method definition supplies the in- and out-parameter objects that executeMethod
		// needs next to the receiver's path.
		SWbemMethod method = this.receiver.getMethod("GetOwner");
		
		WmiObject output = 
				getProxy().
				executeMethod(
						receiver.getPath(), 
						"GetOwner",
						method.getInParameters(),
						method.getOutParameters());
		
		
		// Reading results by name means the assertions do not depend on property order; the three
		// entries are ReturnValue, User and Domain.
		Map<String, SWbemProperty> results = output.getProperties().asMapByName();
		Assert.assertEquals(3l, results.size());
		
		Assert.assertEquals("Unsuccessful call", 0l, 
				results.get("ReturnValue")
					.getValue().asInt()); // Out Parameter #01: return value = 0 (SUCCESS)
		Assert.assertEquals("testuser", 
				results.get("User")
					.getValue().asString2()); 
		Assert.assertEquals("test-pc01", 
				results.get("Domain")
					.getValue().asString2()); 
	}
	
	
	@Ignore
	@Test
	public void testChangingPriority() throws Exception {
		// The Priority property is read from the receiver before the call; it is expected to be 8
		// here and 4 afterwards.
		Assert.assertEquals(8l, 
				this.receiver.createIntegerProperty("Priority").get().intValue());
		
		SWbemMethod method = this.receiver.getMethod("SetPriority");
		WmiObject inParameters = method.getInParameters();
		// The new priority is written into the in-parameter object before executeMethod sends it.
		WmiValue<Integer> priority = inParameters.createIntegerProperty("Priority");
		priority.set(0x00000040);
		WmiObject output = getProxy().
						executeMethod(
							receiver.getPath(), 
							"SetPriority",
							method.getInParameters(),
							method.getOutParameters());
		
		Assert.assertEquals(0l, output.createIntegerProperty("ReturnValue").get().intValue());
		// Priority is read from the receiver again after the call to see the change take effect.
		Assert.assertEquals(4l, this.receiver.createIntegerProperty("Priority").get().intValue());
	}

}
