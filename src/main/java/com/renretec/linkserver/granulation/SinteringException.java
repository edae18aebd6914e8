/*
 * Wraps another AggreGateException as the cause of a sintering failure.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.AggreGateException;

public class SinteringException extends AggreGateException {

	public SinteringException(AggreGateException cause) {
		super(cause);
	}
}
