/*
 * Exception carrying each failed input record with the error it caused. Its message is rebuilt
 * from that map on every getMessage call and replaces the localized text passed to the superclass.
 */
package com.renretec.linkserver.plugin.device.bacnet.functions;

import com.serotonin.bacnet4j.exception.ErrorAPDUException;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.device.bacnet.Lres;

import java.util.HashMap;
import java.util.Map;

public class FunctionsException extends AggreGateException
{
    Map<DataRecord, Throwable> failedFunctions = new HashMap<>();

    public FunctionsException(Map<DataRecord, Throwable> failedParameters)
    {
        super(Lres.get().getString("functionsFailed"));
        failedFunctions = failedParameters;
    }

    @Override
    public String getMessage()
    {
        StringBuilder b = new StringBuilder();
        // Entries come out in HashMap order, not in input order. Each one adds a line of the form
        // "Error: <error>.   Function parameters: <record>".
        for (DataRecord parametersRec : failedFunctions.keySet()) {
            Throwable exception = failedFunctions.get(parametersRec);
            b.append("Error: ");
            // A BACnet error reply is shown by its BACnet error, other exceptions by their
            // message.
            if (exception instanceof ErrorAPDUException) {
                b.append(((ErrorAPDUException)exception).getBACnetError());
            } else {
                b.append(exception.getMessage());
            }
            b.append(".   Function parameters: ").append(parametersRec.toString()).append("\n");
        }
        return b.toString();
    }
}
