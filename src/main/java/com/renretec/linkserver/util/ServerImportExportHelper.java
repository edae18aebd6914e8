/*
 * Adapts the shared import/export helper to the server: every data-editing request is sent to the
 * ServerActionCommandProcessor given at construction.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ImportExportHelper;

public class ServerImportExportHelper extends ImportExportHelper
{
  private final ServerActionCommandProcessor processor;
  
  public ServerImportExportHelper(ServerActionCommandProcessor processor)
  {
    this.processor = processor;
  }
  
  @Override
  protected DataTable editData(String title, DataTable data) throws AggreGateException
  {
    // The processor's result is returned as is, so the base helper sees exactly what the editor
    // produced.
    return processor.editData(title, data);
  }
}
