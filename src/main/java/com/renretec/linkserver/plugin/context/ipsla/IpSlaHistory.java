/*
 * Maps one row of the device's rttMonHistoryAdminTable onto four Integer history settings. The
 * index constructor lets IpSlaBean fetch the table and copy each matching column into these
 * properties by reflection. The DataRecord constructor only hands the record and FORMAT to
 * AggreGateBean.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class IpSlaHistory extends IpSlaBean {

    /**
     * These fields must stay without initializers. Java runs field initializers after IpSlaBean's
     * constructor has already filled the fields, so an initializer would overwrite the copied
     * device value.
     */
    private Integer rttMonHistoryAdminNumLives;

    private Integer rttMonHistoryAdminNumBuckets;

    private Integer rttMonHistoryAdminNumSamples;

    private Integer rttMonHistoryAdminFilter;


    private static final String FIELD_NUM_LIVES = "rttMonHistoryAdminNumLives";
    private static final String FIELD_NUM_BUCKETS = "rttMonHistoryAdminNumBuckets";
    private static final String FIELD_NUM_SAMPLES = "rttMonHistoryAdminNumSamples";
    private static final String FIELD_FILTER = "rttMonHistoryAdminFilter";

    /**
     * Defaults are 0 lives, 15 buckets, 16 samples and filter 1, with the filter choices taken
     * from IpSlaHelper.getStatFilterValues. Field names equal the property names below.
     */
    public static TableFormat FORMAT = new TableFormat(1, 1);

    static {
        FORMAT.addField(FieldFormat.create(FIELD_NUM_LIVES, 'I', Lres.get().getString("histNumLives")).setNullable(true).setDefault(0));
        FORMAT.addField(FieldFormat.create(FIELD_NUM_BUCKETS, 'I', Lres.get().getString("histNumBuckets")).setNullable(true).setDefault(15));
        FORMAT.addField(FieldFormat.create(FIELD_NUM_SAMPLES, 'I', Lres.get().getString("histNumSamples")).setNullable(true).setDefault(16));
        FORMAT.addField(FieldFormat.create(FIELD_FILTER, 'I', Lres.get().getString("histFilter")).setNullable(true).setDefault(1).setSelectionValues(IpSlaHelper.getStatFilterValues()));
    }

    public IpSlaHistory(IpSlaCashingProxy proxy, Context deviceContext, int index) throws ContextException {
        super(proxy, deviceContext, index, "rttMonHistoryAdminTable", FORMAT);
    }

    public IpSlaHistory(DataRecord data) {
        super(FORMAT, data);
    }

    public Integer getRttMonHistoryAdminNumLives() {
        return rttMonHistoryAdminNumLives;
    }

    public void setRttMonHistoryAdminNumLives(Integer rttMonHistoryAdminNumLives) {
        this.rttMonHistoryAdminNumLives = rttMonHistoryAdminNumLives;
    }

    public Integer getRttMonHistoryAdminNumBuckets() {
        return rttMonHistoryAdminNumBuckets;
    }

    public void setRttMonHistoryAdminNumBuckets(Integer rttMonHistoryAdminNumBuckets) {
        this.rttMonHistoryAdminNumBuckets = rttMonHistoryAdminNumBuckets;
    }

    public Integer getRttMonHistoryAdminNumSamples() {
        return rttMonHistoryAdminNumSamples;
    }

    public void setRttMonHistoryAdminNumSamples(Integer rttMonHistoryAdminNumSamples) {
        this.rttMonHistoryAdminNumSamples = rttMonHistoryAdminNumSamples;
    }

    public Integer getRttMonHistoryAdminFilter() {
        return rttMonHistoryAdminFilter;
    }

    /**
     * The property name seen by reflection comes from the setter name, rttMonHistoryAdminFilter,
     * not from the parameter name.
     */
    public void setRttMonHistoryAdminFilter(Integer rttMonHistoryAdminNumFilter) {
        this.rttMonHistoryAdminFilter = rttMonHistoryAdminNumFilter;
    }
}
