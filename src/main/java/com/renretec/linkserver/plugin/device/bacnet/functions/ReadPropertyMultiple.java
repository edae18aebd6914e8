/*
 * BACnet ReadPropertyMultiple function that sends all input records in one request, unlike the
 * per-record base flow. sendRequest converts each input record into a read access specification,
 * combines them into one ReadPropertyMultipleRequest and returns its single acknowledgement in a
 * list. execute takes that acknowledgement and adds one output record for each read access result,
 * converted by the result converter. Input and output formats are copies of the converters'
 * formats.
 */
package com.renretec.linkserver.plugin.device.bacnet.functions;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyMultipleAck;
import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyMultipleRequest;
import com.serotonin.bacnet4j.type.constructed.ReadAccessResult;
import com.serotonin.bacnet4j.type.constructed.ReadAccessSpecification;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.bacnet.BacnetDeviceDriver;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCReadAccessResult;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCReadAccessSpecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ReadPropertyMultiple extends DriverFunction
{
    public static final TableFormat FIFT;
    public static final TableFormat FOFT;

    public TableFormat getInputFormat()
    {
        return FIFT;
    }

    public TableFormat getOutputFormat()
    {
        return FOFT;
    }

    public int getServiceIndex()
    {
        return 14;
    }

    @Override
    protected ConfirmedRequestService createRequest(DataRecord requestParameters)
    {
        // Not called here, because sendRequest is overridden and builds the combined request
        // itself.
        return null;
    }

    public String getName()
    {
        return "readPropertyMultiple";
    }

    @Override
    public DataTable execute(final DeviceContext deviceContext, final DataTable inputParameters) throws ContextException
    {
        try {

            // Errors from sendRequest arrive as FunctionsException and keep their message and
            // details through the first catch below.
            List<AcknowledgementService> acknowledgements = sendRequest(inputParameters, (BacnetDeviceDriver) deviceContext.getDriver());
            final DataTable outputParameters = new DataTable(getOutputFormat());
            // sendRequest returns exactly one acknowledgement on success, so index 0 is the only
            // element.
            final AcknowledgementService acknowledgementService = acknowledgements.get(0);
            // Any other acknowledgement type gives an empty output table.
            if (acknowledgementService instanceof ReadPropertyMultipleAck) {
                final SequenceOf<ReadAccessResult> readAccessResults = ((ReadPropertyMultipleAck) acknowledgementService).getListOfReadAccessResults();
                for (ReadAccessResult readAccessResult : readAccessResults) {
                    // The converter returns a table per result, and only its first record is
                    // added.
                    outputParameters.addRecord(FCReadAccessResult.INSTANCE.toTable(readAccessResult).rec());
                }
            }
            return outputParameters;
        } catch (AggreGateException e) {
            throw new ContextException(e.getMessage(), e, e.getDetails());
        } catch (Exception e) {
            throw new ContextException(e.getMessage(), e);
        }
    }

    @Override
    protected List<AcknowledgementService> sendRequest(DataTable parameters, BacnetDeviceDriver driver) throws FunctionsException, DisconnectionException
    {
        try {
            List<ReadAccessSpecification> specifications = new ArrayList<>();
            for (DataRecord requestParameter : parameters) {
                // Each record is wrapped into its own one-record table because the converter reads
                // a whole table.
                specifications.add(FCReadAccessSpecification.INSTANCE.toBean(requestParameter.wrap()));
            }

            logFunctionCall(specifications);

            ReadPropertyMultipleRequest readPropertyMultipleRequest = new ReadPropertyMultipleRequest(new SequenceOf<>(specifications));
            // One request for all records means either every specification is read or the whole
            // call fails.
            return Arrays.asList(driver.getLocalDevice().send(driver.getRemoteDevice(), readPropertyMultipleRequest));
        } catch (BACnetException | ContextException | DeviceException e) {
            LOGGER.error(e.getMessage(), e);
            HashMap<DataRecord, Throwable> exceptionHashMap = new HashMap<>();
            // The failure is recorded under a single record that holds the whole input table, so
            // the exception message shows one entry for the batch instead of one per input record.
            exceptionHashMap.put(new DataRecord(FIFT, new Object[] {parameters}), e);

            throw new FunctionsException(exceptionHashMap);
        }

    }

    static
    {
        // Cloning keeps the converters' shared FORMAT objects unchanged when the allowed-record
        // limits are reset for these function formats.
        FIFT = FCReadAccessSpecification.FORMAT.clone().resetAllowedRecords();
        FOFT = FCReadAccessResult.FORMAT.clone().resetAllowedRecords();
    }
}
