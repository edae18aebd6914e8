package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;

/**
 * Applies a new value of a device access setting (connection properties and the like).
 */
public interface AccessSettingReinizializer
{
  /**
   * @return true if the device must be reconnected and synchronized again
   */
  public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws ContextException, DataTableException;
}
