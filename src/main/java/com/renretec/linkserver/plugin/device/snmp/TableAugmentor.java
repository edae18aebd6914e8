/*
 * Merges two DataTables row by row on their "entryIndex" string field. The constructor indexes
 * each table's records by that field and builds the merged format: the augmenting table's format
 * plus each augmentable field it lacks. getAugmentedTable emits one row per augmentable index,
 * filled from that record and then from the augmenting record with the same index. Augmenting
 * records without a match are appended after those rows. Within one table, a repeated index keeps
 * only the last record.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TableAugmentor {
	
	/**
	 * LinkedHashMaps keep indexes in first-seen order, so result rows follow the augmentable
	 * table's order.
	 */
	Map<String, DataRecord> augmentableRecordByIndex = new LinkedHashMap();
	Map<String, DataRecord> augmentingRecordByIndex = new LinkedHashMap();
	TableFormat             augmentedTableFormat;

	public TableAugmentor(DataTable augmentableDataTable,
			DataTable augmentingDataTable) {
		fillFrom(augmentableRecordByIndex, augmentableDataTable);
		fillFrom(augmentingRecordByIndex, augmentingDataTable);
		augmentedTableFormat = getAugmentedTableFormat(augmentableDataTable,
				augmentingDataTable);
	}

	private void fillFrom(Map<String, DataRecord> aMap, DataTable aDataTable) {
		for (DataRecord each : aDataTable) {
			String index = each.getString("entryIndex");
			aMap.put(index, each);
		}
	}

	public DataTable getAugmentedTable() {
		DataTable resultTable = new DataTable(augmentedTableFormat);
		// Usage flags start false for every augmenting index; the first pass marks matched ones
		// true, and the second pass appends only those still false.
		Map<String, Boolean> augmentingRecordUsage = prepareAugmentingRecordUsage();
		addAugmentableRecordsWithAugmentingFields(resultTable, augmentingRecordUsage);
		addOrphanAugmentingRecords(resultTable, augmentingRecordUsage);
		return resultTable;
	}

	private void addOrphanAugmentingRecords(DataTable resultTable,
			Map<String, Boolean> augmentingRecordUsage) {
		// The usage map is a HashMap, so orphan rows are appended in no defined order.
		for (String index : augmentingRecordUsage.keySet()) {
			if (augmentingRecordUsage.get(index) == true) {
				continue;
			}
			// orphan
			DataRecord newRecord = resultTable.addRecord();
			copyFieldsFromTo(augmentingRecordByIndex.get(index), newRecord);
		}
	}

	private void addAugmentableRecordsWithAugmentingFields(DataTable resultTable, Map<String, Boolean> augmentingRecordUsage) {
		for (String index : augmentableRecordByIndex.keySet()) {
			DataRecord newRecord = resultTable.addRecord();
			copyFieldsFromTo(augmentableRecordByIndex.get(index), newRecord);
			DataRecord augmentingRecord = augmentingRecordByIndex.get(index);
			if (augmentingRecord == null) {
				continue;
			}
			augmentingRecordUsage.put(index, true);
			// Copied second, so where both records share a field name the augmenting value wins.
			copyFieldsFromTo(augmentingRecord, newRecord);
		}
	}

	private Map<String, Boolean> prepareAugmentingRecordUsage() {
		Map<String, Boolean> augmentingRecordUsage = new HashMap<String, Boolean>();
		for (String key : augmentingRecordByIndex.keySet()) {
			augmentingRecordUsage.put(key, false);
		}
		return augmentingRecordUsage;
	}
	
	private void copyFieldsFromTo(DataRecord aRecord, DataRecord newRecord) {
		for (FieldFormat ff : aRecord.getFormat()) {
			newRecord.setValue(ff.getName(), aRecord.getValue(ff.getName()));
		}
	}

	public TableFormat getAugmentedTableFormat(DataTable augmentableDataTable, DataTable augmentingDataTable) {
		// Cloned so the augmenting table's own format is not altered by the added fields.
		TableFormat tableFormat = augmentingDataTable.getFormat().clone();
		int index = 0;
		for (FieldFormat ff : augmentableDataTable.getFormat()) {
			if (tableFormat.hasField(ff.getName()) == false) {
				// index counts every augmentable field, including skipped ones. With augmentable
				// [entryIndex, a, b] and augmenting [entryIndex, c], entryIndex is skipped, a is
				// added at 1 and b at 2.
				tableFormat.addField(ff, index);
			}
			index++;
		}
		
		return tableFormat;
	}
	
	
}
