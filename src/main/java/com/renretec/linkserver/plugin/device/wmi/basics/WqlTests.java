/*
 * JUnit tests of WQL queries against the fixed host set up by WmiProxyToChaetalTestCase. JUnit
 * builds a new instance for each test method, so the constructor connects a fresh proxy before
 * every test, and a failed connect fails that test. The tests check the host name, the order and
 * count of classes from a meta_class query, and the abstract flag read from two class definitions.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class WqlTests extends WmiProxyToChaetalTestCase
{

	public WqlTests() throws Exception
	{
		getProxy().connect();
	}

	@Test
	public void testComputerName() throws WmiException
	{
		Assert.assertTrue("Locator must be connected", getProxy().isConnected());
		List<SWbemObject> results = getProxy().executeQuery("select Name from Win32_ComputerSystem");
		Assert.assertEquals("Incorrect number of results", 1, results.size());
		SWbemObject sWbemObject = results.get(0);
		Assert.assertEquals("Incorrect name", "workstation-b.example", sWbemObject.getName());
	}

	@Test
	public void testAllClasses() throws WmiException
	{
		List<SWbemObject> swbemObjects = getProxy().executeQuery("SELECT * FROM meta_class");
		List<String> classNames = new LinkedList<String>();
		for (WmiObject swbemObject : swbemObjects)
		{
			String className = swbemObject.getClassName();
			classNames.add(className);
		}
		// The first two names are checked by position, so this depends on the order in which the
		// server returns classes.
		Assert.assertEquals("__SystemClass", classNames.get(0));
		Assert.assertEquals("__thisNAMESPACE", classNames.get(1));
		Assert.assertTrue(classNames.contains("Win32_ComputerSystem"));
		// Either of the two counts is accepted.
		Assert.assertTrue("Classes count expected: 1031 or 1033, actually: " + swbemObjects.size(), swbemObjects.size() == 1031 || swbemObjects.size() == 1033);
	}

	@Test
	public void testAccessingAbstractQualifier() throws WmiException
	{
		// requestClass throws unless exactly one class matches, so a missing class fails the test
		// with WmiException rather than a failed assertion.
		Assert.assertTrue(getProxy().requestClass("__SystemClass").isAbstract());
		Assert.assertFalse(getProxy().requestClass("Win32_PrintJob").isAbstract());
	}

}
