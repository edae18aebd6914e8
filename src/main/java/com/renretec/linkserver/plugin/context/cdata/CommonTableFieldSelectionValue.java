/*
 * Pairs a stored value with the description shown for it, as a bean bound to
 * DataTableBuilding.SELECTION_VALUES_FORMAT; CommonTableField keeps a list of these for a field's
 * choices.
 */
package com.renretec.linkserver.plugin.context.cdata;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableBuilding;

/**
 * One selection value of a common table field: a stored value and the text shown for it.
 */
public class CommonTableFieldSelectionValue extends AggreGateBean
{
  private String value;
  private String description;
  
  public CommonTableFieldSelectionValue()
  {
    super(DataTableBuilding.SELECTION_VALUES_FORMAT);
  }
  
  public CommonTableFieldSelectionValue(DataRecord data)
  {
    super(DataTableBuilding.SELECTION_VALUES_FORMAT, data);
  }
  
  public CommonTableFieldSelectionValue(String value, String description)
  {
    // Chains to this() so the format is set before the two strings are stored; either may be null,
    // since nothing checks them.
    this();
    this.value = value;
    this.description = description;
  }
  
  public String getValue()
  {
    return value;
  }
  
  public void setValue(String value)
  {
    this.value = value;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
}
