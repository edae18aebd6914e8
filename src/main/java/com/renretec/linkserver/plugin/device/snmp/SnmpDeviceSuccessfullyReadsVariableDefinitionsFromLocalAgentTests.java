/*
 * Checks, against the local SNMP agent that SnmpDeviceForLocalAgentTestCase provides, which
 * variable definitions the driver reads. With default settings the names must match the standard
 * list held here. The method that reads after beBraker compares them with that list in exact
 * order. After connectionProperties is switched to ALL_FOUND and the driver connects and syncs,
 * more definitions must appear, among them one named for the unrecognised OID 1.3.6.555.3.3.3.0.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.Test;
import org.snmp4j.smi.OctetString;

public class SnmpDeviceSuccessfullyReadsVariableDefinitionsFromLocalAgentTests extends SnmpDeviceForLocalAgentTestCase {
	/**
	 * Expected definition names in the order the driver reports them; the list assertEquals below
	 * needs equal length and order, so an added or moved agent object changes this list.
	 */
	private static final List<String> MIB_VARIABLE_NAMES = Arrays.asList("sysDescr",
			"sysObjectID",
			"sysUpTime",
			"sysContact",
			"sysName",
			"sysLocation",
			"sysServices",
			"snmpInPkts",
			"snmpInBadVersions",
			"snmpInBadCommunityNames",
			"snmpInBadCommunityUses",
			"snmpInASNParseErrs",
			"snmpEnableAuthenTraps",
			"sysORLastChange",
			"sysORTable",
			"snmpSilentDrops",
			"snmpProxyDrops",
			"snmpSetSerialNo",
			"nlmConfigGlobalEntryLimit",
			"nlmConfigGlobalAgeOut",
			"nlmConfigLogTable",
			"nlmStatsGlobalNotificationsLogged",
			"nlmStatsGlobalNotificationsBumped",
			"nlmStatsLogTable",
			"nlmLogTable",
			"snmpEngineID",
			"snmpEngineBoots",
			"snmpEngineTime",
			"snmpEngineMaxMessageSize",
			"snmpTargetSpinLock",
			"snmpTargetAddrTable",
			"snmpTargetParamsTable",
			"snmpUnavailableContexts",
			"snmpUnknownContexts",
			"snmpNotifyTable",
			"snmpNotifyFilterProfileTable",
			"snmpNotifyFilterTable",
			"usmStatsUnsupportedSecLevels",
			"usmStatsNotInTimeWindows",
			"usmStatsUnknownUserNames",
			"usmStatsUnknownEngineIDs",
			"usmStatsWrongDigests",
			"usmStatsDecryptionErrors",
			"usmUserSpinLock",
			"usmUserTable",
			"vacmSecurityToGroupTable",
			"vacmAccessTable",
			"vacmViewSpinLock",
			"vacmViewTreeFamilyTable",
			"snmpCommunityTable",
			"snmpTargetAddrExtTable");

	public SnmpDeviceSuccessfullyReadsVariableDefinitionsFromLocalAgentTests() {
		// Turns on DEBUG for "ag.device.snmp", the logger SnmpEntity and the type-detection code
		// write to, so entity creation and detection failures show in the test log.
		LogManager.getLogger("ag.device.snmp").setLevel(Level.DEBUG);
	}

	@Test
	public void testsNothingInteresting() throws Exception {
		List<VariableDefinition> defs = getDriver().readVariableDefinitions();
		assertFalse("No definitions", defs.isEmpty());
	}

	public void testsWithTimeoutAsTheEnd() throws Exception {
		// The agent is put into beBraker mode with 900 and an unexpected octet string first; the
		// read must still return exactly the listed names.
		snmpAgent.beBraker(900L, new OctetString("unexpected value"));
		List<VariableDefinition> defs = getDriver().readVariableDefinitions();
		assertFalse("No definitions", defs.isEmpty());

		List<String> actualNames = new LinkedList<>();
		for(VariableDefinition each : defs) {
			actualNames.add(each.getName());
		}
		List<String> expectedNames = MIB_VARIABLE_NAMES;
		assertEquals("Incorrect definitions", expectedNames, actualNames);
	}

	@Test
	public void testsIgnoresCustomValueByDefault() throws Exception {
		List<VariableDefinition> defs = getDriver().readVariableDefinitions();
		assertFalse("No definitions", defs.isEmpty());

		List<String> actualNames = new LinkedList<>();
		for(VariableDefinition each : defs) {
			actualNames.add(each.getName());
		}
		// In the default mode the names must equal the standard list, so the agent's custom OID
		// must not turn into a definition here.
		new CollectionComparator(MIB_VARIABLE_NAMES, actualNames).checkAreEqual();
	}

	@Test
	public void testsSeesCustomValueInAllFoundValuesMode() throws Exception {
		// The setting is written into the record and the table is stored back through setVariable
		// before connect, so connecting and syncing run with ALL_FOUND.
		DataTable connProps = getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController());
		connProps.rec().setValue(SnmpServiceDefinition.FF_SNMP_SETTINGS_DATA_TO_PROCESS.getName(), SnmpDataToProcess.ALL_FOUND);
		getContext().setVariable("connectionProperties", getContext().getContextManager().getCallerController(), connProps);

		getDriver().connect();
		startSync(true);

		List<VariableDefinition> defs = getDriver().readVariableDefinitions();
		assertFalse("No definitions", defs.isEmpty());
		assertTrue("Too few definitions", defs.size() > MIB_VARIABLE_NAMES.size());

		// Name the service gives an OID with no MIB symbol; the loop looks for a definition with
		// exactly that name.
		String expectedName = SnmpService.getNameForUnrecognizedOid("1.3.6.555.3.3.3.0");

		VariableDefinition customVariableDefinition = null;
		for(VariableDefinition each : defs) {
			if (each.getName().equals(expectedName)) {
				customVariableDefinition = each;
				break;
			}
		}

		assertNotNull("Custom definition is absent", customVariableDefinition);
	}
}
