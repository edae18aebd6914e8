/*
 * Collects rows from the "table" variable of every context matching users.*.devices.* within the
 * "remote" group. A row is kept only when each field in the parameters format equals that field in
 * the first parameters record. All rows go into one table whose format comes from the first such
 * variable found; null is returned if none is found.
 */
package com.renretec.linkserver.plugin.context.scripts.script_src;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.util.List;

public class VariableRowFilterScript implements Script {

  @Override
  public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {
    try {
      String mask = "users.*.devices.*";
      String group = "remote";
      List<Context> deviceContexts = ContextUtils.expandMaskToContexts(mask, environment.getScriptContext().getContextManager(), environment.getCallerController());
      DataTable result = null;
      for(Context deviceContext: deviceContexts){
        List<VariableDefinition> variables = deviceContext.getVariableDefinitions(environment.getCallerController(), group);
        for(VariableDefinition vd: variables){

          if (!vd.getName().equals("table")){continue;}
          if(result == null){
            // Clones the first found format and allows any number of records, from 0 up, so rows
            // from all devices fit.
            result = new DataTable(vd.getFormat().clone().setMinRecords(0).setMaxRecords(Integer.MAX_VALUE));
          }
          DataTable value = deviceContext.getVariable(vd.getName(), environment.getCallerController());
          for(DataRecord rec: value){
            boolean skip = false;
            // Every parameter field must match; one mismatch sets skip. With no parameter fields,
            // every row is kept.
            for (FieldFormat ff: parameters.getFormat()){
              if(!Util.equals(rec.getValue(ff.getName()),parameters.rec().getValue(ff.getName()))){
                skip =true;
              }
            }
            if(skip){continue;}
            result.addRecord(rec);
          }
        }
      }
      return result;
    } catch (ContextException ex){
      // Context errors become ScriptException with the same message.
      throw new ScriptException(ex.getMessage(),ex);
    }
  }
}
