/*
 * Defines an alert that fires when the traceroute time recorded for one chosen hop exceeds a
 * threshold. getDefaultSpecificParameters builds the parameter form: a boolean switch choosing IP
 * or host, the two address fields with suggestions taken from the device's current traceroute
 * details, and a threshold. createBuilder reads those values back from the first parameters
 * record, keeps only the address selected by the switch, and builds a builder whose expression
 * looks up that hop's time and compares it with the threshold. isSupported offers the alert only
 * while the traceroute service exists and is enabled.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.traceroute;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.util.TimeUnitsManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class TracerouteHopTimeExceedsAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification {

    private static final String NAME = "tracerouteHopTimeExceeds", DESCRIPTION = Lres.get().getString("tracerouteHopTimeExceeds");
    private static final long DEFAULT_PERIOD = 300000;
    private static final long DEFAULT_DELAY = 1;
    private static final int DEFAULT_LEVEL = 3;
    private static final int DEFAULT_THRESHOLD = 150;

    private static final String FIELD_THRESHOLD = "threshold";
    private static final String FIELD_HOST = "host";
    private static final String FIELD_IP = "ip";
    private static final String IP_OR_HOST = "ipOrHost";

    public TracerouteHopTimeExceedsAlertSpecification() {
        super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
    }

    @Override
    public ToolBuilder createBuilder(final DataRecord specificationDataRecord, final DeviceContext aDeviceContext, final CallerController aCallerController) {
        // All four values come from the first record of the parameters table, so these field names
        // must match the ones declared in getDefaultSpecificParameters. The address that the
        // switch does not select is still read but then ignored.
        final boolean ipOrHost = specificationDataRecord.getDataTable("parameters").rec().getBoolean(IP_OR_HOST);
        final String host = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_HOST);
        final String ip = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_IP);
        final int threshold = specificationDataRecord.getDataTable("parameters").rec().getInt(FIELD_THRESHOLD);

        final Service service = ServiceAccessHelpers.getService("traceroute", aDeviceContext);

        final String columnName, value;
        // The lookup column and the value switch together, so the expression never searches the
        // host column with an IP string or the reverse.
        if (ipOrHost) {
            columnName = FIELD_IP;
            value = ip;
        } else {
            columnName = FIELD_HOST;
            value = host;
        }

        return new VariableTriggerAlertBuilder(
                specificationDataRecord, service.getResultVariableName(), false) {

            @Override
            public String getVariableTriggerExpression(DeviceContext aDeviceContext) {
                final String tableExpression = "{tracerouteDetails}";

                return new StringBuilder("select(").append(tableExpression).append(", \"").append("time").append("\", \"").append(columnName).append("\", \"").append(value).append("\")>").
                        append(threshold).toString();
            }

            @Override
            public String getVariableTriggerMessage(DeviceContext aDeviceContext) {
                // Renders the threshold as a duration string, using units from milliseconds up to
                // years. Placeholder {0} receives the chosen address and {1} receives that string.
                final TimeUnitsManager tum = new TimeUnitsManager(TimeHelper.MILLISECOND, TimeHelper.YEAR);
                String thresholdString = tum.createTimeString(threshold);
                return MessageFormat.format(Lres.get().getString("tracerouteHopTimeExceedsThreshold"), value, thresholdString);
            }

        };
    }

    @Override
    public DataTable getDefaultSpecificParameters(final DeviceContext aDeviceContext, final CallerController caller) {
        final TableFormat tableFormat = new TableFormat(1, 1);

        final FieldFormat<String> hostField = FieldFormat.create(FIELD_HOST, 'S', Lres.get().getString("alertTracertHostName"));
        // Extendable selection lets the user enter an address that is not among the suggestions
        // collected below.
        hostField.setExtendableSelectionValues(true);
        final FieldFormat<String> ipField = FieldFormat.create(FIELD_IP, 'S', Lsres.get().getString("edsIpAddr"));
        ipField.setExtendableSelectionValues(true);

        final FieldFormat<Integer> thresholdField = FieldFormat.create(FIELD_THRESHOLD, 'I', Lres.get().getString("threshold"));
        // Limits the threshold to the range 1 to 60000; the default of 150 lies inside it.
        thresholdField.addValidator(new LimitsValidator(1, 60000));
        thresholdField.setDefault(DEFAULT_THRESHOLD);

        final Map<String, String> hostSelections = new LinkedHashMap<String, String>();
        final Map<String, String> ipSelections = new LinkedHashMap<String, String>();

        // Reads the device's variable named traceroute and walks its details records. A
        // LinkedHashMap keyed by the value drops duplicates and keeps first-seen order, and null
        // hosts or IPs are skipped, so a hop without a value adds no suggestion.
        try {
            final DataTable tr = aDeviceContext.getVariable("traceroute", caller);
            final DataTable details = tr.rec().getDataTable("tracerouteDetails");

            for (final DataRecord dr : details) {
                final String ip = dr.getString("ip");
                final String host = dr.getString("host");

                if (host != null) {
                    hostSelections.put(host, host);
                }
                if (ip != null) {
                    ipSelections.put(ip, ip);
                }
            }

        } catch (final ContextException e) {
            // A failed variable read aborts building the form with an unchecked exception instead
            // of returning a form without suggestions.
            throw new IllegalStateException(e);
        }

        hostField.setSelectionValues(hostSelections);
        ipField.setSelectionValues(ipSelections);

        // Created from a format string giving the name ipOrHost, boolean type and a localized
        // description. The selection labels reuse the ip and host field descriptions, so the
        // switch reads as a choice between those two fields.
        final FieldFormat<Boolean> ipOrHostField = FieldFormat.create(new StringBuilder("<ipOrHost><B><D=").append(Cres.get().getString("ipOrHost")).append(">").toString());
        final Map<Boolean, String> selVals = new LinkedHashMap<Boolean, String>();
        selVals.put(true, ipField.getDescription());
        selVals.put(false, hostField.getDescription());
        ipOrHostField.setSelectionValues(selVals);

        tableFormat.addField(ipOrHostField);
        tableFormat.addField(ipField);
        tableFormat.addField(hostField);
        tableFormat.addField(thresholdField);

        // show only the field matching the ip/host choice
        tableFormat.addBinding("host#hidden", "{ipOrHost}");

        tableFormat.addBinding("ip#hidden", "!{ipOrHost}");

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
