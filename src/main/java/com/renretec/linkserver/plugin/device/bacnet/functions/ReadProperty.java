/*
 * BACnet ReadProperty function. Each input record holds an object identifier table, a property
 * identifier table and an optional array index, and createRequest converts them into a
 * ReadPropertyRequest. Each acknowledgement becomes one output record whose single "value" field
 * is a table. That table is built by the converter found for the runtime class of the returned
 * value.
 */
package com.renretec.linkserver.plugin.device.bacnet.functions;

import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.bacnet.BacnetUtils;
import com.renretec.linkserver.plugin.device.bacnet.converting.DriverFormatConverter;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCEnumerated;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCObjectIdentifier;

public class ReadProperty extends DriverFunction
{
    public static final String FIF_OBJECT_IDENTIFIER = "objectIdentifier";
    public static final String FIF_PROPERTY_IDENTIFIER = "propertyIdentifier";
    public static final String FIF_PROPERTY_ARRAY_INDEX = "propertyArrayIndex";
    /**
     * One input record with two nested tables using the converters' default tables, plus a
     * nullable long array index.
     */
    public static final TableFormat FIFT;

    private static final String FOF_VALUE = "value";
    /**
     * One nullable table field, "value", filled by ackToRecord.
     */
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
        return 12;
    }

    public String getName()
    {
        return "readProperty";
    }

    @Override
    protected ConfirmedRequestService createRequest(DataRecord requestParameters)
    {
        ObjectIdentifier objectIdentifier = FCObjectIdentifier.INSTANCE.toBean(requestParameters.getDataTable(FIF_OBJECT_IDENTIFIER));
        // The enumerated converter returns a general enumerated value. The cast expects the input
        // table to describe a property identifier, and fails with ClassCastException otherwise.
        PropertyIdentifier propertyIdentifier = (PropertyIdentifier) FCEnumerated.INSTANCE.toBean(requestParameters.getDataTable(FIF_PROPERTY_IDENTIFIER));

        // A null index leaves the array index out of the request. A number such as 3 becomes
        // UnsignedInteger 3.
        UnsignedInteger propertyArrayIndex = requestParameters.getLong(FIF_PROPERTY_ARRAY_INDEX) != null ? new UnsignedInteger(requestParameters.getLong(FIF_PROPERTY_ARRAY_INDEX)) : null;

        logFunctionCall(objectIdentifier, propertyIdentifier, propertyArrayIndex);
        return new ReadPropertyRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex);
    }

    @Override
    protected DataRecord ackToRecord(AcknowledgementService acknowledgementService)
    {
        // Stays null when the acknowledgement is not a ReadPropertyAck or carries no value, giving
        // a record with an empty "value" field.
        DataTable tableValue = null;
        if (acknowledgementService instanceof ReadPropertyAck) {
            Encodable value = ((ReadPropertyAck) acknowledgementService).getValue();
            if (value != null) {
                // The converter and its format depend on the returned value's class, so the shape
                // of the "value" table varies from one property to another.
                DriverFormatConverter<Encodable> converter = BacnetUtils.findConverter(value.getClass());
                tableValue = converter.toTable(value, converter.formatFor(value.getClass(), FOF_VALUE, BacnetUtils.toDescription(FOF_VALUE)));
            }
        }
        return new DataRecord(getOutputFormat(), new Object[] {tableValue});
    }

    static
    {
        FIFT = new TableFormat(1, 1);
        FIFT.addFields(
                FieldFormat.create(FIF_OBJECT_IDENTIFIER, 'T', BacnetUtils.toDescription(FIF_OBJECT_IDENTIFIER), FCObjectIdentifier.DEF_TABLE),
                FieldFormat.create(FIF_PROPERTY_IDENTIFIER, 'T', BacnetUtils.toDescription(FIF_PROPERTY_IDENTIFIER), FCEnumerated.DEF_PROPERTY_IDENTIFIER),
                FieldFormat.create(FIF_PROPERTY_ARRAY_INDEX, 'L', BacnetUtils.toDescription(FIF_PROPERTY_ARRAY_INDEX), null, true)
                );

        FOFT = new TableFormat(FieldFormat.create(FOF_VALUE, 'T', BacnetUtils.toDescription(FOF_VALUE), null, true));
    }
}
