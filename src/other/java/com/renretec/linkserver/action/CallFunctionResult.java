/*
 * Action result carrying the input table a function was called with and the table it returned;
 * either may be null, and CallFunctionActionImpl sets both to null when the user backs out.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.datatable.DataTable;

public class CallFunctionResult extends DefaultActionResult {

  private final DataTable input;
  private final DataTable output;

  public CallFunctionResult(DataTable input, DataTable output) {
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
