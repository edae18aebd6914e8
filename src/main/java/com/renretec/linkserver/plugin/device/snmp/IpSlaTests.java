/*
 * Ignored integration tests that walk and write the IP SLA round-trip monitor tables of an SNMP
 * device at a fixed address. A read proxy walks tables into SnmpData, and a write proxy sends set
 * requests. Creation sends the row's columns together with a createAndGo status in one request,
 * and removal sets the status to destroy. The combined test runs creation first because removal
 * checks the row that creation just made.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

@RunWith(BlockJUnit4ClassRunner.class)
public class IpSlaTests extends SnmpTestCase {

	private static final String OWNER = "testowner";
	/**
	 * Table OIDs for the control, echo and schedule admin tables; columns are addressed as table +
	 * .1.column + .index.
	 */
	private static final String RTT_MON_CTRL_ADMIN_TABLE = "1.3.6.1.4.1.9.9.42.1.2.1";
	private static final String RTT_MON_ECHO_ADMIN_TABLE = "1.3.6.1.4.1.9.9.42.1.2.2";
	private static final String RTT_MON_SCHEDULE_ADMIN_TABLE = "1.3.6.1.4.1.9.9.42.1.2.5";
	private static final String RTT_MON_CTRL_ADMIN_OWNER = "1.3.6.1.4.1.9.9.42.1.2.1.1.2";
	private static final String RTT_MON_CTRL_ADMIN_TAG = "1.3.6.1.4.1.9.9.42.1.2.1.1.3";
	private static final String RTT_MON_CTRL_ADMIN_STATUS = "1.3.6.1.4.1.9.9.42.1.2.1.1.9";
	/**
	 * Row index for the monitor the tests create and destroy; the read test expects it to be
	 * absent beforehand.
	 */
	static final Integer NEW_INDEX = 101;

	private SnmpDeviceProxy readProxy;
	private SnmpDeviceProxy writeProxy;

	@Override
	@Before
	public void setUp() throws ContextException, IOException {
		super.setUp();
		// The two proxies share the host and the connection properties from SnmpTestCase and
		// differ only in the boolean flag; the second one is used for set requests.
		readProxy = new SnmpDeviceProxy("10.0.0.1", connectionProperties, false);
		writeProxy = new SnmpDeviceProxy("10.0.0.1", connectionProperties, true);
	}

	@Ignore
	@Test
	public void testGetIpSlaMonitors() throws DisconnectionException {
		String oid = RTT_MON_CTRL_ADMIN_TABLE;

		SnmpData data = walkWith(oid, readProxy);

		assertTrue(data.getEntities().size() > 1);
		assertNotNull(data.atOid(RTT_MON_CTRL_ADMIN_TAG + ".1"));
		assertNotNull(data.atOid(RTT_MON_CTRL_ADMIN_TAG + ".2"));

		// The new index must not exist yet, or the create test could pass on a leftover row.
		assertNull(data.atOid(RTT_MON_CTRL_ADMIN_TAG + "." + NEW_INDEX));

		// These assertions assume a device on which row 1 has an empty owner and row 2 has the
		// test owner.
		assertEquals("", data.atOid(RTT_MON_CTRL_ADMIN_OWNER + ".1").getVariable().toString());
		assertEquals("testowner", data.atOid(RTT_MON_CTRL_ADMIN_OWNER + ".2").getVariable().toString());
	}

	/**
	 * Passes the OID as both arguments of walk and collects the results into a fresh SnmpData,
	 * which it returns.
	 */
	public SnmpData walkWith(String oid, SnmpDeviceProxy proxy) throws DisconnectionException {
		SnmpData data = new SnmpData();
		proxy.walk(oid, oid, data);
		return data;
	}

	@Ignore
	@Test
	public void testCreateAndRemoveIpSlaMonitor() throws IOException, DisconnectionException, IncorrectResponseException {
		createMonitorAndCheck();
		removeMonitorAndCheck();
	}

	/**
	 * Destroys the row by setting its status column to 6, then walks the control table again and
	 * checks that the tag column for the index is gone.
	 */
	public void removeMonitorAndCheck() throws IOException, IncorrectResponseException, DisconnectionException {
		// 6 = destroy
		writeProxy.setVariable(RTT_MON_CTRL_ADMIN_STATUS + "." + NEW_INDEX, new Integer32(6), new SnmpData());


		SnmpData data = walkWith(RTT_MON_CTRL_ADMIN_TABLE, readProxy);

		assertNull("New monitor should be removed", data.atOid(RTT_MON_CTRL_ADMIN_TAG + "." + NEW_INDEX));
	}

	public void createMonitorAndCheck() throws IOException, IncorrectResponseException, DisconnectionException {

		// A LinkedHashMap keeps insertion order, so the entries reach setVariables with the status
		// entry last.
		final Map<String, Variable> variablesByNameMap = new LinkedHashMap() {

			{
				// Each key is a column OID followed by the row index 101.
				put(RTT_MON_CTRL_ADMIN_TABLE + ".1.4" + "." +
					NEW_INDEX, new Integer32(1));
				put(RTT_MON_ECHO_ADMIN_TABLE + ".1.1" + "." + NEW_INDEX, new Integer32(2));
				put(RTT_MON_ECHO_ADMIN_TABLE + ".1.2" + "." + NEW_INDEX, new OctetString(new byte[] { 1, 1, 1, 1 }));
				put(RTT_MON_ECHO_ADMIN_TABLE + ".1.6" + "." + NEW_INDEX, new OctetString("abcd"));
				put(RTT_MON_SCHEDULE_ADMIN_TABLE + ".1.2" + "." +
					NEW_INDEX, new TimeTicks(1));
				// Integer.MAX_VALUE is the largest value an Integer32 holds.
				put(RTT_MON_SCHEDULE_ADMIN_TABLE + ".1.1" + "." + NEW_INDEX, new Integer32(Integer.MAX_VALUE));
				put(RTT_MON_CTRL_ADMIN_OWNER + "." + NEW_INDEX, new OctetString(OWNER));
				// 4 = createAndGo
				put(RTT_MON_CTRL_ADMIN_STATUS + "." + NEW_INDEX, new Integer32(4));
			}
		};
		SnmpData responseData = new SnmpData();
		// All the entries go to the write proxy in one call; the response data is not checked.
		writeProxy.setVariables(variablesByNameMap, responseData);

		SnmpData data = walkWith(RTT_MON_CTRL_ADMIN_TABLE, readProxy);
		// Success is judged by reading back the tag and owner columns of the new row.
		assertNotNull("Monitor " + NEW_INDEX + " was not created", data.atOid(RTT_MON_CTRL_ADMIN_TAG + "." + NEW_INDEX));
		assertEquals("Created monitor has incorrect owner", OWNER, data.atOid(RTT_MON_CTRL_ADMIN_OWNER + "." + NEW_INDEX).getVariable().toString());
	}

}
