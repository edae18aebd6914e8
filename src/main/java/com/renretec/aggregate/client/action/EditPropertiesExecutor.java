/*
 * Reads the command's parameters, resolves the target context and any slave contexts through
 * DefaultExecutors.getContext, and builds a PropertiesEditor inside
 * DefaultExecutors.invokeAndWait, which hands the callable's result back to this thread. The
 * editor is then either run and shown in a docked frame, or passed to a modal PropertiesDialog
 * whose option this method waits for. The answer is always a one-record table of format
 * RFT_EDIT_PROPERTIES, not a batch answer. The dialog field is shared with cancel, which disposes
 * whichever dialog this executor last created.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.gui.dialog.PropertiesDialog;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Edits properties of the command's context (and its slaves) in a properties editor, docked or in a
 * modal dialog. The answer says "saved" when the dialog was closed by OK, else "closed".
 */
public class EditPropertiesExecutor extends AbstractCommandExecutor
{
  /**
   * Written inside the dialog callable and read by cancel, which may run on another thread, hence
   * volatile; it stays null in docked mode and until the dialog is built.
   */
  private volatile PropertiesDialog dialog;
  
  public EditPropertiesExecutor()
  {
    super(EditProperties.CMD_EDIT_PROPERTIES);
  }
  
  @Override
  public GenericActionResponse execute(final Operation originator, final GenericActionCommand cmd)
  {
    DataRecord rec = cmd.getParameters().rec();
    final Context context = DefaultExecutors.getContext(originator, rec.getString(EditProperties.CF_CONTEXT));
    // A context the user cannot reach gets an empty answer and nothing is shown.
    if (context == null)
    {
      return new GenericActionResponse(null, false, cmd.getRequestId());
    }
    final boolean readOnly = rec.getBoolean(EditProperties.CF_READ_ONLY);
    final boolean dynamic = rec.getBoolean(EditProperties.CF_DYNAMIC);
    final boolean useDockableFrame = rec.getBoolean(EditProperties.CF_USE_DOCKABLE_FRAME);
    final boolean singleWindowMode = rec.getBoolean(EditProperties.CF_SINGLE_WINDOW_MODE);
    final boolean async = rec.getBoolean(EditProperties.CF_ASYNC);
    final String propertiesGroup = rec.getString(EditProperties.CF_PROPERTIES_GROUP);
    final DataTable properties = rec.getDataTable(EditProperties.CF_PROPERTIES);
    
    // Slave contexts that do not resolve are skipped silently, so the list can be shorter than the
    // table; a missing slaves table leaves it empty.
    final List<Context> slaves = new LinkedList<Context>();
    DataTable slavesTable = rec.getDataTable(EditProperties.CF_SLAVES);
    if (slavesTable != null)
    {
      for (DataRecord slaveRec : slavesTable)
      {
        Context slave = DefaultExecutors.getContext(originator, slaveRec.getString(EditProperties.CF_SLAVES_CONTEXT));
        if (slave != null)
        {
          slaves.add(slave);
        }
      }
    }
    
    final PropertiesEditor editor = DefaultExecutors.invokeAndWait(new Callable<PropertiesEditor>()
    {
      @Override
      public PropertiesEditor call()
      {
        // A group wins over the list; without either the editor shows all properties.
        if (propertiesGroup != null || properties == null)
        {
          return new PropertiesEditor(DefaultExecutors.getOwner(), context, slaves, DefaultExecutors.getSettings(originator), readOnly, singleWindowMode, dynamic, async, propertiesGroup);
        }
        // Each record adds its property name in table order; an empty properties table yields an
        // empty array, passed as is rather than falling back to the group constructor.
        List<String> list = new LinkedList<String>();
        for (DataRecord propertyRec : properties)
        {
          list.add(propertyRec.getString(EditProperties.CF_PROPERTIES_PROPERTY));
        }
        return new PropertiesEditor(DefaultExecutors.getOwner(), context, slaves, DefaultExecutors.getSettings(originator), readOnly, singleWindowMode, dynamic, async,
            list.toArray(new String[list.size()]));
      }
    });
    
    // Docked mode keeps this value, so it always answers closed, because nothing waits there for
    // the user to finish.
    String result = ActionUtils.RESPONSE_CLOSED;
    if (useDockableFrame)
    {
      // Only the docked path runs the editor here; in dialog mode the editor goes to the dialog
      // without this call.
      DefaultExecutors.invokeAndWait(new Callable<Void>()
      {
        @Override
        public Void call()
        {
          editor.run();
          return null;
        }
      });
      DefaultExecutors.showFrame("properties", cmd.getTitle(), editor, cmd, InternalFrame.SIZE_GENERIC, null);
    }
    else
    {
      int option = DefaultExecutors.invokeAndWait(new Callable<Integer>()
      {
        @Override
        public Integer call()
        {
          dialog = new PropertiesDialog(DefaultExecutors.getOwner(), cmd.getTitle(), true, editor);
          return dialog.run();
        }
      });
      // Any other option, including cancel, leaves the result as RESPONSE_CLOSED.
      if (option == OkCancelDialog.OK_OPTION)
      {
        result = ActionUtils.RESPONSE_SAVED;
      }
    }
    
    // The record holds the result string followed by a null data table, so the edited property
    // values themselves are not part of the answer.
    DataTable response = new SimpleDataTable(EditProperties.RFT_EDIT_PROPERTIES);
    response.addRecord().addString(result).addDataTable(null);
    return new GenericActionResponse(response, false, cmd.getRequestId());
  }
  
  @Override
  public void cancel()
  {
    // Disposes the last dialog built by execute; in docked mode, or before the dialog exists, the
    // field is still null.
    DefaultExecutors.dispose(dialog);
  }
}
