/*
 * Lists the interfaces offered for one sensor as value/description rows, always headed by an "all"
 * entry. When the sensor parameter is null or equals "all", only that catch-all row is returned;
 * otherwise NetFlowHelper.getInterfaces supplies the remaining rows.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

import java.util.Map;

public class FunctionGetInterfaces extends NetFlowFunctionDefinition
{
  public static final String NAME = "getInterfaces";

  public static final String DESCRIPTION = "getInterfaces";

  public FunctionGetInterfaces() {
    super(NAME, makeInputDataFormat(), makeOutputDataFormat(), DESCRIPTION);

    setImplementation(new FunctionImplementation()
    {

      // Synchronized on the anonymous implementation object, so concurrent calls through this
      // definition run one at a time.
      @Override
      public synchronized DataTable execute(Context context, FunctionDefinition definition, CallerController caller, RequestController requestController,
          DataTable parameters) throws ContextException
      {

        DataTable result = new DataTable(getOutputFormat());

        String sensor = parameters.rec().getString("sensor");
        // The "all" row is added first and unconditionally, so callers always get at least one
        // selectable entry.
        result.addRecord(new Object[] {
            "all",
            Lres.get().getString("allInterfaces")
        });

        if (sensor != null && !sensor.equals("all")) {
          // Each map key becomes the value column and its mapped string the description; row order
          // follows the map's iteration order.
          Map<String, String> interfaces = NetFlowHelper.getInterfaces(sensor);
          for (String interf : interfaces.keySet()) {
            result.addRecord(new Object[] {
                interf,
                interfaces.get(interf)
            });
          }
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
    format.addField(FieldFormat.create("value", 'S', "value"));
    format.addField(FieldFormat.create("description", 'S', "description"));
    return format;
  }

}
