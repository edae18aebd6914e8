/*
 * Exception for an OID that is given a second name; its message carries the new name, the existing
 * name and the OID.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.AggreGateException;

public class AnotherNameForSameOidException extends AggreGateException {

    private static final long serialVersionUID = 7516654317639990785L;

    public AnotherNameForSameOidException(String oid, String newName, String existingName) {
        super("Another name (" + newName + ") for SNMP variable (" + existingName + ") with the OID " + oid + ": was ");
    }
}
