/*
 * Captures the key-field values of one augmenting record and tests whether another record matches
 * them. The constructor copies each key field's value into a map keyed by field name, and
 * correspondsTo compares that map against a candidate record.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AugmentIndex {

    Map<String,Object> indexValuesByFieldName;
    
    public AugmentIndex(List<FieldFormat> keyFieldFormats, DataRecord augmentingDataRecord) {
        
        indexValuesByFieldName = new HashMap<String, Object>();
        
        for (FieldFormat eachFieldFormat : keyFieldFormats) {
            Object value = augmentingDataRecord.getValue(eachFieldFormat.getName());
            indexValuesByFieldName.put(
                    eachFieldFormat.getName(),
                    value);
        }
        
    }

    /**
     * A candidate matches unless it has one of the key fields with a different value; key fields
     * it lacks are skipped, so a record sharing no key fields, or any record when the key list is
     * empty, matches.
     */
    public boolean correspondsTo(DataRecord aDataRecord) {
        for (String fieldName : indexValuesByFieldName.keySet()) {
            if (aDataRecord.hasField(fieldName) 
                    && !aDataRecord.getValue(fieldName).equals(indexValuesByFieldName.get(fieldName)))
            {
                return false;
            }
        }
        return true;
    }
}
