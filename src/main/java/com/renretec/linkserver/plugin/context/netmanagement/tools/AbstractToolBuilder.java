/*
 * Base builder that reads its name, description and parameters from a record in the configurator
 * format defined by AbstractToolGroup. Subclasses add the creation of the tool itself.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Abstract implementation of the {@link ToolBuilder}. Currently implemented methods: {@link #getDescription()} {@link #getName()} {@link #getParametersDataRecord(com.renretec.aggregate.common.datatable.DataRecord)} {@link #getParametersDataTable(com.renretec.aggregate.common.datatable.DataRecord)}
 */
public abstract class AbstractToolBuilder implements ToolBuilder {
  
  protected String name;
  protected String description;
  
  /**
   * Expects a record with the name and description fields of AbstractToolGroup's configurator
   * format; missing values stay null.
   */
  public AbstractToolBuilder(DataRecord specificationDataRecord) {
    super();
    name = specificationDataRecord.getString(AbstractToolGroup.FIELD_NAME);
    description = specificationDataRecord.getString(AbstractToolGroup.FIELD_DESCRIPTION);
  }
  
  @Override
  public String getDescription() {
    return description;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public DataRecord getParametersDataRecord(DataRecord specificationDataRecord) {
    // Uses the first record of the nested parameters table, which the basic configurator format
    // limits to exactly one record.
    return getParametersDataTable(specificationDataRecord).rec();
  }
  
  @Override
  public DataTable getParametersDataTable(DataRecord specificationDataRecord) {
    return specificationDataRecord.getDataTable(AbstractToolGroup.FIELD_PARAMETERS);
  }
  
}
