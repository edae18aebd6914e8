/*
 * Wraps the cause of a failed granule store; Granule.issueTo catches it and logs a warning.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.AggreGateException;

public class GranuleStoringFailure extends AggreGateException {

    public GranuleStoringFailure(Throwable cause) {
        super(cause);
    }
    
}
