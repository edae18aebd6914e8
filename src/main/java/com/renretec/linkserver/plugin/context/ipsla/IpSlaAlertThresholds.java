/*
 * Holds three nullable Long alert thresholds (warning, critical and failure) as an AggreGateBean
 * described by the static FORMAT. FORMAT is filled once in the static block and shared by every
 * instance. The no-argument constructor builds a bean from that format alone, while the DataRecord
 * constructor hands the record to AggreGateBean together with the same format.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class IpSlaAlertThresholds extends AggreGateBean {
    private Long warningThreshold;
    private Long criticalThreshold;
    private Long failureThreshold;
    private static final String FIELD_WARNING_THRESHOLD = "warningThreshold";
    private static final String FIELD_CRITICAL_THRESHOLD = "criticalThreshold";
    private static final String FIELD_FAILURE_THRESHOLD = "failureThreshold";
    /**
     * Public, static and mutable, so a field added here changes the format of all instances; each
     * field name equals one of the property names below through the FIELD_* constants.
     */
    public static TableFormat FORMAT = new TableFormat(1, 1);

    static {
        // Defaults rise from warning 500 to critical 1000 to failure 1500. Each field allows null
        // and uses the "period" editor, and its label text is looked up in Lres by key.
        FORMAT.addField(FieldFormat.create(FIELD_WARNING_THRESHOLD, 'L', Lres.get().getString("alertWarningThreshold")).setNullable(true)
                .setDefault(500).setEditor("period"));
        FORMAT.addField(FieldFormat.create(FIELD_CRITICAL_THRESHOLD, 'L', Lres.get().getString("alertCriticalThreshold")).setNullable(true)
                .setDefault(1000).setEditor("period"));
        FORMAT.addField(FieldFormat.create(FIELD_FAILURE_THRESHOLD, 'L', Lres.get().getString("alertFailureThreshold")).setNullable(true)
                .setDefault(1500).setEditor("period"));
    }

    public IpSlaAlertThresholds() {
        super(FORMAT);
    }

    public IpSlaAlertThresholds(final DataRecord data) {
        super(FORMAT, data);
    }

    public Long getWarningThreshold() {
        return warningThreshold;
    }

    public void setWarningThreshold(final Long warningThreshold) {
        this.warningThreshold = warningThreshold;
    }

    public Long getCriticalThreshold() {
        return criticalThreshold;
    }

    public void setCriticalThreshold(final Long criticalThreshold) {
        this.criticalThreshold = criticalThreshold;
    }

    public Long getFailureThreshold() {
        return failureThreshold;
    }

    public void setFailureThreshold(final Long failureThreshold) {
        this.failureThreshold = failureThreshold;
    }
}
