/*
 * Builds the list of host addresses to probe from a ranges table that an upstream stage supplies.
 * AddressesFromRanges expands each range record through HostAddresses, drops repeated addresses
 * while keeping first-seen order, and writes one record per address into a table in
 * DiscoveryAction.addressTableFormat(). The anonymous output converter then reads each record's
 * "address" field into a List<String>. execute fetches the input table and, when it holds more
 * than 1000 records, lets the user skip editing, in which case the list is converted and stored
 * directly. setSupplier replaces the input so the stage reads from a different supplier stage.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryAction;
import com.renretec.linkserver.plugin.context.discovery.Lres;
import com.renretec.linkserver.plugin.context.discovery.hostaddress.HostAddress;
import com.renretec.linkserver.plugin.context.discovery.hostaddress.HostAddresses;
import com.renretec.linkserver.plugin.context.discovery.stages.DependentStageInput;
import com.renretec.linkserver.plugin.context.discovery.stages.DiscoveryActionStage;
import com.renretec.linkserver.plugin.context.discovery.stages.IStageOutput;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageExecutionEnvironment;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AddressesStage extends DiscoveryActionStage<DataTable, List<String>>
{
    public AddressesStage(String titleString, ProcessStage<DataTable> rangesStage, StageDefinition aDescription)
    {
        // The output converter maps a null table to null rather than to an empty list, and keeps
        // record order in the list.
        super(titleString, new AddressesFromRanges(rangesStage), new IStageOutput<List<String>>()
        {
            @Override
            public List<String> convert(DataTable addressDataTable)
            {
                if (addressDataTable == null)
                    return null;
                List<String> addresses = new LinkedList<String>();
                for (DataRecord each : addressDataTable)
                {
                    addresses.add(each.getString("address"));
                }
                return addresses;
            }
        }, aDescription);
    }
    
    @Override
    public List<String> execute(StageExecutionEnvironment anEnvironment)
    {
        boolean shouldEdit = true;
        // The threshold is used both in the strict comparison and as the {0} argument of the
        // prompt; MessageFormat formats it as a number, so in an English locale it reads "1,000".
        int threshold = 1000;
        CallerController callerController = anEnvironment.getCallerController();
        ServerActionCommandProcessor processor = anEnvironment.getProcessor();
        DataTable records = input.getValue(callerController, anEnvironment.getUserName());
        // Large address lists: ask whether to skip the editing step
        if (records.getRecordCount() > threshold)
        {
            // confirm answering yes means "skip editing", so shouldEdit is its negation; for
            // example 1500 records with a yes answer gives shouldEdit false, while exactly 1000
            // records never prompts.
            shouldEdit = !processor.confirm(MessageFormat.format(Lres.get().getString("skipIpListEditingQuestion"), threshold));
        }
        if (!shouldEdit)
        {
            // The skip path converts a clone and sets result itself, so stages that read getResult
            // see the addresses even though the base execute never ran.
            List list = output.convert(records.clone());
            result = list;
            return list;
        }
        // Small tables, or a "no" answer, go through the base class's normal execute.
        return super.execute(anEnvironment);
    }
    
    public void setSupplier(DiscoveryActionStage<DataTable, DataTable> supplierStage)
    {
        // Replaces the input built in the constructor with one that expands the ranges of the
        // given supplier.
        input = new AddressesFromRanges(supplierStage);
    }
    
    private static final class AddressesFromRanges extends DependentStageInput<DataTable>
    {
        AddressesFromRanges(ProcessStage<DataTable> stage)
        {
            super(stage);
        }
        
        @Override
        protected DataTable convert(DataTable rangesTable, CallerController aCallerController, String userName)
        {
            // A null ranges table yields an empty table in the address format, not null, so the
            // output converter produces an empty list.
            DataTable addressesTable = defaultDataTable();
            if (rangesTable == null)
                return addressesTable;
            // LinkedHashSet removes addresses equal, by HostAddress equality, to ones already
            // produced by an earlier range, and keeps insertion order.
            Set<HostAddress> addresses = new LinkedHashSet<HostAddress>();
            for (DataRecord eachRange : rangesTable)
            {
                List<HostAddress> rangeAddresses = HostAddresses.createOn(eachRange).addressesCollection();
                for (HostAddress eachAddress : rangeAddresses)
                {
                    addresses.add(eachAddress);
                }
            }
            for (HostAddress eachAddress : addresses)
            {
                // Each address is stored as its toString() value in a new record of the address
                // format.
                addressesTable.addRecord(new DataRecord(DiscoveryAction.addressTableFormat()).addString(eachAddress.toString()));
            }
            return addressesTable;
        }
    }
    
    /**
     * Also returned by AddressesStageDescription.getDefaultInput, so the edit default and the
     * stage input share one format.
     */
    public static DataTable defaultDataTable()
    {
        DataTable addressesTable = new DataTable(DiscoveryAction.addressTableFormat());
        return addressesTable;
    }
}
