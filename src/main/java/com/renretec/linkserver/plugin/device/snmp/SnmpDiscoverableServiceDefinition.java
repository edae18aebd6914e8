/*
 * Supplies SNMP discovery: it creates SnmpDiscoverableService instances over the connection
 * options, reports priority 101 and classifies a found address by probing it. deviceType tries the
 * router, switch and printer checks in that order and falls back to "server". Each check opens its
 * own proxy with a 5000 timeout and a single try, and turns any exception into false, so a host
 * that does not answer is classified as a server.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.plugin.device.snmp.discovery.SnmpDiscoverableService;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Holder of service specific discovery settings.
 */

public class SnmpDiscoverableServiceDefinition extends DiscoverableServiceDefinition {

	/**
	 * Used only by the type-detection proxies; the discovery timeout and retries given to the
	 * constructor do not apply to these probes.
	 */
	private static final long TYPE_DETECTION_TIMEOUT = 5000;
	private static final int TYPE_DETECTION_TRIES_COUNT = 1;

	public SnmpDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider, String name, String description, DataTable connectionOptionsDataTable, int defaultDiscoveryTimeout, int defaultDiscoveryRetries) {
		super(discoveryProvider, name, description, connectionOptionsDataTable, defaultDiscoveryTimeout, defaultDiscoveryRetries, true);
	}

	@Override
	public DiscoverableService createServiceInstance() {
		SnmpDiscoverableService snmpService = new SnmpDiscoverableService(getConnectionOptions());
		return snmpService;
	}

	@Override
	public Integer priority() {
		return 101;
	}

	@Override
	public String deviceType(String addressString) {
		if (isRouter(addressString)) {
			return "router";
		} else if (isSwitch(addressString)) {
			return "switch";
		} else if (isPrinter(addressString)) {
			return "printer";
		} else {
			return "server";
		}
	}

	public boolean isRouter(String addressString) {
		try {
			SnmpDeviceProxy proxy = createSnmpProxyForTypeDetection(addressString);

			try {
				DataTable dt = proxy.obtainTableVariable("1.3.6.1.2.1.2.2");
				// Fewer than two records, or any failure reading the table, ends the check with
				// false before the walk starts.
				if (dt.getRecordCount() < 2) {
					return false;
				}
			} catch (Exception ex) {
				return false;
			}

			SnmpData values = new SnmpData();
			proxy.walk("1.3.6.1.2.1.4.1", "1.3.6.1.2.1.4.1", values);
			// Only the integer 1 counts as a router; if the walk gives no variable at that OID,
			// the null dereference is caught below and yields false.
			int result = values.variableAtOid("1.3.6.1.2.1.4.1.0").toInt();
			if (1 == result) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			Logger.getLogger("ag.device.snmp").debug("Exception while detecting router", ex);
			return false;
		}
	}

	public boolean isSwitch(String addressString) {
		try {
			SnmpDeviceProxy proxy = createSnmpProxyForTypeDetection(addressString);

			SnmpData values = new SnmpData();
			proxy.walk("1.3.6.1.2.1.17", "1.3.6.1.2.1.17", values);
			if (values.isEmpty()) return false;

			// A switch needs a non-empty subtree and all three scalars present; any one absent
			// gives false.
			if (null == values.variableAtOid("1.3.6.1.2.1.17.1.2.0")) return false;

			if (null == values.variableAtOid("1.3.6.1.2.1.17.2.6.0")) return false;

			if (null != values.variableAtOid("1.3.6.1.2.1.17.2.7.0")) return true;

			return false;
		} catch (Exception ex) {
			Logger.getLogger("ag.device.snmp").debug("Exception while detecting switch", ex);
			return false;
		}
	}

	public boolean isPrinter(String addressString) {
		try {
			SnmpDeviceProxy proxy = createSnmpProxyForTypeDetection(addressString);

			SnmpData values = new SnmpData();
			proxy.walk("1.3.6.1.2.1.43", "1.3.6.1.2.1.43", values);
			// Any value at all under this subtree is enough for a printer.
			if (!values.isEmpty()) return true;

			return false;
		} catch (Exception ex) {
			Logger.getLogger("ag.device.snmp").debug("Exception while detecting printer", ex);
			return false;
		}
	}

	private SnmpDeviceProxy createSnmpProxyForTypeDetection(String addressString) throws IOException, ContextException {
		SnmpDeviceProxy proxy = new SnmpDeviceProxy(addressString, TYPE_DETECTION_TIMEOUT, TYPE_DETECTION_TRIES_COUNT, getConnectionOptions().rec(), false);
		return proxy;
	}
}
