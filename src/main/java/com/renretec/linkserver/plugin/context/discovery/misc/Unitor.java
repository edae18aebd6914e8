/*
 * Merges edit data by appending every record of the preset table onto the current table, in preset
 * order, then returns that same current table, now changed in place.
 */
package com.renretec.linkserver.plugin.context.discovery.misc;

import com.renretec.aggregate.common.action.EditDataMerger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

public class Unitor implements EditDataMerger {

    @Override
    public DataTable merge(DataTable aPreset, DataTable aCurrent) {
        for (DataRecord each : aPreset.getRecords()) {
            aCurrent.addRecord(each);
        }
        return aCurrent;
    }

}
