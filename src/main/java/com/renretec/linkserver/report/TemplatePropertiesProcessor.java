package com.renretec.linkserver.report;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Processes a table of template properties.
 */
public interface TemplatePropertiesProcessor
{

	/**
	 * Processes the properties and returns the resulting table of properties.
	 * 
	 * @param properties the original properties table
	 * @return the processed properties table
	 */
	DataTable process(DataTable properties);

}
