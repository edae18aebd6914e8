/*
 * SNMP error type for the plugin that only forwards a message and an optional cause to its
 * AggreGate base exception.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.AggreGateException;

public class AggregateSnmpException extends AggreGateException {

	public AggregateSnmpException(String message) {
		super(message);
	}

	public AggregateSnmpException(String message, Throwable aThrowable) {
		super(message, aThrowable);
	}

}
