/*
 * Base for BACnet confirmed-service functions run against a device. execute passes the input table
 * to sendRequest, which has the subclass build one request per input record and sends each through
 * the driver's local device to its remote device. Each non-null acknowledgement is then turned
 * into one output record by ackToRecord. Subclasses provide the name, service index and request
 * builder, and override the input/output formats and ackToRecord where they return data.
 */
package com.renretec.linkserver.plugin.device.bacnet.functions;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.bacnet.BacnetDeviceDriver;
import com.renretec.linkserver.plugin.device.bacnet.BacnetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class DriverFunction
{
    public final static Logger LOGGER = Logger.getLogger("ag.device.bacnet");

    public abstract String getName();

    public abstract int getServiceIndex();

    protected abstract ConfirmedRequestService createRequest(DataRecord requestParameters) throws FunctionsException;

    public TableFormat getInputFormat()
    {
        return TableFormat.EMPTY_FORMAT;
    }

    public TableFormat getOutputFormat()
    {
        return TableFormat.EMPTY_FORMAT;
    }

    public String getDescr()
    {
        return BacnetUtils.toDescription(getName());
    }

    /**
     * Any AggreGateException, including FunctionsException, keeps its message and details. Any
     * other exception is wrapped as it is.
     */
    public DataTable execute(DeviceContext deviceContext, DataTable inputParameters) throws ContextException
    {
        try {
            DataTable outputParameters = new DataTable(getOutputFormat());

            List<AcknowledgementService> acknowledgements = sendRequest(inputParameters, (BacnetDeviceDriver) deviceContext.getDriver());

            // This check runs only after the requests are sent, so a null output format still
            // sends every request but returns null.
            if (getOutputFormat() == null) {
                return null;
            }

            for (AcknowledgementService ack : acknowledgements) {
                if (ack != null) {
                    outputParameters.addRecord(ackToRecord(ack));
                }
            }

            return outputParameters;
        } catch (AggreGateException e) {
            throw new ContextException(e.getMessage(), e, e.getDetails());
        } catch (Exception e) {
            throw new ContextException(e);
        }
    }

    /**
     * Sends every record even after one fails. Failures are logged and collected by input record,
     * and if any occurred one FunctionsException listing all of them is thrown and the successful
     * results are dropped.
     */
    protected List<AcknowledgementService> sendRequest(DataTable parameters, BacnetDeviceDriver driver) throws FunctionsException, DisconnectionException
    {
        Map<DataRecord, Throwable> failedParameters = new HashMap<>();
        List<AcknowledgementService> results = new ArrayList<>();
        for (DataRecord requestParameters : parameters) {
            // createRequest is outside the try, so an exception it throws stops the loop at once
            // without sending the remaining records.
            ConfirmedRequestService request = createRequest(requestParameters);
            try {
                results.add(driver.getLocalDevice().send(driver.getRemoteDevice(), request));
            } catch (BACnetException | DeviceException | ContextException e) {
                LOGGER.error(e.getMessage(), e);
                failedParameters.put(requestParameters, e);
            }
        }

        if (failedParameters.isEmpty()) {
            return results;
        } else {
            throw new FunctionsException(failedParameters);
        }
    }

    protected DataRecord ackToRecord(AcknowledgementService acknowledgementService)
    {
        return new DataRecord(getOutputFormat());
    }

    protected void logFunctionCall(Object... parameters)
    {
        // Builds the message only when debug logging is on. Calling logFunctionCall(a, b) logs
        // "... with parameters: 'a', 'b'", with a null argument shown as empty.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Execute function: '" + getDescr() + "' with parameters: '" + StringUtils.join(parameters, "', '") + "'");
        }
    }
}
