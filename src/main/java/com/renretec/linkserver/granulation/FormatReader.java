/*
 * Turns a data table describing a table format into a TableFormat using the aggregate library's
 * DataTableBuilding with classic encoding settings. Any ContextException is logged and turned into
 * a null result.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;

public class FormatReader {
	
	
	public TableFormat readFrom(DataTable formatDataTable) {
		try {
			return DataTableBuilding.createTableFormat(formatDataTable, new ClassicEncodingSettings(true), true);
		} catch (ContextException ex) {
			Log.GRANULATION.info("Exception while reading format from " + formatDataTable + ": " + ex.getMessage(), ex);
			return null;
		}
	}
	
	
}
