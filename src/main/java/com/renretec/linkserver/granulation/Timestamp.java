/*
 * Holds a Date reference and can convert it into a DataTable for use in expressions.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;

import java.util.Collections;
import java.util.Date;

public class Timestamp {
	public Timestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The list has exactly one element, the stored Date, and DataTableUtils turns it into a table.
	 */
	public DataTable toDataTable() {
		return DataTableUtils.wrapToTable(Collections.singletonList(timestamp));
	}

	@Override
	public String toString() {
		return "Timestamp :" + timestamp;
	}

	public Date value() {
		return timestamp;
	}

	private final Date timestamp;
}
