/*
 * Stores float usage figures keyed by an id and a licensing unit, each with an isSetVal flag, plus
 * one display name per id, and renders them as text or as a DataTable in VFT_BILLING_STATISTICS
 * format. Reading a missing pair gives 0 with the flag false, so callers can add to a figure
 * without checking whether it exists. The copy constructor makes an independent snapshot, which
 * freezes one minute's values while the source keeps changing.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BillingStaticticsValues {

    /**
     * Immutable pair of a value and its flag; every write replaces the whole Val.
     */
    private class Val {

        private Float val;
        private boolean isSetVal;

        public Val(Float val, boolean isSetVal) {
            this.val = val;
            this.isSetVal = isSetVal;
        }

        public Float getVal() {
            return val;
        }

        public boolean isSetVal() {
            return isSetVal;
        }
    }

    /**
     * The outer map is concurrent, but the per-id inner maps are plain HashMaps created in setVal.
     */
    private final Map<String, Map<String, Val>> vals;
    /**
     * Holds the name given with the first setVal for each id; names passed in later calls are
     * ignored.
     */
    private final Map<String, String> names;

    /**
     * Copies each inner map into a new HashMap of new Val objects, so later setVal calls on either
     * object do not show in the other; names are copied as they stand.
     */
    public BillingStaticticsValues(BillingStaticticsValues newVal) {
        this();
        for (Map.Entry<String, Map<String, Val>> entry : newVal.vals.entrySet()) {
            Map<String, Val> subVals = entry.getValue();
            Map<String, Val> newSubVals = new HashMap<>();
            for (Map.Entry<String, Val> subEntry : subVals.entrySet()) {
                newSubVals.put(subEntry.getKey(), new Val(subEntry.getValue().getVal(), subEntry.getValue().isSetVal()));
            }
            vals.put(entry.getKey(), newSubVals);
        }
        names.putAll(newVal.names);
    }

    public BillingStaticticsValues() {
        this.vals = new ConcurrentHashMap<>();
        this.names = new ConcurrentHashMap<>();
    }

    /**
     * Overwrites any earlier value for the pair. Example: setVal("a","u",3,true,"A") followed by
     * setVal("a","u",5,false,"B") leaves 5 with flag false and name "A".
     */
    public void setVal(String id, String licensingUnit, Float value, boolean isSetValue, String name) {
        if (!vals.containsKey(id)) {
            vals.put(id, new HashMap<String, Val>());
        }
        vals.get(id).put(licensingUnit, new Val(value, isSetValue));
        if (!names.containsKey(id)) {
            names.put(id, name);
        }
    }

    public Float getVal(String id, String licensingUnit) {
        return getValVal(id, licensingUnit).getVal();
    }

    public boolean isSetVal(String id, String licensingUnit) {
        return getValVal(id, licensingUnit).isSetVal();
    }

    public String getName(String id) {
        return names.get(id);
    }

    /**
     * For a missing id or unit this returns a new Val of 0 with the flag unset, never null.
     */
    private Val getValVal(String id, String licensingUnit) {
        if (vals.containsKey(id) && vals.get(id).containsKey(licensingUnit)) {
            return vals.get(id).get(licensingUnit);
        }
        return new Val(0F, false);
    }

    /**
     * Returns the live key set of the outer map, so it reflects later writes.
     */
    public Set<String> getIds() {
        return vals.keySet();
    }

    /**
     * Expects an id returned by getIds; for an unknown id vals.get returns null and the keySet
     * call throws NullPointerException.
     */
    public Set<String> getUsedLicensingUnits(String id) {
        return vals.get(id).keySet();
    }
    
    @Override
    public String toString() {
        // Builds one line per pair, for example "s1 (isSetVal = true): u=4.0".
        String res = "";
        for (String id : getIds()) {
            for (String licensingUnit : getUsedLicensingUnits(id)) {
                Val val = getValVal(id, licensingUnit);
                res += id + " (isSetVal = " + val.isSetVal() + "): " + licensingUnit + "=" + val.getVal() + "\n";
            }
        }
        return res;
    }
    
    public final static String VF_BILLING_STATISTICS_NAME = "name";
    public final static String VF_BILLING_STATISTICS_IS_SET_VALUE = "isSetValue";
    public final static String VF_BILLING_STATISTICS_ID = "id";
    public final static String VF_BILLING_STATISTICS_BILLING_UNIT = "billingUnit";
    public final static String VF_BILLING_STATISTICS_USAGE = "usage";

    /**
     * The columns are name, isSetValue, id, billingUnit and usage, added by the static block
     * below.
     */
    public final static TableFormat VFT_BILLING_STATISTICS = new TableFormat();

    static {
        FieldFormat ff = FieldFormat.create("<" + BillingStaticticsValues.VF_BILLING_STATISTICS_NAME + "><S><D=" + Lsres.get().getString("bsName") + ">");
        VFT_BILLING_STATISTICS.addField(ff);
        ff = FieldFormat.create("<" + BillingStaticticsValues.VF_BILLING_STATISTICS_IS_SET_VALUE + "><B><D=" + Lsres.get().getString("bsIsSetValue") + ">");
        VFT_BILLING_STATISTICS.addField(ff);
        ff = FieldFormat.create("<" + BillingStaticticsValues.VF_BILLING_STATISTICS_ID + "><S><D=" + Cres.get().getString("id") + ">");
        VFT_BILLING_STATISTICS.addField(ff);
        ff = FieldFormat.create("<" + BillingStaticticsValues.VF_BILLING_STATISTICS_BILLING_UNIT + "><S><D=" + Lsres.get().getString("bsBillingUnit") + ">");
        VFT_BILLING_STATISTICS.addField(ff);
        ff = FieldFormat.create("<" + BillingStaticticsValues.VF_BILLING_STATISTICS_USAGE + "><F><D=" + Lsres.get().getString("bsUsage") + ">");
        VFT_BILLING_STATISTICS.addField(ff);
    }

    /**
     * Emits one record per id and used licensing unit; for example, two ids with three units each
     * give six rows.
     */
    public DataTable toDataTable() {

        DataTable res = new SimpleDataTable(VFT_BILLING_STATISTICS);
        for (String id : getIds()) {
            for (String licensingUnit : getUsedLicensingUnits(id)) {
                Val val = getValVal(id, licensingUnit);
                DataRecord rec = new DataRecord(VFT_BILLING_STATISTICS);
                rec.setValue(VF_BILLING_STATISTICS_NAME, getName(id));
                rec.setValue(VF_BILLING_STATISTICS_IS_SET_VALUE, val.isSetVal());
                rec.setValue(VF_BILLING_STATISTICS_ID, id);
                rec.setValue(VF_BILLING_STATISTICS_BILLING_UNIT, licensingUnit);
                rec.setValue(VF_BILLING_STATISTICS_USAGE, val.getVal());
                res.addRecord(rec);
            }

        }
        return res;
    }

}
