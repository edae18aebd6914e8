/*
 * Turns each traced value into a "trace" event fired on the given context, so expression tracing
 * shows up in that context's event stream. The constructor makes sure the context defines that
 * event before any value is traced. Each trace call then sends the value's string form and the
 * message as the two fields of one event record.
 */
package com.renretec.aggregate.common.expression.util;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Reports traced values as "trace" events of a context, defining that event in the context if it
 * lacks it.
 */
public class ContextExpressionTracer implements Tracer
{
  public static final String E_TRACE = "trace";
  
  public static final String EF_TRACE_VALUE = "value";
  public static final String EF_TRACE_MESSAGE = "message";
  
  /**
   * Both fields accept null, so a null value or a missing message can still be reported.
   */
  public static final TableFormat EFT_TRACE = new TableFormat(1, 1);
  
  static
  {
    EFT_TRACE.addField(FieldFormat.create(EF_TRACE_VALUE, 'S', "Value").setNullable(true));
    EFT_TRACE.addField(FieldFormat.create(EF_TRACE_MESSAGE, 'S', "Message").setNullable(true));
  }
  
  private final Context context;
  
  /**
   * The caller is not needed: events are fired on behalf of the context itself.
   */
  public ContextExpressionTracer(Context context, CallerController caller)
  {
    this.context = context;
    
    // The definition is added only when it is absent, so several tracers on the same context share
    // one event definition.
    if (context.getEventDefinition(E_TRACE) == null)
    {
      context.addEventDefinition(new EventDefinition(E_TRACE, EFT_TRACE, "Expression Tracing", null));
    }
  }
  
  public void trace(Object value, String message)
  {
    try
    {
      // Values are stringified to match the 'S' field type, and null stays null. The array order
      // must match the field order: value first, then message.
      context.fireEvent(E_TRACE, new Object[] { value != null ? value.toString() : null, message });
    }
    catch (Exception ex)
    {
      // Failures are logged rather than rethrown, so a tracing problem never escapes into the code
      // that called trace.
      Log.EXPRESSIONS.warn("Failed to trace value '" + value + "' (" + message + ") in context '" + context.getPath() + "'", ex);
    }
  }
}
