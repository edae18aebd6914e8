/*
 * Describes one chart series fed by an event as an EntitySeries row. A static table format holds
 * name, context, event, expression and aggregation fields. Bindings fill the event choices and the
 * expression-editor options from the context and event values. Constructors either use that format
 * or wrap an existing record.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.util.EntitySeries;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.util.Aggregation;
import com.renretec.aggregate.common.widget.Res;

public class EventSeries extends EntitySeries
{
  public static final TableFormat FORMAT = new TableFormat(true);
  
  static
  {
    // The name field's V spec is given 1 and Integer.MAX_VALUE as its bounds.
    FORMAT.addField("<name><S><F=K><A=Data><D=" + Cres.get().getString("name") + "><V=<L=1 " + Integer.MAX_VALUE + ">>");
    FORMAT.addField("<context><S><D=" + Cres.get().getString("context") + "><E=context>");
    FORMAT.addField("<entity><S><F=E><D=" + Cres.get().getString("event") + ">");
    FORMAT.addField("<expression><S><D=" + Cres.get().getString("expression") + "><E=expression>");
    FieldFormat aggregation = FieldFormat.create("<aggregation><I><A=0><D=" + Res.get().getString("chAggregation") + ">");
    // The aggregation field offers the selection values supplied by Aggregation.
    aggregation.setSelectionValues(Aggregation.getSelectionValues());
    FORMAT.addField(aggregation);
    String ref = "entity#choices";
    String exp = "{utilities:eventsByMask('absolute({context})')}";
    // The entity field's choices come from this expression, which reads the context field through
    // {context}.
    FORMAT.addBinding(ref, exp);
    FORMAT.addBinding("expression#options", "expressionEditorOptions(absolute({context}), {entity}, 4)");
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
  }
  
  public EventSeries()
  {
    super(FORMAT);
  }
  
  public EventSeries(DataRecord data)
  {
    super(data);
  }
  
  public EventSeries(String name, String context, String event, String expression, int aggregation)
  {
    this();
    // init comes from EntitySeries and receives all five values after this() has set FORMAT.
    init(name, context, event, expression, aggregation);
  }
  
  public EventSeries clone()
  {
    return (EventSeries)super.clone();
  }
}
