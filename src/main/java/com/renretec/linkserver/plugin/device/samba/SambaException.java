/*
 * Exception whose constructor hands only the log message and cause to its superclass.
 */
package com.renretec.linkserver.plugin.device.samba;

import com.renretec.aggregate.common.AggreGateException;

public class SambaException extends AggreGateException {

    public SambaException( String userMessageString, String logMessageString, Throwable cause ) {
        super( logMessageString, cause );
    }

}
