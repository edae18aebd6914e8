package com.renretec.linkserver.plugin.context.netmanagement.tools.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.vmware.VMware;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents alert builders that check an integer property of a virtual machine against a configured threshold. 
 */
public abstract class VmWareThresholdComparingAlertBuilder extends VmWareComparingAlertBuilder
{
    
    /**
     * Key shared by the default table field and the constructor's getInt lookup.
     */
    protected static final String FIELD_THRESHOLD = "threshold";
    
    // Parameters:
    protected Integer threshold;
    
    // End of parameters.
    
    protected static Map<String, String> getComparisonSelectionValues()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put(">", Lres.get().getString("greater"));
        map.put(">=", Lres.get().getString("greaterOrEqual"));
        map.put("<", Lres.get().getString("less"));
        map.put("<=", Lres.get().getString("lessOrEqual"));
        map.put("==", Lres.get().getString("equal"));
        map.put("!=", Lres.get().getString("notEqual"));
        return map;
    }
    
    /**
     * Alert type specification for alerts with integer threshold.
     */
    public static abstract class VmWareIntegerThresholdComparingAlertType extends AlertSpecification
    {
        
        /**
         * @param aDefaultAlertNameString Default name for alerts of the type.
         * @param aDescriptionString End-user oriented description of the alert.
         */
        public VmWareIntegerThresholdComparingAlertType(String aDefaultAlertNameString, String aDescriptionString)
        {
            super(aDefaultAlertNameString, aDescriptionString, 10000L, 1000L, EventLevel.WARNING);
        }
        
        /**
         * Must be a key of getComparisonSelectionValues, or getMessage formats a null label.
         */
        public String getDefaultComparison()
        {
            return ">";
        }
        
        @Override
        public final DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
        {
            TableFormat rf = new TableFormat(1, 1);
            FieldFormat ffComparison = FieldFormat.create("comparison", 'S', Lres.get().getString("compare"), getDefaultComparison());
            ffComparison.setSelectionValues(VmWareThresholdComparingAlertBuilder.getComparisonSelectionValues());
            rf.addField(ffComparison);
            
            FieldFormat ff = FieldFormat.create(FIELD_THRESHOLD, 'I', getThresholdDescription(), getDefaultThreshold());
            rf.addField(ff);
            
            rf.addField(FieldFormat.create("message", 'S', "Message", getMessage()));
            return new DataTable(rf, true);
        }
        
        /**
         * Returns threshold number to use in the default alert.
         * 
         * @return Threshold number to use in the default alert.
         */
        public abstract Integer getDefaultThreshold();
        
        public String getMessage()
        {
            // For example, with the defaults ">" and 80, placeholder {0} gets the "greater" label
            // and {1} gets 80; MessageFormat renders the number with locale grouping, so 1000 may
            // appear as "1,000".
            return MessageFormat.format(getRawMessage(), VmWareThresholdComparingAlertBuilder.getComparisonSelectionValues().get(getDefaultComparison()), getDefaultThreshold());
        }
        
        /**
         * Returns the raw version of the message. It contains the following parameters: 
         * 0. Threshold comparison string such as ="is greater"
         * 1. Threshold that would be used in the default alert  
         * @return Raw message pattern.
         */
        public abstract String getRawMessage();
        
        public abstract String getThresholdDescription();
        
        @Override
        public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
        {
            return VMware.exists(aContext, aCallerController);
        }
    }
    
    public VmWareThresholdComparingAlertBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, String variableTriggerVariableString)
    {
        super(alertDataRecord, aDeviceContext, variableTriggerVariableString);
        // The threshold is an integer field; the expression below concatenates it, so a null
        // threshold would yield the literal text "null".
        threshold = getParametersDataRecord(alertDataRecord).getInt(FIELD_THRESHOLD);
    }
    
    /**
     * Returns expression that resolves to a single value pertaining to a certain virtual machine. Usually it is expression consisting of
     * select() function.
     *  
     * @return Expression that resolves to a single value pertaining to a certain virtual machine.
     */
    public abstract String getObservedExpression();
    
    @Override
    public String getVariableTriggerExpression(DeviceContext aDeviceContext)
    {
        // For example, with an observed expression E, ">" and 80, this gives "E > 80".
        return getObservedExpression() + " " + comparison + " " + threshold;
    }
    
    @Override
    public String getVariableTriggerMessage(DeviceContext aDeviceContext)
    {
        // Replaces only the %vmName token; any other placeholder stays in the message as it is.
        return variableTriggerMessage.replace("%vmName", virtualMachine.getName());
    }
    
}
