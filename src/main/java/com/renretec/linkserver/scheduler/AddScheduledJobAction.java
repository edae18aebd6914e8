/*
 * Creates a scheduled job by letting the user pick a source context and one of its headless
 * actions, then passes that choice to the jobs context's "create" action. The outer class only
 * binds a name and description to the nested implementation. The implementation runs on the jobs
 * context: it asks the processor for the source context, filters that context's actions, shows a
 * one-row selection table and redirects with a context/action record. Every cancellation or empty
 * step returns null, and no job is created.
 */
package com.renretec.linkserver.scheduler;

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

public class AddScheduledJobAction extends ServerActionDefinition
{

	public static class AddScheduledJobActionImpl extends ServerAction
	{
		/**
		 * The job-creation input has exactly one record: the source context path, then the chosen
		 * action name. The static block adds the fields once when the class loads, and the
		 * addString calls below depend on this field order.
		 */
		private static final TableFormat JOB_CREATION_FORMAT = new TableFormat(1, 1);

		static
		{
			JOB_CREATION_FORMAT.addField("<context><S>");
			JOB_CREATION_FORMAT.addField("<action><S>");
		}

		@Override
		public ActionResult execute(final ServerActionInput parameters) throws ContextException
		{
			final ServerContext jobsContext = this.getDefiningContext();

			// Only input with exactly one record continues; any other record count silently does
			// nothing.
			if (parameters.getData().getRecordCount() != 1)
				return null;

			final ServerContext fromContext = this.getProcessor().fetchDnDSourceContext(Cres.get().getString("conSelectSource"), this.getActionDefinition(), parameters,
					this.getCallerController());
			if (fromContext == null)
				return null;

			final List<ActionDefinition> aDefs = fromContext.getActionDefinitions(this.getCallerController());
			final Iterator<ActionDefinition> iter = aDefs.iterator();
			// Non-headless actions are removed from the fetched list through the iterator, so only
			// actions that can run without a user are offered.
			while (iter.hasNext())
			{
				final ActionDefinition ad = iter.next();
				if (!ad.isHeadless())
					iter.remove();
			}

			if (aDefs.isEmpty())
			{
				this.getProcessor().showMessage(jobsContext.getDescription(), Lsres.get().getString("schedCreateJobNoAction"));
				return null;
			}

			final String actionDefinitionFieldName = "adef";
			final FieldFormat ff = FieldFormat.create(actionDefinitionFieldName, 'S');
			ff.setDescription(Cres.get().getString("action"));
			// LinkedHashMap keeps the actions in their listed order. Each entry pairs an action
			// name (the stored value) with its description (the shown text), and turning off
			// extendable values limits the choice to these names.
			final Map<Object, String> selValues = new LinkedHashMap<>();
			for (final ActionDefinition ad : aDefs)
				selValues.put(ad.getName(), ad.getDescription());
			ff.setSelectionValues(selValues);
			ff.setExtendableSelectionValues(false);
			final TableFormat rf = new TableFormat(ff);
			// Min and max of 1 mean the editor returns exactly one row, and rec() below reads that
			// row.
			rf.setMinRecords(1);
			rf.setMaxRecords(1);

			final DataTable t = new DataTable(rf, true);

			final DataTable selectedTable = this.getProcessor().editData(jobsContext.getDescription(), t);
			if (selectedTable == null)
				return null;

			final String selectedDefName = selectedTable.rec().getString(actionDefinitionFieldName);
			if (selectedDefName == null)
				return null;

			final DataTable params = new DataTable(JOB_CREATION_FORMAT);
			params.addRecord().addString(fromContext.getPath()).addString(selectedDefName);
			// The redirect hands the record to the jobs context's "create" action as its input;
			// this action itself returns no result.
			this.redirect(jobsContext, jobsContext.getActionDefinition("create"), new ServerActionInput(params));

			return null;
		}

	}

	public AddScheduledJobAction(final String name, final String description)
	{
		super(name, AddScheduledJobActionImpl.class);

		this.setDescription(description);
	}
}
