/*
 * Opens help for a help id and counts as enabled only while the help file for that id exists.
 */
package com.renretec.aggregate.client.operation;

import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;

import java.io.File;

public class ShowHelpOperation extends AbstractOperation
{
  private String helpId;
  
  public ShowHelpOperation(Context context, String helpId)
  {
    super("show_help", Cres.get().getString("help"), "cm_help", null, context);
    
    this.helpId = helpId;
  }
  
  @Override
  public boolean isEnabled()
  {
    // The file is checked on every call, so enablement follows the file appearing or disappearing.
    return new File(ClientUtils.getHelpFilePath(helpId)).exists();
  }
  
  @Override
  public void execute(DataTable params)
  {
    // The params table is ignored.
    ClientUtils.showHelp(helpId);
  }
}
