/*
 * Walks the stored history of one variable as pairs of timestamp and value table. The constructor
 * resolves the entity's context and its "utilities" child, fills a parameter record and calls
 * "variableHistory" once; hasNext() and next() then step through the records of the returned
 * table. All history is therefore fetched when the iterator is built, not lazily.
 */
package com.renretec.linkserver.aggregation;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.linkserver.context.UtilitiesContext;

import java.util.Date;
import java.util.Iterator;

public final class RawVariableHistoryIterator implements Iterator<Pair<Date, DataTable>>
{
  private final Iterator<DataRecord> historyTableIterator;
  
  public RawVariableHistoryIterator(final ServerContextManager cm, final CallerController caller, final EntityReference entityRef, 
      final Date startDate, final Date endDate) throws ContextException
  {
    final Context context = cm.get(entityRef.getContext(), caller);
    // The utilities context is resolved relative to the entity's context rather than the server
    // root.
    final Context utilitiesContext = context.get("utilities", caller);

    final DataRecord parameters = new DataRecord(UtilitiesContext.FIFT_VARIABLE_HISTORY);
    // When the utilities context is distributed, the remote path is sent so the function can
    // locate the variable.
    parameters.setValue("context", utilitiesContext.isDistributed() ? 
        context.getRemotePath() : context.getPath());
    parameters.setValue("variable", entityRef.getEntity());
    parameters.setValue("fromDate", startDate);
    parameters.setValue("toDate", endDate);
    // dataAsTable makes each value arrive as a nested table, which next() reads from field 1.
    parameters.setValue("dataAsTable", true);
    // A null limit together with ascending sort returns every record in the interval, oldest
    // first.
    parameters.setValue("limit", null);
    parameters.setValue("sortAscending", true);
    
    historyTableIterator = utilitiesContext.callFunction("variableHistory", caller, parameters.wrap()).iterator();
  }
  
  public RawVariableHistoryIterator(final ServerContextManager cm, final CallerController caller, final EntityReference entityRef, 
      final DateInterval dateInterval) throws ContextException
  {
    // Needs a non-null interval; either date inside it may be null, and the dates are passed on
    // unchanged.
    this(cm, caller, entityRef, dateInterval.getStartDate(), dateInterval.getEndDate());
  }

  @Override
  public boolean hasNext()
  {
    return historyTableIterator.hasNext();
  }

  @Override
  public Pair<Date, DataTable> next()
  {
    final DataRecord record = historyTableIterator.next();

    // First field holds the timestamp, second the variable value
    return new Pair<Date, DataTable>(record.getDate(0), record.getDataTable(1));
  }
  
}
