/*
 * Pairs an augmenting record with an optional matched record and writes their merged fields as one
 * new row of a result table. The key index is built from the augmenting record at construction,
 * and a caller may attach the matched record later. addTo copies the augmenting record's fields
 * first and the matched record's second, so on a shared field name the matched record's value ends
 * up in the row.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.List;

public class AugmentRecord {

    private final AugmentIndex index;
    private final DataRecord augmentingRecord;
    /**
     * Not final: it stays null until setAugmentedRecord is called, and addTo then writes only the
     * augmenting record's fields.
     */
    private DataRecord augmentableRecord;
    
    public AugmentRecord(List<FieldFormat> keyFields, DataRecord augmentingDataRecord) {
        index = new AugmentIndex(keyFields, augmentingDataRecord);
        augmentingRecord = augmentingDataRecord;
    }

    public AugmentIndex getIndex() {
        return index;
    }

    public void setAugmentedRecord(DataRecord augmentedDataRecord) {
        augmentableRecord = augmentedDataRecord;
    }

    public void addTo(DataTable resultTable) {
        DataRecord newRecord = resultTable.addRecord();
        copyFieldsFromTo(augmentingRecord, newRecord);
        if (augmentableRecord != null) {
            copyFieldsFromTo(augmentableRecord, newRecord);
        }
    }

    /**
     * Copies by field name, walking the source record's own format, so the target row must accept
     * every field name the source has.
     */
    private void copyFieldsFromTo(DataRecord aRecord, DataRecord newRecord) {
        for (FieldFormat ff : aRecord.getFormat()) {
            newRecord.setValue(ff.getName(), aRecord.getValue(ff.getName()));
        }
    }
    
}
