/*
 * Adapts ImportExportHelper to the server by forwarding each data-edit request, title and table
 * unchanged, to the ServerActionCommandProcessor given at construction, and returns whatever table
 * that processor gives back.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ImportExportHelper;
import com.renretec.linkserver.action.ServerActionCommandProcessor;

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
    return processor.editData(title, data);
  }
}
