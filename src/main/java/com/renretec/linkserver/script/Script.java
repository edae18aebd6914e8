package com.renretec.linkserver.script;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptException;

/**
 * This interface should be implemented by all scripts.
 */
public interface Script
{
  /**
   * Executes this script in specified <code>environment</code> with specified
   * <code>input</code> data. Environment provides access to caller.
   * 
   * @param environment
   *          script environment
   * @param input
   *          script input as data table
   * @return output of the script in a form of data table
   * @throws ScriptException
   *           if script execution failed
   */
  public DataTable execute(ScriptExecutionEnvironment environment, DataTable input) throws ScriptException;
}
