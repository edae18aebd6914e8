package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryPerformer;
import com.renretec.linkserver.plugin.context.discovery.Lres;
import com.renretec.linkserver.plugin.context.discovery.hostaddress.HostAddress;
import com.renretec.linkserver.plugin.context.discovery.stages.DependentStageInput;
import com.renretec.linkserver.plugin.context.discovery.stages.DiscoveryActionStage;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.device.snmp.SnmpUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * This class encapsulates the ranges table obtained by querying the addresses which
 * correspond to routers. These addresses are obtained from the previous stage.
 *
 */
public class RangesStage extends DiscoveryActionStage<DataTable, DataTable>
{
    /**
     * Input that converts the supplier's seed router table into a ranges table on each conversion.
     */
    private static final class RangesFromRouters extends DependentStageInput<DataTable>
    {
        private static final String BAD_MASK = "0.0.0.0";

        public RangesFromRouters(ProcessStage<DataTable> stage)
        {
            super(stage);
        }

        @Override
        protected DataTable convert(DataTable seedRoutersTable, CallerController callerController, String userName)
        {
            DataTable rangesTable = defaultDataTable();
            // A null seed table gives an empty ranges table rather than null.
            if (seedRoutersTable == null)
                return rangesTable;
            for (DataRecord each : seedRoutersTable)
            {
                // Each record of this nested table is one set of SNMP settings; the sets are tried
                // in turn against the router's address.
                DataTable connectionPropertiesTable = each.getDataTable("snmpSettings");
                String address = each.getString(RangesStage.FIELD_ADDRESS);
                try
                {
                    DataTable dt = null;
                    DeviceException error = null;
                    // A throwing set records its exception and moves on, and an empty or null
                    // result also moves on; the first non-empty table ends the loop. For example,
                    // with three sets where the first throws, the second returns no rows and the
                    // third returns five, the third result is used.
                    for (DataRecord connectionProperties : connectionPropertiesTable.getRecords())
                    {
                        try
                        {
                            dt = SnmpUtils.obtainTableVariableViaSNMP(address, connectionProperties, "1.3.6.1.2.1.4.20");
                        }
                        catch (DeviceException ex)
                        {
                            error = ex;
                            continue;
                        }
                        if (dt != null && dt.getRecordCount() > 0)
                            break;
                    }
                    // The last exception is thrown only when no attempt yielded rows; if all sets
                    // returned empty tables without throwing, nothing is thrown and this router
                    // adds no ranges.
                    if (error != null && (dt == null || dt.getRecordCount() == 0))
                        throw error;
                    // filter turns a null table into an empty list, so a router with no settings
                    // records adds nothing.
                    for (DataRecord eachRange : filter(dt))
                    {
                        DataRecord record = rangesTable.addRecord();
                        record.setValue(RangesStage.FIELD_START_ADDRESS, eachRange.getString(RangesStage.FIELD_SNMP_ADDR));
                        record.setValue(RangesStage.FIELD_RANGE_TYPE, RangesStage.VAL_MASK);
                        record.setValue(RangesStage.FIELD_MASK, eachRange.getString(RangesStage.FIELD_SNMP_MASK));
                    }
                }
                catch (DeviceException ex)
                {
                    // The exception is thrown before any record is added, so a failed router
                    // contributes nothing and the loop continues with the next router.
                    DiscoveryPerformer.getLogger().warn("Unable to get ip ranges from " + address + " seed router", ex);
                }
            }
            return rangesTable;
        }

        private List<DataRecord> filter(DataTable aDataTable)
        {
            // Always returns a new list; rows keep the order of the SNMP table.
            List<DataRecord> records = new LinkedList<DataRecord>();
            if (aDataTable == null)
                return records;
            for (DataRecord each : aDataTable.getRecords())
            {
                if (rangeIsGood(each))
                    records.add(each);
            }
            return records;
        }

