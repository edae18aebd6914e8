/*
 * Lists sensors as value/description rows for selection, headed by an "all" entry. The sensor rows
 * are not computed here: the function calls getTopSensors on the same context with the same caller
 * and parameters, and copies the sensor and sensorDescr fields from each returned record.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.Lres;

public class FunctionGetSensors extends NetFlowFunctionDefinition
{
  public static final String NAME = "getSensors";

  public static final String DESCRIPTION = "getSensors";

  public FunctionGetSensors() {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

    setImplementation(new FunctionImplementation()
    {

      @Override
      public synchronized DataTable execute(Context context, FunctionDefinition definition, CallerController caller, RequestController requestController,
          DataTable parameters) throws ContextException
      {

        DataTable result = new DataTable(getOutputFormat());
        // The catch-all row comes first, so it is present even when getTopSensors returns no
        // records.
        result.addRecord(new Object[] {
            "all",
            Lres.get().getString("allSensors")
        });

        // The parameters pass through unchanged, so any filters they carry also limit which
        // sensors appear; a ContextException thrown there propagates out of this call.
        DataTable topSensors = context.callFunction("getTopSensors", caller, parameters);
        for (DataRecord ifRec : topSensors.getRecords()) {
          result.addRecord(new Object[] {
              ifRec.getString("sensor"),
              ifRec.getString("sensorDescr")
          });
        }
        return result;
      }
    });
  }

  public static TableFormat makeInputDataFormat() {
    return getFunctionInputDataFormat();
  }

  public static TableFormat makeOutputDataFormat() {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create("value", 'S', Cres.get().getString("type")));
    format.addField(FieldFormat.create("description", 'S', Cres.get().getString("description")));
    return format;
  }
}
