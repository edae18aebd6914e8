/*
 * Turns a flat collection of SNMP entities into table rows, with one DataRecord for each distinct
 * non-null entry index. The constructor first groups the entities by entry index and creates an
 * empty record for each new index, in first-seen order. A second pass then reads each entity's
 * value with the help of its sibling entities and stores it, converted, in the matching record
 * field. Callers copy the rows into a DataTable with addRecordsTo.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class collects all SNMP table rows from map of entities (indexed with entry names),
 * and provides created data records for DataTable
 */
public class SnmpTableBuilder {
    
    Map<String, DataRecord> recordByEntryIndex = new HashMap<String, DataRecord>();
    
    /**
     * Keeps records in creation order, which is the order addRecordsTo appends them.
     */
    List<DataRecord> records = new LinkedList<DataRecord>();
    
    /**
     * All entities sharing an entry index, in input order; an entity with a null index is still
     * grouped here under the null key.
     */
    Map<String, List<SnmpEntity>> entitiesByEntryIndex = new HashMap<String, List<SnmpEntity>>();
    
    public SnmpTableBuilder(Collection<SnmpEntity> fieldSnmpEntities, TableFormat format)
    {
        // Runs before the fill pass, which looks up the records and sibling lists built here; for
        // indices "1", "1", "2" this gives two records and a two-entity list under "1".
        createRecords(fieldSnmpEntities, format);
        fillRecordsWithFieldData(fieldSnmpEntities);
    }

    private void createRecords(Collection<SnmpEntity> fieldSnmpEntities, TableFormat format)
    {
        for(SnmpEntity fieldEntity : fieldSnmpEntities)
        {
            addEntity(fieldEntity);
            String entryIndex = fieldEntity.getEntryIndex();
            if (recordByEntryIndex.containsKey(entryIndex))
                continue;
            createRecordWithAndAddForEntryIndex(format, entryIndex);

        }
    }
    
    private void fillRecordsWithFieldData(Collection<SnmpEntity> fieldSnmpEntities)
    {
        for (SnmpEntity field : fieldSnmpEntities)
        {
            List<SnmpEntity> recordVariables = getRecordFields(field.getEntryIndex());
            Object value = SnmpVariableUtils.readFieldValue(field, recordVariables);
            
            DataRecord rec = getDataRecordAt(field.getEntryIndex());
            // Entities with no record, such as those with a null index, are skipped after their
            // value has been read.
            if (rec == null)
                continue;
            String name = field.getName();
            if (name == null)
                continue;
            FieldFormat format = rec.getFormat(name);
            if (format == null)
                continue;
            // Converts the raw value to the field's declared type; a later entity with the same
            // name and index overwrites an earlier one.
            Object converted = DataTableConversion.convertValueToField(format, value);
            if (!rec.getFormat().hasField(name))
                continue;
            rec.setValue(name, converted);
        }
    }

    private void createRecordWithAndAddForEntryIndex(TableFormat format, String entryIndex)
    {
        // No row is made for a null index.
        if (entryIndex == null)
            return;
        
        DataRecord record = new DataRecord(format);
        record.setValue("entryIndex", entryIndex);

        recordByEntryIndex.put(entryIndex, record);
        records.add(record);
    }

    public List<SnmpEntity> getRecordFields(String entryIndexString)
    {
        return entitiesByEntryIndex.get(entryIndexString);
    }

    public DataRecord getDataRecordAt(String entryIndexString)
    {
        return recordByEntryIndex.get(entryIndexString);
    }
    
    public void addRecordsTo(DataTable dt)
    {
        for (DataRecord each : records)
            dt.addRecord(each);
    }
    
    private String addEntity(SnmpEntity fieldEntity)
    {
        
        String entryIndex = fieldEntity.getEntryIndex();
        
        List<SnmpEntity> entities = entitiesByEntryIndex.get(entryIndex);
        if (entities == null)
        {
            entities = new LinkedList<SnmpEntity>();
            entitiesByEntryIndex.put(entryIndex, entities);
        }
            
        entities.add(fieldEntity);
        return entryIndex;
    }
}
