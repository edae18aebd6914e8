/*
 * Defines two server functions. One fires a chosen event several times on a context; the other
 * returns a table in an event's format, prefilled from existing data when given. The generation
 * input format binds the event choices to the selected context and binds the data field to a
 * utilities:eventData expression over the current context, event and data. During generation, each
 * fired event gets its own copy of the data, after per-field binding expressions have been
 * evaluated against that copy.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.linkserver.Server;

import java.util.LinkedList;
import java.util.List;

public class GenerateEventFunction
{
  public static final String F_GENERATE_EVENTS = "generateEvents";
  public static final String F_EVENT_DATA = "eventData";
  
  public static final String A_GENERATE_EVENTS = "generateEvents";
  
  public static final String FIF_GENERATE_EVENTS_COUNT = "count";
  public static final String FIF_GENERATE_EVENTS_CONTEXT = "context";
  public static final String FIF_GENERATE_EVENTS_EVENT = "event";
  public static final String FIF_GENERATE_EVENTS_LEVEL = "level";
  public static final String FIF_GENERATE_EVENTS_DATA = "data";
  public static final String FIF_GENERATE_EVENTS_BINDINGS = "bindings";
  public static final String FIF_GENERATE_EVENTS_BINDINGS_FIELD = "field";
  public static final String FIF_GENERATE_EVENTS_BINDINGS_EXPRESSION = "expression";
  
  public static final String FIF_GET_EVENT_DATA_CONTEXT = "context";
  public static final String FIF_GET_EVENT_DATA_EVENT = "event";
  public static final String FIF_GET_EVENT_DATA_EXISTING = "existing";
  
  /**
   * Two string columns: the target field of a binding, and the expression that computes its value.
   * An empty table of this format is the default for the bindings input field.
   */
  private static final TableFormat BINDINGS_FORMAT = new TableFormat();
  
  static
  {
    BINDINGS_FORMAT.addField("<" + FIF_GENERATE_EVENTS_BINDINGS_FIELD + "><S>");
    BINDINGS_FORMAT.addField("<" + FIF_GENERATE_EVENTS_BINDINGS_EXPRESSION + "><S><E=expression>");
  }
  
  public static final TableFormat FIFT_GENERATE_EVENTS = new TableFormat(1, 1);
  public static final TableFormat FIFT_GET_EVENT_DATA = new TableFormat(1, 1);
  
  static
  {
    FIFT_GENERATE_EVENTS.addField(FieldFormat.create("<" + FIF_GENERATE_EVENTS_COUNT + "><I><A=1><D=" + Cres.get().getString("count") + ">"));
    FIFT_GENERATE_EVENTS.addField(FieldFormat.create("<" + FIF_GENERATE_EVENTS_CONTEXT + "><S><D=" + Cres.get().getString("context") + "><E=context>"));
    FIFT_GENERATE_EVENTS.addField(FieldFormat.create("<" + FIF_GENERATE_EVENTS_EVENT + "><S><D=" + Cres.get().getString("event") + ">"));
    FieldFormat ff = FieldFormat.create("<" + FIF_GENERATE_EVENTS_LEVEL + "><I><A=2><D=" + Cres.get().getString("level") + ">");
    // The level field offers the event levels as its selectable values.
    ff.setSelectionValues(EventLevel.getSelectionValues());
    FIFT_GENERATE_EVENTS.addField(ff);
    FIFT_GENERATE_EVENTS.addField(FieldFormat.create("<" + FIF_GENERATE_EVENTS_DATA + "><T><D=" + Cres.get().getString("data") + ">"));
    ff = FieldFormat.create("<" + FIF_GENERATE_EVENTS_BINDINGS + "><T><D=Bindings>");
    ff.setDefault(new SimpleDataTable(BINDINGS_FORMAT));
    FIFT_GENERATE_EVENTS.addField(ff);
    
    // The event field's choices are computed from the events of the context named in the context
    // field.
    String ref = FIF_GENERATE_EVENTS_EVENT + "#choices";
    String exp = "{utilities:eventsByMask('{" + FIF_GENERATE_EVENTS_CONTEXT + "}')}";
    FIFT_GENERATE_EVENTS.addBinding(ref, exp);
    
    // The data field is bound to an expression that receives the current context, event and data
    // values, so data already entered can be passed along when the event changes.
    ref = FIF_GENERATE_EVENTS_DATA;
    exp = "{utilities:eventData('{" + FIF_GENERATE_EVENTS_CONTEXT + "}', '{" + FIF_GENERATE_EVENTS_EVENT + "}', '{" + FIF_GENERATE_EVENTS_DATA + "}')}";
    FIFT_GENERATE_EVENTS.addBinding(ref, exp);
    
    FIFT_GET_EVENT_DATA.addField("<" + FIF_GET_EVENT_DATA_CONTEXT + "><S>");
    FIFT_GET_EVENT_DATA.addField("<" + FIF_GET_EVENT_DATA_EVENT + "><S>");
    // The existing table may be absent; GetEventDataImplementation copies from it only when it is
    // not null.
    FIFT_GET_EVENT_DATA.addField("<" + FIF_GET_EVENT_DATA_EXISTING + "><T><F=N>");
  }
  
  /**
   * Reads count, context path, event name, level, data and bindings from the single input record,
   * then fires the event count times. A count of zero or less fires nothing.
   */
  public static class GenerateImplementation implements FunctionImplementation
  {
    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
      try
      {
        DataRecord rec = parameters.rec();
        
        int count = rec.getInt(FIF_GENERATE_EVENTS_COUNT);
        String context = rec.getString(FIF_GENERATE_EVENTS_CONTEXT);
        String event = rec.getString(FIF_GENERATE_EVENTS_EVENT);
        int level = rec.getInt(FIF_GENERATE_EVENTS_LEVEL);
        DataTable data = rec.getDataTable(FIF_GENERATE_EVENTS_DATA);
        DataTable bindingsTable = rec.getDataTable(FIF_GENERATE_EVENTS_BINDINGS);
        
        List<Binding> bindings = new LinkedList<>();
        
        // Each bindings row becomes a Binding. Its target field name is later read back through
        // getTarget().getField().
        for (DataRecord br : bindingsTable)
          bindings.add(new Binding(br.getString(FIF_GENERATE_EVENTS_BINDINGS_FIELD), br.getString(FIF_GENERATE_EVENTS_BINDINGS_EXPRESSION)));
        
        // Both lookups pass the caller. A null result from either ends the call with a
        // ContextException that names the context path or event.
        Context eventContext = Server.getContextManager().get(context, caller);
        
        if (eventContext == null)
          throw new ContextException(Cres.get().getString("conNotAvail") + context);
        
        EventDefinition ed = eventContext.getEventDefinition(event, caller);
        
        if (ed == null)
          throw new ContextException(Cres.get().getString("conEvtNotAvail") + event);
        
        // One evaluator is reused for every iteration. Its default resolver is pointed at each new
        // copy, so binding expressions refer to fields of the event being built.
        Evaluator evaluator = new Evaluator((ContextManager) Server.getContextManager(), eventContext, null, caller);
        
        for (int i = 0; i < count; i++)
        {
          // Cloning per iteration keeps binding results of one event out of the next and leaves
          // the input data untouched. With count 3 and one binding, three clones are made, the
          // expression runs three times and three events fire.
          DataTable currentData = data.clone();
          evaluator.getDefaultResolver().setDefaultTable(currentData);
          
          // Bindings run in table order on the same record, so a later expression sees values
          // already set by earlier ones.
          for (Binding binding : bindings)
          {
            Object value = evaluator.evaluate(binding.getExpression());
            currentData.rec().setValue(binding.getTarget().getField(), value);
          }
          
          eventContext.fireEvent(event, level, currentData);
        }
        
        // The function returns no table; its only effect is the fired events.
        return null;
      }
      catch (Exception ex)
      {
        // Every failure, including the ContextExceptions thrown above, is wrapped once more in a
        // new ContextException.
        throw new ContextException(ex);
      }
    }
  }
  
  /**
   * Returns a one-record table in the named event's fixed format. Values from the existing table
   * are copied in when it is supplied.
   */
  public static class GetEventDataImplementation implements FunctionImplementation
  {
    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
      try
      {
        String context = parameters.rec().getString(FIF_GET_EVENT_DATA_CONTEXT);
        String event = parameters.rec().getString(FIF_GET_EVENT_DATA_EVENT);
        DataTable existing = parameters.rec().getDataTable(FIF_GET_EVENT_DATA_EXISTING);
        
        Context eventContext = Server.getContextManager().get(context, caller);
        
        if (eventContext == null)
          throw new ContextException(Cres.get().getString("conNotAvail") + context);
        
        EventDefinition ed = eventContext.getEventDefinition(event, caller);
        
        if (ed == null)
          throw new ContextException(Cres.get().getString("conEvtNotAvail") + event);
        
        // A null format is reported as a dynamic format, because no fixed format is available to
        // build the result from.
        if (ed.getFormat() == null)
          throw new ContextException("Event has dynamic format: " + event);
        
        DataTable res = new SimpleDataTable(ed.getFormat(), true);
        
        // Copies the supplied table into the new one, so values chosen earlier carry over into the
        // event's format.
        if (existing != null)
          DataTableReplication.copy(existing, res);
        
        return res;
      }
      catch (Exception ex)
      {
        throw new ContextException(ex);
      }
    }
  }
}
