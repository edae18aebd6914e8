/*
 * Resolves an edit merge by ignoring the preset table and returning the current table, the same
 * object, unchanged.
 */
package com.renretec.linkserver.plugin.context.discovery.misc;

import com.renretec.aggregate.common.action.EditDataMerger;
import com.renretec.aggregate.common.datatable.DataTable;

public class CurrentValueGetter implements EditDataMerger {

    @Override
    public DataTable merge(DataTable aPreset, DataTable aCurrent) {
        return aCurrent;
    }

}
