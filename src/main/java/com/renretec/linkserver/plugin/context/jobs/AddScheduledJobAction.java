/*
 * Adds a scheduled job in two steps. First it asks the processor for a source context. Then it
 * offers that context's headless actions in a one-row selection table. The source context's path
 * and the chosen action name are packed into a two-field table and redirected to the jobs
 * context's "create" action, which continues the job creation. Every path through execute returns
 * null, and cancelling either prompt ends the action early.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prompts for parameters, then opens 'Create Scheduled Job' dialog for editing
 * and input of scheduler constraints.
 */
public class AddScheduledJobAction extends ServerActionDefinition
{

  public AddScheduledJobAction(String name, String description)
  {
    super(name, AddScheduledJobActionImpl.class);
    setDescription(description);
  }

  public static class AddScheduledJobActionImpl extends ServerAction
  {

    /**
     * Values are added by position, so the field order here (context path, then action name) must
     * match the order of the addString calls before the redirect.
     */
    private static final TableFormat JOB_CREATION_FORMAT = new TableFormat(1, 1);

    static
    {
      JOB_CREATION_FORMAT.addField("<context><S>");
      JOB_CREATION_FORMAT.addField("<action><S>");
    }

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      ServerContext jobsContext = getDefiningContext();

      // A null result means no source was chosen, and the action stops here.
      ServerContext fromContext = getProcessor().fetchDnDSourceContext(Cres.get().getString("conSelectSource"), this.getActionDefinition(), parameters, getCallerController());
      if (fromContext == null)
        return null;

      List<ActionDefinition> aDefs = fromContext.getActionDefinitions(getCallerController());
      // Non-headless definitions are removed in place through the iterator; removing them from
      // within a for-each loop would throw ConcurrentModificationException.
      for (Iterator<ActionDefinition> iter = aDefs.iterator(); iter.hasNext(); )
      {
        ActionDefinition ad = iter.next();

        if (!ad.isHeadless())
          iter.remove();
      }

      if (aDefs.isEmpty())
      {
        getProcessor().showMessage(jobsContext.getDescription(), Lsres.get().getString("schedCreateJobNoAction"));
        return null;
      }

      // The same name is used to create the field and to read the selection back, so both uses
      // must change together.
      String actionDefinitionFieldName = "adef";

      FieldFormat ff = FieldFormat.create(actionDefinitionFieldName, 'S');
      ff.setDescription(Cres.get().getString("action"));
      // LinkedHashMap keeps the choices in the same order as the remaining action definitions;
      // each key is the action name that is later passed on, and the shown text is its
      // description.
      Map<Object, String> selValues = new LinkedHashMap<Object, String>();
      for (ActionDefinition ad : aDefs)
      {
        selValues.put(ad.getName(), ad.getDescription());
      }
      ff.setSelectionValues(selValues);
      ff.setExtendableSelectionValues(false);

      TableFormat rf = new TableFormat(ff);
      // Min and max of one force exactly one record, which the single rec() read below relies on.
      rf.setMinRecords(1);
      rf.setMaxRecords(1);

      DataTable t = new DataTable(rf, true);

      // A null table means the dialog was cancelled.
      DataTable selectedTable = getProcessor().editData(jobsContext.getDescription(), t);
      if (selectedTable == null)
        return null;

      String selectedDefName = selectedTable.rec().getString(actionDefinitionFieldName);
      if (selectedDefName == null)
        return null;

      DataTable params = new DataTable(JOB_CREATION_FORMAT);
      params.addRecord().addString(fromContext.getPath()).addString(selectedDefName);
      // The "create" action receives the source path and the action name as its input.
      redirect(jobsContext, jobsContext.getActionDefinition("create"), new ServerActionInput(params));
      return null;
    }
  }
}
