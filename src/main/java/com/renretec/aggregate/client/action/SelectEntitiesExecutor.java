/*
 * Reads context types, a root, default and expanded context, and seven boolean flags from the
 * command, then builds an EntitySelector inside DefaultExecutors.invokeAndWait. A modal
 * EntitySelectorDialog runs it, with the command's batch-entry flag passed through. The chosen
 * references come back as strings, one per record, and an ALL answer is reported as a batch
 * answer. The dialog field is shared with cancel, which disposes the dialog last built here.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.dialog.EntitySelectorDialog;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.SelectEntities;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.component.entityselector.EntitySelector;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lets the user pick contexts or entities in an entity selector dialog and answers with one
 * reference a record; an empty table when the dialog was cancelled.
 */
public class SelectEntitiesExecutor extends AbstractCommandExecutor
{
  /**
   * Written inside the dialog callable and read by cancel, which may run on another thread, hence
   * volatile; null until the dialog is built.
   */
  private volatile EntitySelectorDialog dialog;
  
  public SelectEntitiesExecutor()
  {
    super(SelectEntities.CMD_SELECT_ENTITIES);
  }
  
  @Override
  public GenericActionResponse execute(final Operation originator, final GenericActionCommand cmd)
  {
    final DataRecord rec = cmd.getParameters().rec();
    final ContextManager cm = originator.getContext().getContextManager();
    
    // No types table means contexts of every type.
    List<String> types = null;
    DataTable typesTable = rec.getDataTable(SelectEntities.CF_TYPES);
    if (typesTable != null)
    {
      // Types are kept in table order; an empty types table gives an empty list, which is passed
      // as is and not treated like a missing table here.
      types = new LinkedList<String>();
      for (DataRecord typeRec : typesTable)
      {
        types.add(typeRec.getString(SelectEntities.CF_TYPES_TYPE));
      }
    }
    final List<String> contextTypes = types;
    Context root = DefaultExecutors.getContext(originator, rec.getString(SelectEntities.CF_ROOT));
    // A root that is absent or does not resolve falls back to the context manager's root.
    final Context rootContext = root != null ? root : cm.getRoot();
    final Context defaultContext = DefaultExecutors.getContext(originator, rec.getString(SelectEntities.CF_DEFAULT));
    final Context expandedContext = DefaultExecutors.getContext(originator, rec.getString(SelectEntities.CF_EXPANDED));
    
    final EntitySelector selector = DefaultExecutors.invokeAndWait(new Callable<EntitySelector>()
    {
      @Override
      public EntitySelector call()
      {
        // The flags are read inside the callable from the final record, and their order must match
        // the constructor's parameters: contexts, masks, variables, functions, events, fields,
        // then single selection.
        return new EntitySelector(DefaultExecutors.getOwner(), cm, contextTypes, rootContext, defaultContext, expandedContext, rec.getBoolean(SelectEntities.CF_SHOW_CONTEXTS),
            rec.getBoolean(SelectEntities.CF_ALLOW_MASKS), rec.getBoolean(SelectEntities.CF_SHOW_VARIABLES), rec.getBoolean(SelectEntities.CF_SHOW_FUNCTIONS),
            rec.getBoolean(SelectEntities.CF_SHOW_EVENTS), rec.getBoolean(SelectEntities.CF_SHOW_FIELDS), rec.getBoolean(SelectEntities.CF_SINGLE_SELECTION));
      }
    });
    
    int option = DefaultExecutors.invokeAndWait(new Callable<Integer>()
    {
      @Override
      public Integer call()
      {
        dialog = new EntitySelectorDialog(DefaultExecutors.getOwner(), cmd.getTitle(), cmd.isBatchEntry(), selector);
        return dialog.run();
      }
    });
    
    DataTable response = new SimpleDataTable(SelectEntities.RFT_SELECT_ENTITIES);
    // ALL collects the selection just like OK; for example two selected references give two
    // records, while a cancelled dialog leaves an empty table of the same format.
    if (option == OkCancelDialog.OK_OPTION || option == OkCancelDialog.ALL_OPTION)
    {
      for (Reference ref : selector.getSelection())
      {
        response.addRecord().addString(ref.toString());
      }
    }
    // The batch flag is true only for ALL, with or without selected entries.
    return new GenericActionResponse(response, option == OkCancelDialog.ALL_OPTION, cmd.getRequestId());
  }
  
  @Override
  public void cancel()
  {
    DefaultExecutors.dispose(dialog);
  }
}
