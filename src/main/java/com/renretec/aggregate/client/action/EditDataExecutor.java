package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.util.concurrent.Callable;

/**
 * Shows the command's table in a data table editor, docked or in a modal dialog. The dialog answers
 * with the edited table (remembered for the other entries of a batch when All was pressed), or with
 * no table when it was cancelled; a docked editor answers at once with no table.
 */
public class EditDataExecutor extends AbstractCommandExecutor
{
  private volatile DataTableEditorDialog dialog;
  
  public EditDataExecutor()
  {
    super(EditData.CMD_EDIT_DATA);
  }
  
  @Override
  public GenericActionResponse execute(final Operation originator, final GenericActionCommand cmd)
  {
    DataRecord rec = cmd.getParameters().rec();
    final DataTable data = rec.getDataTable(EditData.CF_DATA);
    final boolean useDockableFrame = rec.getBoolean(EditData.CF_USE_DOCKABLE_FRAME);
    // Older parameter formats without the field open the data read-only.
    final boolean readOnly = rec.hasField(EditData.CF_READ_ONLY) ? rec.getBoolean(EditData.CF_READ_ONLY) : true;
    final String iconId = rec.getString(EditData.CF_ICON_ID);
    final String helpId = rec.getString(EditData.CF_HELP_ID);
    final String help = rec.getString(EditData.CF_HELP);
    final String defaultContext = rec.getString(EditData.CF_DEFAULT_CONTEXT);
    
    final DataTableEditor editor = DefaultExecutors.invokeAndWait(new Callable<DataTableEditor>()
    {
      @Override
      public DataTableEditor call()
      {
        DataTableEditor editor = new DataTableEditor(DefaultExecutors.getOwner(), data, DefaultExecutors.getSettings(originator), readOnly);
        editor.setIconId(iconId);
        editor.getModel().setHelpId(helpId);
        editor.getModel().setHelpText(help);
        editor.getModel().setContextManager(originator.getContext().getContextManager());
        editor.getModel().setContext(DefaultExecutors.getContext(originator, defaultContext));
        // The dialog starts its editor when it runs.
        if (useDockableFrame)
        {
          editor.start();
        }
        return editor;
      }
    });
    
    if (useDockableFrame)
    {
      DefaultExecutors.showFrame("data", cmd.getTitle(), editor, cmd, InternalFrame.SIZE_GENERIC, helpId);
      return new GenericActionResponse(null, false, cmd.getRequestId());
    }
    
    int option = DefaultExecutors.invokeAndWait(new Callable<Integer>()
    {
      @Override
      public Integer call()
      {
        dialog = new DataTableEditorDialog(DefaultExecutors.getOwner(), cmd.getTitle(), true, cmd.isBatchEntry(), editor);
        if (helpId != null)
        {
          dialog.addHelpButton(helpId);
        }
        return dialog.run();
      }
    });
    
    if (option == OkCancelDialog.OK_OPTION || option == OkCancelDialog.ALL_OPTION)
    {
      return new GenericActionResponse(editor.getDataTable(), option == OkCancelDialog.ALL_OPTION, cmd.getRequestId());
    }
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
  
  @Override
  public void cancel()
  {
    DefaultExecutors.dispose(dialog);
  }
}
