/*
 * Collects rows from every context that matches a fixed device mask, taking them from each
 * variable definition named "table", and keeps a row only if it equals the input's first record in
 * every field of the input format. The environment supplies the context manager that expands the
 * mask and the caller controller passed to every context call. The output format is copied from
 * the first matching definition. Any ContextException is rethrown as a ScriptException.
 */
package com.renretec.linkserver.script_src;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.util.List;

public class VariableRowFilterScript implements Script
{
  @Override
  public DataTable execute(ScriptExecutionEnvironment env, DataTable input) throws ScriptException {
    try {
      
      String devicesPath = "users.*.devices.*";
      String variable = "remote";
      
      List<Context> contexts = ContextUtils.expandMaskToContexts(devicesPath, env.getScriptContext().getContextManager(), env.getCallerController());
      
      DataTable result = null;
      
      for (Context context : contexts) {
        // Definitions are requested with the "remote" argument, and only those named "table" are
        // used below.
        List<VariableDefinition> variableDefinitions = context.getVariableDefinitions(env.getCallerController(), variable);
        for (VariableDefinition vd : variableDefinitions) {
          if (!(vd.getName().equals("table"))){
            continue;
          }
          if (result == null) {
            // The record limits are widened to 0..Integer.MAX_VALUE so the result can take any
            // number of filtered rows, whatever limits the definition itself sets.
            result = new SimpleDataTable(vd.getFormat().clone().setMinRecords(0).setMaxRecords(Integer.MAX_VALUE));
          }
          DataTable vn = context.getVariable(vd.getName(), env.getCallerController());
          for (DataRecord rec : vn) {
            boolean skip = false;
            for (FieldFormat ff : input.getFormat()) {
              // Field names come from the input format, so an input with no fields lets every row
              // through, and one differing field is enough to drop a row.
              if (!Util.equals(rec.getValue(ff.getName()), input.rec().getValue(ff.getName()))) {
                skip = true;
              }
            }
            if (!skip){
              result.addRecord(rec);
            }
          }
        }
      }
      // This stays null when no matched context has a definition named "table".
      return result;
    }
    catch (ContextException ex) {
      throw new ScriptException(ex.getMessage(), ex);
    }
  }
}
