package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;

/**
 * Runs the action a reference points to (e.g. a widget's click) for a remote user.
 */
public interface ReferredActionExecutor
{
  /**
   * @return false if the reference names no action that could be run
   */
  boolean executeReferredAction(Reference ref, RemoteConnector connector, DataTable parameters);
}
