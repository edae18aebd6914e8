package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Template properties processor.
 */
public interface TemplatePropertiesProcessor
{
  /**
   * Processes the properties of a template.
   * 
   * @param properties the template properties to process
   * @return the processed properties
   */
  DataTable process(DataTable properties);
}
