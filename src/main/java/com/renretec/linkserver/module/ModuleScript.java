/*
 * Contract for module scripts: take parameters, return a DataTable.
 */
package com.renretec.linkserver.module;

import com.renretec.aggregate.common.datatable.DataTable;

public interface ModuleScript {

  DataTable execute(ModuleScriptParameters data) throws Exception;
  
}
