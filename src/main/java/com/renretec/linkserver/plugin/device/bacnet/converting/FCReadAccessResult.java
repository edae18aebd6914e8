/*
 * Converts a BACnet read access result, an object identifier plus a list of per-property results,
 * to and from a table whose results field is a nested multi-record table. resultToTable builds one
 * record per property result and stores both a readable view of the read value and its encoded
 * form. toBean rebuilds values only from the encoded form. The static block must fill
 * FORMAT_RESULTS before FORMAT, because the default of FORMAT's results field comes from running
 * resultToTable on a sample result.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.BACnetError;
import com.serotonin.bacnet4j.type.constructed.ReadAccessResult;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.bacnet.BacnetUtils;

public class FCReadAccessResult extends BacnetFormatConverter<ReadAccessResult> {
    public static final String V_ERROR = "error";
    public static final String V_PROPERTY_ARRAY_INDEX = "propertyArrayIndex";
    public static final String V_READ_RESULT = "readResult";
    /**
     * Row format for per-property results; the loop below marks each of its fields read-only,
     * including those added by addEncodableFieldSet.
     */
    public static TableFormat FORMAT_RESULTS = new TableFormat(true);
    public static final String V_OBJECT_IDENTIFIER = "objectIdentifier";
    public static final String V_RESULTS = "results";
    public static TableFormat FORMAT;
    public static final FCReadAccessResult INSTANCE;

    static {
        FORMAT_RESULTS.addField('B', V_ERROR, desc(V_ERROR));
        FORMAT_RESULTS.addField('T', "propertyIdentifier", desc("propertyIdentifier"), FCEnumerated.DEF_PROPERTY_IDENTIFIER);
        FORMAT_RESULTS.addField('L', V_PROPERTY_ARRAY_INDEX, desc(V_PROPERTY_ARRAY_INDEX), null, true);
        FORMAT_RESULTS.addField('T', V_READ_RESULT, desc(V_READ_RESULT));
        // Adds the fields that encodeToRecord fills and decodeFromRecord reads. The round trip of
        // a read value depends on these fields, not on the readResult field.
        addEncodableFieldSet(FORMAT_RESULTS);

        for (FieldFormat ff : FORMAT_RESULTS)
            ff.setReadonly(true);

        FORMAT = new TableFormat(1, 1);
        SequenceOf<ReadAccessResult.Result> results = new SequenceOf<>();
        // Sample for the default table: objectName with array index 0 and datum UnsignedInteger 0,
        // on device 0.
        results.add(new ReadAccessResult.Result(PropertyIdentifier.objectName, new UnsignedInteger(0), new UnsignedInteger(0)));
        ReadAccessResult defResult = new ReadAccessResult(new ObjectIdentifier(ObjectType.device, 0), results);
        FORMAT.addField(FieldFormat.create(V_OBJECT_IDENTIFIER, 'T', desc(V_OBJECT_IDENTIFIER), FCObjectIdentifier.DEF_TABLE).setReadonly(true));
        // resultToTable can run here only because FORMAT_RESULTS is complete by this point.
        FORMAT.addField(FieldFormat.create(V_RESULTS, 'T', desc(V_RESULTS), resultToTable(defResult)).setReadonly(true));
        INSTANCE = new FCReadAccessResult();
    }

    /**
     * Shared by toTable and the static block. Rows keep the order of the list of results, and an
     * empty list gives an empty table.
     */
    private static DataTable resultToTable(ReadAccessResult value) {
        DataTable tResults = new DataTable(FORMAT_RESULTS);
        for (ReadAccessResult.Result result : value.getListOfResults()) {
            DataRecord r = tResults.addRecord();
            r.setValue(V_ERROR, result.isError());
            r.setValue("propertyIdentifier", FCEnumerated.INSTANCE.toTable(result.getPropertyIdentifier(), FCEnumerated.FORMAT_PROPERTY_IDENTIFIER));
            r.setValue(V_PROPERTY_ARRAY_INDEX, result.getPropertyArrayIndex() == null ? null : Long.valueOf(result.getPropertyArrayIndex().longValue()));
            Encodable readResult = result.getReadResult().getDatum();
            DriverFormatConverter<Encodable> converter = BacnetUtils.findConverter(readResult.getClass());
            String propertyIdentifierString = result.getPropertyIdentifier().toString();
            // With a converter, the datum is shown in that converter's format, named after the
            // property (for example objectName). Without one, a one-field string table holds the
            // datum's toString under that name.
            DataTable tableResult = (converter != null) ? converter.toTable(readResult, converter.formatFor(readResult.getClass(), propertyIdentifierString, desc(propertyIdentifierString))) : new DataTable(new TableFormat(new FieldFormat[]{FieldFormat.create(propertyIdentifierString, 'S', desc(propertyIdentifierString))}), new Object[]{readResult.toString()});
            r.setValue(V_READ_RESULT, tableResult);
            // Stores the datum in encoded form so toBean can rebuild it whatever the display table
            // shows.
            encodeToRecord(r, readResult);
        }
        return tResults;
    }

    public FCReadAccessResult() {
        super(ReadAccessResult.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends ReadAccessResult> encodableClass, String name, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(ReadAccessResult value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        rec.setValue(V_OBJECT_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getObjectIdentifier()));
        DataTable tResults = resultToTable(value);
        rec.setValue(V_RESULTS, tResults);
        return rec.wrap();
    }

    @Override
    public ReadAccessResult toBean(DataTable table) {
        DataRecord rec = table.rec();
        ObjectIdentifier identifier = FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_OBJECT_IDENTIFIER));
        SequenceOf<ReadAccessResult.Result> results = new SequenceOf<>();
        // Builds one result per row, in row order; the readResult display field is not read here.
        for (DataRecord r : rec.getDataTable(V_RESULTS)) {
            PropertyIdentifier propertyIdentifier = (PropertyIdentifier) FCEnumerated.INSTANCE.toBean(r.getDataTable("propertyIdentifier"));
            UnsignedInteger propertyArrayIndex = (r.getLong(V_PROPERTY_ARRAY_INDEX) == null) ? null : new UnsignedInteger(r.getLong(V_PROPERTY_ARRAY_INDEX).longValue());
            Encodable readResult = decodeFromRecord(r);
            // Errors have their own Result constructor, so the decoded value is cast to
            // BACnetError to select it; other values take the datum constructor.
            if (readResult instanceof BACnetError) {
                results.add(new ReadAccessResult.Result(propertyIdentifier, propertyArrayIndex, (BACnetError) readResult));
                continue;
            }
            results.add(new ReadAccessResult.Result(propertyIdentifier, propertyArrayIndex, readResult));
        }
        return new ReadAccessResult(identifier, results);
    }
}
