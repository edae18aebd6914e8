/*
 * Exception that carries an error code and a syntax value alongside its message.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.smi.SMIConstants;

public class IncorrectResponseException extends Exception {

    private static final long serialVersionUID = -5132515009681716888L;

    private int errorCode;

    /**
     * The constructor always assigns this field, so its initial value is replaced in every
     * instance.
     */
    private int nullSyntax = SMIConstants.SYNTAX_NULL;

    public IncorrectResponseException(String message, int errorCode, int nsSyntax) {
        super(message);
        this.errorCode = errorCode;
        this.nullSyntax = nsSyntax;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getNullSyntax() {
        return nullSyntax;
    }

}
