/*
 * Extends the SNMP4J agent configuration manager only to expose its protected VACM MIB, passing
 * every constructor argument straight to the superclass.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.agent.AgentConfigManager;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.cfg.EngineBootsProvider;
import org.snmp4j.agent.io.MOInputFactory;
import org.snmp4j.agent.io.MOPersistenceProvider;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.agent.security.VACM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.util.WorkerPool;

public class AgentConfigManagerForTesting extends AgentConfigManager {

	public AgentConfigManagerForTesting(OctetString agentsOwnEngineID, MessageDispatcher messageDispatcher,
			VACM vacm, MOServer[] moServers, WorkerPool threadPool, MOInputFactory configurationFactory,
			MOPersistenceProvider persistenceProvider, EngineBootsProvider engineBootsProvider) {
		super(agentsOwnEngineID, messageDispatcher, vacm, moServers, threadPool, configurationFactory, persistenceProvider, engineBootsProvider);
	}

	/**
	 * Returns the inherited vacmMIB field itself rather than a copy, so changes made through the
	 * returned MutableVACM act on the same object the manager holds.
	 */
	public MutableVACM getRealVacm() {
		return this.vacmMIB;
	}
}
