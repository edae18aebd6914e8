package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.datatable.DataRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class TemporaryDataMap {

  /**
   * Context id, then variable name, then record index; the outer two maps keep insertion order and
   * the inner TreeMap keeps indexes in ascending order.
   */
  private LinkedHashMap<String, LinkedHashMap<String, SortedMap<Integer, DataRecord>>> contextIdsToVars = new LinkedHashMap<String, LinkedHashMap<String, SortedMap<Integer, DataRecord>>>();

  public TemporaryDataMap() {
  }

  /**
   * Adds the tuple (contextId, varName, index, dataRecord) to internal data
   * structures. After the call to this method the corresponding tuple is an
   * element of the collection returned by {@link #getVariable(String,String)}.
   * A null dataRecord removes the record stored at the given index instead.
   */
  public void add(String contextId, String varName, int index, DataRecord dataRecord) {
    // Both levels are created on demand, so even a removal leaves empty entries behind, and
    // process later visits them with an empty collection.
    LinkedHashMap<String, SortedMap<Integer, DataRecord>> varNamesToIndexedRecords = contextIdsToVars.get(contextId);

    if (varNamesToIndexedRecords == null) {
      varNamesToIndexedRecords = new LinkedHashMap<String, SortedMap<Integer, DataRecord>>();
      contextIdsToVars.put(contextId, varNamesToIndexedRecords);
    }

    SortedMap<Integer, DataRecord> indexesToDataRecord = varNamesToIndexedRecords.get(varName);

    if (indexesToDataRecord == null) {
      indexesToDataRecord = new TreeMap<Integer, DataRecord>();
      varNamesToIndexedRecords.put(varName, indexesToDataRecord);
    }

    if (dataRecord == null) {
      // Removing an index that is absent does nothing; other indexes keep their numbers and are
      // not shifted.
      indexesToDataRecord.remove(index);
    } else {
      indexesToDataRecord.put(index, dataRecord);
    }
  }

  /**
   * Returns list of DataRecord for (contextId, varName) tuple, positionally
   * ordered according to the index values supplied in calls to
   * {@link #add(String,String,int,DataRecord)}.
   */
  public List<DataRecord> getVariable(String contextId, String varName) {
    LinkedHashMap<String, SortedMap<Integer, DataRecord>> varNamesToIndexedRecords = contextIdsToVars.get(contextId);

    if (varNamesToIndexedRecords == null) {
      return Collections.emptyList();
    }

    SortedMap<Integer, DataRecord> indexesToDataRecord = varNamesToIndexedRecords.get(varName);

    if (indexesToDataRecord == null) {
      return Collections.emptyList();
    }

    // Returns a copy, so later add calls do not change a list that was already returned; unknown
    // keys give an empty immutable list.
    return new LinkedList<DataRecord>(indexesToDataRecord.values());
  }

  /**
   * Processes {@code (context, var, collection of data records)} in the order
   * they were inserted.
   */
  public void process(TemporaryDataVisitor visitor) {
    for (Map.Entry<String, LinkedHashMap<String, SortedMap<Integer, DataRecord>>> contextIdsToVarsEntry : contextIdsToVars.entrySet()) {
      String contextId = contextIdsToVarsEntry.getKey();
      LinkedHashMap<String, SortedMap<Integer, DataRecord>> varNamesToIndexedRecords = contextIdsToVarsEntry.getValue();

      for (Map.Entry<String, SortedMap<Integer, DataRecord>> varNamesToIndexedRecordsEntry : varNamesToIndexedRecords.entrySet()) {
        String varName = varNamesToIndexedRecordsEntry.getKey();
        SortedMap<Integer, DataRecord> indexesToDataRecord = varNamesToIndexedRecordsEntry.getValue();

        // The visitor receives the live values view of the sorted map, not a copy, so it must not
        // change this map while iterating.
        visitor.visit(contextId, varName, indexesToDataRecord.values());
      }
    }
  }

  public interface TemporaryDataVisitor {

    void visit(String contextId, String varName,
        Collection<DataRecord> dataRecords);
  }
}
