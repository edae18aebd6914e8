/*
 * Converts an ActionList to a table with one row per ActionCommand and back. Each row is handled
 * by the single-command converter, and list order is kept in both directions.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.ActionCommand;
import com.serotonin.bacnet4j.type.constructed.ActionList;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.ArrayList;
import java.util.List;

public class FCActionList extends BacnetFormatConverter<ActionList> {
    
    /**
     * Copy of the command format with its allowed-record settings reset, so the list can be used
     * as a table with many rows.
     */
    public static TableFormat FORMAT = FCActionCommand.FORMAT.clone().resetAllowedRecords();
    
    public static final FCActionList INSTANCE = new FCActionList();
    
    public FCActionList() {
        super(ActionList.class);
    }
    
    @Override
    public TableFormat formatFor(Class<? extends ActionList> encodableClass, String name, String description) {
        return FORMAT;
    }
    
    @Override
    public DataTable toTable(ActionList value, TableFormat format) {
        
        DataTable table = new DataTable(format);
        
        for(ActionCommand actionCommand : value.getAction()) {
            
            // Each command is converted with the list format itself, so its single record fits the
            // list table. An empty action list gives an empty table.
            DataTable dataTable = FCActionCommand.INSTANCE.toTable(actionCommand, format);
            
            table.addRecord(dataTable.rec());
            
        }
        
        return table;
    }
    
    @Override
    public ActionList toBean(DataTable table) {
        
        List<ActionCommand> listOfActions = new ArrayList<ActionCommand>(table.getRecordCount());
        
        for(DataRecord rec : table) {
            
            // Each row is wrapped back into a one-row table because the command converter reads
            // table.rec().
            ActionCommand actionCommand = FCActionCommand.INSTANCE.toBean(rec.wrap());
            
            listOfActions.add(actionCommand);
        }
        
        return new ActionList(new SequenceOf<ActionCommand>(listOfActions));
    }
    
}