        private boolean rangeIsGood(DataRecord each)
        {
            // A row is kept only if both the address check and the mask check pass.
            if (ipIsGood(each) && maskIsGood(each))
                return true;
            return false;
        }

        private boolean ipIsGood(DataRecord each)
        {
            return new HostAddress(each.getString(RangesStage.FIELD_SNMP_ADDR)).isRegular();
        }

        private boolean maskIsGood(DataRecord each)
        {
            return !each.getString(RangesStage.FIELD_SNMP_MASK).equals(BAD_MASK);
        }
    }
    
    public RangesStage(String aString, ProcessStage<DataTable> rangesStage, StageDefinition aDescription)
    {
        super(aString, new RangesFromRouters(rangesStage), DiscoveryActionStage.noConverter(), aDescription);
    }
    
    /**
     * Field names used both to build rangeTableFormat() and to fill records in RangesFromRouters.
     */
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_START_ADDRESS = "startAddress";
    public static final String FIELD_FINISH_ADDRESS = "finishAddress";
    public static final String FIELD_MASK = "mask";
    public static final String FIELD_RANGE_TYPE = "rangeType";
    
    /**
     * Selection values of rangeType; the bindings in rangeTableFormat() compare against these.
     */
    public static final Integer VAL_MASK = 0;
    public static final Integer VAL_RANGE = 1;
    /**
     * Column names read from each row of the table fetched over SNMP.
     */
    private static final String FIELD_SNMP_MASK = "ipAdEntNetMask";
    private static final String FIELD_SNMP_ADDR = "ipAdEntAddr";
    static final String DEFAULT_MASK = "255.255.255.0";
    
    
    /**
     * Field order is startAddress, rangeType, finishAddress, mask. The bindings enable
     * finishAddress only when rangeType equals 1 and mask only when it equals 0; for instance the
     * mask binding expression is "{rangeType} == 0".
     */
    public static TableFormat rangeTableFormat()
    {
        TableFormat rangeFormat = new TableFormat();
        rangeFormat.addField(FieldFormat.create(FIELD_START_ADDRESS, 'S', Lres.get().getString("startAddress")));
        rangeFormat.addField(maskFieldFormat());
        rangeFormat.addField(FieldFormat.create(FIELD_FINISH_ADDRESS, 'S', Lres.get().getString("finishAddress")));
        rangeFormat.addField(FieldFormat.create(FIELD_MASK, 'S', Lres.get().getString("mask"), DEFAULT_MASK));
        
        rangeFormat.addBinding(FIELD_FINISH_ADDRESS + "#enabled", "{" + FIELD_RANGE_TYPE + "} == " + VAL_RANGE);
        rangeFormat.addBinding(FIELD_MASK + "#enabled", "{" + FIELD_RANGE_TYPE + "} == " + VAL_MASK);
        return rangeFormat;
    }
    
    /**
     * Integer selection field whose choices list range first, then mask.
     */
    static FieldFormat maskFieldFormat()
    {
        FieldFormat maskFieldFormat = FieldFormat.create(FIELD_RANGE_TYPE, 'I', Lres.get().getString("rangeType"));
        maskFieldFormat.addSelectionValue(VAL_RANGE, Lres.get().getString("range"));
        maskFieldFormat.addSelectionValue(VAL_MASK, Lres.get().getString("mask"));
        return maskFieldFormat;
    }
    
    @Override
    public RequestIdentifier getEditCommandRequestId()
    {
        // The request id comes from the description, whose getIdString gives "editRangesCommand".
        return description.getEditCommandRequestId(); // look at RangesStageDescription#getIdString()
    }
    
    public void setSupplier(DiscoveryActionStage<DataTable, DataTable> supplierStage)
    {
        // Replaces the constructor's input so ranges are read from the given supplier stage.
        input = new RangesFromRouters(supplierStage);
    }
    
    public static DataTable defaultDataTable()
    {
        return new DataTable(rangeTableFormat());
    }
}
