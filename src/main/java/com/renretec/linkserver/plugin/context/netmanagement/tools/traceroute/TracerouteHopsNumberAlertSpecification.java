/*
 * Defines an alert that fires when a device's traceroute result lists more hops than a user-set
 * threshold. The form holds one integer field. createBuilder reads it from the first parameters
 * record and builds a trigger builder on the traceroute service's result variable, whose
 * expression compares the details table's record count with that value. isSupported offers the
 * alert only while the service exists and is enabled, which createBuilder relies on because it
 * uses the service without a null check.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.traceroute;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.text.MessageFormat;

public class TracerouteHopsNumberAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification {

    private static final String NAME = "tracerouteHopsNumberAlert", DESCRIPTION = Lres.get().getString("tracerouteHopsNumberHigher");
    private static final long DEFAULT_PERIOD = 300000;
    private static final long DEFAULT_DELAY = 1;
    private static final int DEFAULT_LEVEL = 3;

    private static final String FIELD_THRESHOLD = "threshold";

    public TracerouteHopsNumberAlertSpecification() {
        super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
    }

    @Override
    public ToolBuilder createBuilder(final DataRecord specificationDataRecord, final DeviceContext aDeviceContext, final CallerController aCallerController) {
        // Read from the first record of the parameters table under the same field name that the
        // form declares below.
        final int threshold = specificationDataRecord.getDataTable("parameters").rec().getInt(FIELD_THRESHOLD);

        final Service service = ServiceAccessHelpers.getService("traceroute", aDeviceContext);

        return new VariableTriggerAlertBuilder(
                specificationDataRecord, service.getResultVariableName(), false) {

            @Override
            public String getVariableTriggerExpression(DeviceContext aDeviceContext) {
                // number of hops is the record count of the details table
                return new StringBuilder("{tracerouteDetails#records}>").append(threshold).toString();
            }

            @Override
            public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
                // MessageFormat formats the integer as a number in the default locale, so a
                // threshold of 1000 can appear as 1,000 in the text.
                return MessageFormat.format(Lres.get().getString("tracerouteHopsNumberHigherThen"), threshold);
            }

        };
    }

    @Override
    public DataTable getDefaultSpecificParameters(final DeviceContext aDeviceContext, final CallerController aCallerController) {
        final TableFormat tableFormat = new TableFormat(1, 1);

        // Unlike the hop-time alert, this threshold field has no validator and no default value.
        tableFormat.addField(FieldFormat.create(FIELD_THRESHOLD, 'I', Lres.get().getString("threshold")));

        return new DataTable(tableFormat, true);
    }

    @Override
    public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {
        final Service service = ServiceAccessHelpers.getService("traceroute", aContext);
        if (service != null && service.isEnabled()) {
            return true;
        }
        return false;
    }
}
