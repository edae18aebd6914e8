package com.renretec.linkserver.plugin.device.wmi.utilities;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class that determines the set of field changes between two tables.
 * 
 * <p></p>
 * 
 * Records are matched by the first key field of the table format. Added and removed records are not reported.
 * 
 * <p></p>
 * 
 * This is not a thread safe class. The side effects are not guarded by any form of synchronization.
 */
public class ChangeFinder
{
  /**
   * Accumulates across calls until resetChanges; callers may replace it through setChangeSet.
   */
  protected ChangeSet changeSet = new ChangeSet();
  
  /**
   * Finds changes between two table values supplied as arguments.
   * 
   * <p></p>
   * 
   * The change set is accumulated and returned as a result of invocation.
   * 
   * @param oldDataTable old table value 
   * @param newDataTable current table value
   * @return the change set that denotes the changed fields of records present in both tables
   */
  public ChangeSet findChangesFromTo(DataTable oldDataTable, DataTable newDataTable)
  {
    // Build the object that stores the correspondence between old and new values.
    Collection<RecordCorrespondence> recordChanges = this.buildRecordCorrespondence(oldDataTable, newDataTable);
    
    for (RecordCorrespondence each : recordChanges)
    {
      DataRecord oldRecord = each.getOldRecord();
      DataRecord newRecord = each.getNewRecord();
      
      // Records found in only one table are additions or removals, which are not reported.
      if (oldRecord == null)
        continue;
      
      if (newRecord == null)
        continue;
      
      // Whole-record equality lets unchanged records skip the field loop.
      if (newRecord.equals(oldRecord))
        continue;
      
      // Compare field values and register a change for each differing field.
      for (FieldFormat eachNewField : newRecord.getFormat())
      {
        Object newValue = newRecord.getValue(eachNewField.getName());
        Object oldValue = oldRecord.getValue(eachNewField.getName());
        
        // Null-aware comparison: null to null is unchanged, while null to a value or a value to
        // null is a change.
        if (newValue != null ? newValue.equals(oldValue) : oldValue == null)
          continue;
        
        // Fields are taken from the new record's format, so a field present only in the old format
        // is never compared.
        changeSet.addChange(new RecordFieldChange(newRecord, eachNewField));
      }
    }
    
    return changeSet;
  }
  
  private Collection<RecordCorrespondence> buildRecordCorrespondence(DataTable oldDataTable, DataTable newDataTable)
  {
    // Index old and new records by key.
    Map<Object, DataRecord> oldRecordsByKey = buildRecordsByKey(oldDataTable);
    Map<Object, DataRecord> newRecordsByKey = buildRecordsByKey(newDataTable);
    
    // Linked map keeps changes in the order of the new table's keys, with removals after them.
    Map<Object, RecordCorrespondence> changesByKey = new LinkedHashMap<Object, RecordCorrespondence>();
    
    for (Map.Entry<Object, DataRecord> eachNew : newRecordsByKey.entrySet())
    {
      // Find correspondence for keyed values.
      // If not present, the change is considered to be addition of the record
      Object key = eachNew.getKey();
      DataRecord newRecord = eachNew.getValue();
      DataRecord oldRecord = oldRecordsByKey.get(key);
      
      changesByKey.put(key, new RecordCorrespondence(oldRecord, newRecord));
    }
    
    for (Map.Entry<Object, DataRecord> eachOld : oldRecordsByKey.entrySet())
    {
      // Find correspondence for keyed values.
      // If not present, the change is considered to be removal of the record
      Object key = eachOld.getKey();
      if (changesByKey.containsKey(key))
        continue;
      
      DataRecord oldRecord = oldRecordsByKey.get(key);
      changesByKey.put(key, new RecordCorrespondence(oldRecord, null));
    }
    
    return changesByKey.values();
  }
  
  /**
   * Uses only the first key field; records sharing a key value overwrite one another, so the last
   * one wins. A format with no key field fails here.
   */
  private Map<Object, DataRecord> buildRecordsByKey(DataTable aDataTable)
  {
    Map<Object, DataRecord> map = new HashMap<Object, DataRecord>();
    
    String keyFieldName = aDataTable.getFormat().getKeyFields().get(0);
    
    for (DataRecord each : aDataTable)
    {
      Object key = each.getValue(keyFieldName);
      map.put(key, each);
    }
    
    return map;
  }
  
  /**
   * Resets the changes by resetting the inner ChangeSet. 
   */
  public void resetChanges()
  {
    this.changeSet.reset();
  }
  
  /**
   * Setter for change set property.
   *
   * @param aChangeSet
   */
  public void setChangeSet(ChangeSet aChangeSet)
  {
    this.changeSet = aChangeSet;
  }
  
  /**
   * Simple getter for change set.
   * 
   * @return change set
   */
  public ChangeSet getChangeSet()
  {
    return this.changeSet;
  }
}
