/*
 * Contract for anything that can create an alert and place it in a given group;
 * GroupedAlertBuilder calls it once per description.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.group.Group;

public interface AlertDescription
{
  public void createAlert(Group group) throws DataTableException, ContextException;
}
