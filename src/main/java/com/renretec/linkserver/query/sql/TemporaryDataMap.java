/*
 * Stores data records in three nested levels: context ID, then variable name, then record index.
 * Context IDs and variable names keep first-insertion order, and each variable's records stay
 * sorted by index. add writes into the structure, getVariable reads one variable, and process
 * walks every context and variable pair through a visitor.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.datatable.DataRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class TemporaryDataMap
{
  private LinkedHashMap<String, LinkedHashMap<String, SortedMap<Integer, DataRecord>>> contextIdsToVars = new LinkedHashMap<String, LinkedHashMap<String, SortedMap<Integer, DataRecord>>>();
  
  /**
   * Missing levels are created as needed. A null record removes the entry at that index, but the
   * context and variable entries are still created, so process later visits them even when they
   * are empty.
   */
  public void add(String contextId, String varName, int index, DataRecord dataRecord)
  {
    LinkedHashMap<String, SortedMap<Integer, DataRecord>> varNamesToIndexedRecords = contextIdsToVars
        .get(contextId);
    if (varNamesToIndexedRecords == null)
    {
      varNamesToIndexedRecords = new LinkedHashMap<String, SortedMap<Integer, DataRecord>>();
      contextIdsToVars.put(contextId, varNamesToIndexedRecords);
    }
    
    SortedMap<Integer, DataRecord> indexesToDataRecord = varNamesToIndexedRecords
        .get(varName);
    if (indexesToDataRecord == null)
    {
      indexesToDataRecord = new TreeMap<Integer, DataRecord>();
      varNamesToIndexedRecords.put(varName, indexesToDataRecord);
    }
    
    if (dataRecord == null)
    {
      indexesToDataRecord.remove(Integer.valueOf(index));
    }
    else
      indexesToDataRecord.put(Integer.valueOf(index), dataRecord);
  }
  
  public List<DataRecord> getVariable(String contextId, String varName)
  {
    LinkedHashMap<String, SortedMap<Integer, DataRecord>> varNamesToIndexedRecords = contextIdsToVars
        .get(contextId);
    if (varNamesToIndexedRecords == null)
    {
      return Collections.emptyList();
    }
    
    SortedMap<Integer, DataRecord> indexesToDataRecord = varNamesToIndexedRecords
        .get(varName);
    if (indexesToDataRecord == null)
    {
      return Collections.emptyList();
    }
    
    // Returns a fresh copy in ascending index order that the caller may change; the two missing
    // cases instead return the shared immutable empty list.
    return new LinkedList<DataRecord>(indexesToDataRecord.values());
  }
  
  public void process(TemporaryDataVisitor visitor)
  {
    for (Map.Entry<String, LinkedHashMap<String, SortedMap<Integer, DataRecord>>> contextIdsToVarsEntry : contextIdsToVars
        .entrySet())
    {
      String contextId = contextIdsToVarsEntry.getKey();
      LinkedHashMap<String, SortedMap<Integer, DataRecord>> varNamesToIndexedRecords = contextIdsToVarsEntry
          .getValue();
      for (Map.Entry<String, SortedMap<Integer, DataRecord>> varNamesToIndexedRecordsEntry : varNamesToIndexedRecords
          .entrySet())
      {
        String varName = varNamesToIndexedRecordsEntry.getKey();
        SortedMap<Integer, DataRecord> indexesToDataRecord = varNamesToIndexedRecordsEntry
            .getValue();
        // The visitor gets a live view of the sorted map's values, not a copy, and sees the
        // records in index order.
        visitor.visit(contextId, varName, indexesToDataRecord.values());
      }
    }
  }
  
  public static abstract interface TemporaryDataVisitor
  {
    public abstract void visit(String contextId, String varName, Collection<DataRecord> records);
  }
}
