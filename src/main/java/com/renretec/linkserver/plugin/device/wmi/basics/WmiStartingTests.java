/*
 * JUnit tests that query a live WMI host in two ways. testBasicAndLong drives j-Interop directly:
 * it opens a session, creates the locator COM object, calls ConnectServer and ExecQuery, walks the
 * result set through its _NewEnum enumerator and reads the Name property of the single row. The
 * other two tests run the same query through WmiProxy, where connect() and executeQuery() do those
 * steps. Each test expects exactly one Win32_ComputerSystem row with a fixed host name, so it
 * passes only against the matching machine.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;

import java.net.UnknownHostException;
import java.util.List;
import java.util.logging.Level;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith (BlockJUnit4ClassRunner.class)
public class WmiStartingTests
{

	private static final String ADDRESS = "192.168.1.124";

	@Before
	public void setUp() {
        // Lowers j-Interop's java.util.logging output to warnings and turns on its
        // auto-registration before each test.
        java.util.logging.Logger.getLogger("org.jinterop").setLevel(Level.WARNING);
        JISystem.setAutoRegisteration(true);
	}

	@Test
	public void testBasicAndLong() throws UnknownHostException, JIException
	{
		JISession session = JISession.createSession( "", "User", "PASSWORD" );		
		// Applies the same settings setUp already made.
		java.util.logging.Logger.getLogger("org.jinterop").setLevel(Level.WARNING);        
		JISystem.setAutoRegisteration(true);

        // create a server object
		JIComServer comServer = new JIComServer(JIClsid.valueOf("76A64158-CB41-11D1-8B02-00600806D9B6"), ADDRESS, session);
		// The locator instance is narrowed to a dispatch interface so its methods can be called by
		// name through callMethodA.
		IJIDispatch wbemLocator = (IJIDispatch)JIObjectFactory.narrowObject(comServer.createInstance().queryInterface("00020400-0000-0000-c000-000000000046"));
		
		Object[] params = new Object[] { new JIString (ADDRESS), new JIString("ROOT\\CIMV2"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), new Integer(0), JIVariant.OPTIONAL_PARAM() };
		// Same eight ConnectServer arguments as WmiProxy.connect(); the first returned variant
		// holds the services object.
		IJIDispatch wbemServices = (IJIDispatch)JIObjectFactory.narrowObject(wbemLocator.callMethodA("ConnectServer", params)[0].getObjectAsComObject());
		
		// Local copies of WmiProxy's flags; OR-ed together they give 0x30.
		int RETURN_IMMEDIATE = 0x10;
		int FORWARD_ONLY = 0x20;
		
		params = new Object[] { new JIString ("select Name from Win32_ComputerSystem"), JIVariant.OPTIONAL_PARAM(), new JIVariant(RETURN_IMMEDIATE | FORWARD_ONLY) } ;
        JIVariant[] servicesSet = wbemServices.callMethodA("ExecQuery", params);
        Assert.assertEquals("Incorrect number of services", 1, servicesSet.length);
        
        // The first variant of the ExecQuery result holds the result set, whose rows are
        // enumerated below.
        IJIDispatch wbemObjectSet = (IJIDispatch)JIObjectFactory.narrowObject(servicesSet[0].getObjectAsComObject());
		JIVariant newEnumvariant = wbemObjectSet.get("_NewEnum");
		IJIComObject enumComObject = newEnumvariant.getObjectAsComObject();

		// The enumerator from _NewEnum is queried for the enumeration interface by its ID and
		// narrowed so next() can be called.
		IJIEnumVariant enumVariant = (IJIEnumVariant)JIObjectFactory.narrowObject(enumComObject.queryInterface("00020404-0000-0000-C000-000000000046"));
		
		// next(1) asks for one element; the first entry of the result is a JIArray of the variants
		// actually fetched, so a length of 1 shows that a row came back.
		Object[] elements = enumVariant.next( 1);
		JIArray jiArray = (JIArray) elements[0];
        JIVariant[] array = (JIVariant[]) jiArray.getArrayInstance();
        Assert.assertEquals("Incorrect number of requested objects", 1, array.length);
        JIVariant variant = array[0];
        
        IJIDispatch wbemObjectDispatch = (IJIDispatch)JIObjectFactory.narrowObject(variant.getObjectAsComObject());
        
        // Name is read as a property with a single Integer 0 argument, giving one variant whose
        // string is compared.
        JIVariant[] names = wbemObjectDispatch.get("Name", new Object[] { new Integer(0) } );
        Assert.assertEquals("Incorrect number of object names", 1, names.length);
        Assert.assertEquals("Incorrect name", "workstation-a.example", names[0].getObjectAsString().getString());
	}

	@Test
	public void testShorter() throws Exception
	{
		// connect() performs the session, locator and ConnectServer steps, and isConnected() then
		// confirms the link with a live Get call.
		WmiProxy wmiProxy = new WmiProxy(ADDRESS, "domain-a.example", "User", "PASSWORD", "ROOT\\CIMV2", 500000);
		wmiProxy.connect();
		Assert.assertTrue("Locator must be connected", wmiProxy.isConnected());
		List<SWbemObject> results = wmiProxy.executeQuery("select Name from Win32_ComputerSystem");
		Assert.assertEquals("Incorrect number of results", 1, results.size());
		SWbemObject sWbemObject = results.get(0);
		Assert.assertEquals("Incorrect name", "workstation-a.example", sWbemObject.getName());
	}

	@Test
	public void testShorterAtChaetal() throws Exception
	{
		// Same flow against a second host with an empty domain and a different expected name.
		WmiProxy wmiProxy = new WmiProxy("192.168.1.122", "", "wmi-user", "PASSWORD", "ROOT\\CIMV2", 500000);
		wmiProxy.connect();
		Assert.assertTrue("Locator must be connected", wmiProxy.isConnected());
		List<SWbemObject> results = wmiProxy.executeQuery("select Name from Win32_ComputerSystem");
		Assert.assertEquals("Incorrect number of results", 1, results.size());
		SWbemObject sWbemObject = results.get(0);
		Assert.assertEquals("Incorrect name", "workstation-b.example", sWbemObject.getName());
	}

}
