/*
 * Signals that a string could not be turned into an SNMP variable; it carries a message and
 * optionally the underlying cause.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.AggreGateException;

public class SnmpVariableCreationException extends AggreGateException {

	public SnmpVariableCreationException(String messageString) {
		super(messageString);
	}
	
	public SnmpVariableCreationException(String messageString, Exception anException) {
		super(messageString, anException);
	}
	
}
