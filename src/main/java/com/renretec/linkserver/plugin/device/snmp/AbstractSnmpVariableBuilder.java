/*
 * Base for SNMP variable builders that stores the identifier and description given at construction
 * and returns them unchanged through the interface getters.
 */
package com.renretec.linkserver.plugin.device.snmp;

public abstract class AbstractSnmpVariableBuilder implements SnmpVariableBuilder {
	protected String id;
	protected String description;

	public AbstractSnmpVariableBuilder(String aId, String aDescription) {
		id = aId;
		description = aDescription;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
