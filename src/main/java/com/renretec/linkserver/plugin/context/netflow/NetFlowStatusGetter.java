/*
 * Computes the per-device flow status value on each read. The device address is the sensor key for
 * both FlowFilterProcessor and FlowSequenceProcessor. When collection is disabled for that sensor
 * the value is null. Otherwise it is a single record holding the loss rate rounded to one decimal.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netflow.processors.FlowFilterProcessor;
import com.renretec.linkserver.plugin.context.netflow.processors.FlowSequenceProcessor;

import java.util.Locale;

public class NetFlowStatusGetter implements VariableGetter
{
    @Override
    public DataTable get(Context aCon, VariableDefinition aDef, CallerController aCaller, RequestController aRequest) throws ContextException
    {
        // The cast assumes the plugin only attaches this getter to DefaultDeviceContext instances.
        DefaultDeviceContext deviceContext = (DefaultDeviceContext) aCon;
        String sensor = deviceContext.getAddress();
        
        if (FlowFilterProcessor.get().isDisabled(sensor))
        {
            // collection is disabled for this sensor
            return null;
        }
        
        DataTable res = new DataTable(aDef.getFormat());
        DataRecord rec = res.addRecord();

        Float loss = FlowSequenceProcessor.get().getLossRate(sensor);
        if (loss != null)
        {
            // Rounds by formatting and re-parsing the value. Locale.ROOT keeps the decimal point
            // as '.', so the Float constructor can parse it. For example, 12.345 becomes "12.3"
            // and then 12.3f.
            loss = new Float(String.format(Locale.ROOT, "%.1f", loss));
        }
        // A null loss rate is stored as is, which the nullable status field allows.
        rec.addFloat(loss);
        
        return res;
    }
    
}
