/*
 * Holds the input table a function was called with and the table it returned, either of which may
 * be null.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.DefaultActionResult;
import com.renretec.aggregate.common.datatable.DataTable;

public class CallFunctionResult extends DefaultActionResult {
  private final DataTable input;
  private final DataTable output;

  public CallFunctionResult(final DataTable input, final DataTable output) {
    this.input = input;
    this.output = output;
  }

  public DataTable getInput() {
    return input;
  }

  public DataTable getOutput() {
    return output;
  }

}
