/*
 * Checked exception for granulation failures, wrapping a message and a cause.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.AggreGateException;

public class GranulationException extends AggreGateException {
	
	public GranulationException(String messageString, Exception anException) {
		super(messageString, anException);
	}
	
}
