/*
 * Field and event names used by the SNMP plugin: the fields of an outage record, the trap event
 * name, and the fields of a trap event record.
 */
package com.renretec.linkserver.plugin.device.snmp;

public class NetworkManagementConstantsForSnmp {

	/**
	 * Fields of an outage record: the affected service, its start, duration and reason.
	 */
	public static final String EF_OUTAGE_SERVICE = "service";
	public static final String EF_OUTAGE_START = "start";
	public static final String EF_OUTAGE_DURATION = "duration";
	public static final String EF_OUTAGE_REASON = "reason";

	public static final String E_SNMP_TRAP = "trap";

	/**
	 * Fields filled for each trap; these strings are the keys under which the values are stored,
	 * so changing any of them changes the record format.
	 */
	public static final String EF_TRAP_AGENT_ADDRESS = "agentAddress";
	public static final String EF_TRAP_VERSION = "version";
	public static final String EF_TRAP_TYPE = "type";
	public static final String EF_TRAP_ENTERPRISE = "enterprise";
	public static final String EF_TRAP_GENERIC_TRAP = "genericTrap";
	public static final String EF_TRAP_SPECIFIC_TRAP = "specificTrap";
	public static final String EF_TRAP_TIMESTAMP = "timestamp";
	public static final String EF_TRAP_VARIABLE_BINDINGS = "variableBindings";
	public static final String EF_TRAP_OID = "oid";
	public static final String EF_TRAP_ENGINE_ID = "engineID";
}
