/*
 * Subclass of the SNMP4J default managed-object server whose lookup only delegates to the
 * superclass.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.MOQuery;
import org.snmp4j.agent.ManagedObject;

public class FakeMOServer extends DefaultMOServer {

	@Override
	public ManagedObject lookup(MOQuery query) {
		return super.lookup(query);
	}

}
