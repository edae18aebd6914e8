/*
 * Defines an alert that compares one chosen aspect (property) of a WMI processor-information
 * variable with a numeric threshold. The default fires when the value is greater than 75.
 * createBuilder passes the variable, the shared comparison operation and the aspect map to a
 * generic threshold alert builder, with "%" as the unit. The parameter format is the inherited one
 * with the threshold limited to 0..100, because all offered aspects are percentages.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.cpu;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ThresholdComparisonExplanator;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableAgainstThresholdComparisonAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableAspectThresholdComparisonAlertSpecification;

import java.util.HashMap;
import java.util.Map;

public class CpuWmiAlertSpecification extends VariableAspectThresholdComparisonAlertSpecification {


    private static final String NAME = "wmiCpu";
    private static final String DESCRIPTION = Lres.get().getString("alertWmiCpu");
    /**
     * 15 * 60 * 1000 = 900 000, fifteen minutes in milliseconds.
     */
    private static final long DEFAULT_PERIOD = 15 * 60 * 1000;
    private static final long DEFAULT_DELAY = 1;
    private static final int DEFAULT_LEVEL = 3;
    static final String DEFAULT_COMPARISON = ">";
    static final int DEFAULT_THRESHOLD = 75;

    public static final String VARIABLE = "Win32_PerfFormattedData_Counters_ProcessorInformation";

    /**
     * Keys are the property names read from the variable and values are their localized labels;
     * being a HashMap, its iteration order does not follow the order of the put calls.
     */
    public static final Map<String, String> ASPECTS = new HashMap<String, String>() {

      {
        put("PercentProcessorTime", Lres.get().getString("wmiCpuAspectPercentProcessorTime"));
        put("PercentUserTime", Lres.get().getString("wmiCpuAspectPercentUserTime"));
        put("PercentIdleTime", Lres.get().getString("wmiCpuAspectPercentIdleTime"));
        put("PercentInterruptTime", Lres.get().getString("wmiCpuAspectPercentInterruptTime"));
        put("PercentofMaximumFrequency", Lres.get().getString("wmiCpuAspectPercentMaximumFrequency"));
      }
    };


    /**
     * This one instance is handed both to the superclass and to every builder, so the
     * specification and the alerts it creates use the same comparison definition.
     */
    static final OperationSpecification OPERATION_SPEC = new OperationSpecification("comparison", Lres.get().getString("compare"), OperationSpecification.NUMERICAL_COMPARISON, new ThresholdComparisonExplanator());

    public CpuWmiAlertSpecification()
    {
        super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL, DEFAULT_COMPARISON, DEFAULT_THRESHOLD, VARIABLE, ASPECTS, OPERATION_SPEC);
    }

    @Override
    public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
    {
        // The device context and caller controller are not used; every builder is configured from
        // the record plus the static constants.
        return new VariableAgainstThresholdComparisonAlertBuilder(alertDataRecord, VARIABLE, OPERATION_SPEC,  ASPECTS, "%");
    }

    @Override
    public TableFormat createSpecificDefaultParameterTableFormat(DeviceContext aDeviceContext, CallerController aCallerController)
    {
        TableFormat format = super.createSpecificDefaultParameterTableFormat(aDeviceContext, aCallerController);
        // The inherited format is changed in place, so a threshold outside 0..100, such as 120,
        // fails validation, while the default of 75 passes.
        format.getField("threshold").addValidator(new LimitsValidator(0, 100));

        return format;
    }

}
