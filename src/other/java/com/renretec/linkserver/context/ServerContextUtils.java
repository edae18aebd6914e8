/*
 * Loads the stored "change" events recorded for one variable of a context between two dates and
 * returns each recorded value as a DataTable keyed by the event's creation time. The event DAO
 * returns events already sorted by creation time in the requested direction, and the LinkedHashMap
 * keeps that order. An event with no embedded "value" table is decoded from its "data" string
 * using the variable's current format instead.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.dao.DaoException;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class ServerContextUtils {

  /**
   * Returns an empty map when no event matches; throws ContextException as soon as an event lacks
   * an embedded value and no current format is known, even when that event has no record to
   * decode.
   */
  public static Map<Date, DataTable> getVariableHistory(CallerController caller, String context, String variable,
          Date fromDate, Date toDate, Integer maxResults, boolean sortAscending)
          throws DaoException, ContextException, DataTableException {
    EntityList entities = new EntityList(context, "change");
    Criterion variableCriterion = Restrictions
            .eq(PersistentEvent.createPersistentFieldName("variable"), variable);
    // The entity list limits the query to this context's "change" events, the criterion matches
    // the variable's persistent field, and results are sorted by "creationtime".
    List<Event> rawEvents = LinkServer.getDaoFactory().getEventDao().getEvents(caller,
            entities, null, fromDate, toDate, maxResults, "creationtime", sortAscending, variableCriterion);

    Map<Date, DataTable> history = new LinkedHashMap<Date, DataTable>();
    Context con = LinkServer.getContextManager().get(context, caller);
    // A missing context or variable definition leaves currentFormat null, which only matters for
    // events that need decoding.
    VariableDefinition vd = con != null ? con.getVariableDefinition(variable, caller) : null;
    TableFormat currentFormat = vd != null ? vd.getFormat() : null;      
    for (Event ev : rawEvents) {
      DataTable data = ev.getData().getRecordCount() > 0 ? ev.getData().rec().getDataTable("value") : null;

      // Using current format for variable if stored format is null
      if (data == null) {
        if (currentFormat == null) {
          throw new ContextException("Format not available for: " + (vd != null ? vd.toDetailedString() : variable) + " (" + ev.toString() + ")");
        }
        if (ev.getData().getRecordCount() == 0) {
          continue;
        }        
        data = new DataTable(currentFormat, ev.getData().rec().getString("data"), new ClassicEncodingSettings(false));
      }            
      // Two events with the same creation time share one map entry, which keeps its first position
      // but holds the later value.
      history.put(ev.getCreationtime(), data);
    }
    return history;
  }
}
