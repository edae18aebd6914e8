/*
 * Collects the "services" variable record of every context that matches the mask built by
 * deviceContextName from two wildcards, and returns them all in one table. Contexts without that
 * variable definition are skipped, and the table's format is taken from the first record found.
 */
package com.renretec.linkserver.plugin.context.netmanagement.services;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

import java.util.List;

public class ServicesStatusFunction implements FunctionImplementation {
  
  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request,
      DataTable parameters) throws ContextException {
    
    String mask = ContextUtils.deviceContextName("*", "*");
    List<Context> cons = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), caller);
    
    DataTable data = null;
    
    for (Context cur : cons) {
      
      if (cur.getVariableDefinition("services") == null) {
        continue;
      }
      
      DataRecord curRec = cur.getVariable("services", caller).rec();
      
      // The first record's format is cloned and its record limits are opened to
      // 0..Integer.MAX_VALUE, so the records of all later contexts can be added to the same table.
      if (data == null) {
        data = new DataTable(curRec.getFormat().clone().setMinRecords(0).setMaxRecords(Integer.MAX_VALUE));
      }
      
      data.addRecord(curRec);
    }
    
    // Stays null when no matched context defines "services", including when the mask matches
    // nothing.
    return data;
  }
}
