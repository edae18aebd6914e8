/*
 * Wraps the integer code chosen in the driver's dataToProcess setting and builds the selection
 * field for it. The field offers only codes 2 and 3, labelled from resources, and defaults to 2.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates correspondence between field 'dataToProcess' of Snmp device driver and additional restrictions
 *
 */

public class SnmpDataToProcess
{
    public static final String FIELD_NAME = "dataToProcess";
    protected static final Integer ALL_IN_MIBS = 2;
    protected static final Integer ALL_FOUND = 3;
    protected static final String ALL_IN_MIBS_STRING = Lres.get().getString("allInMibs");
    protected static final String ALL_FOUND_STRING = Lres.get().getString("allFound");

    private Integer selectedOption;

    public SnmpDataToProcess(Integer optionCodeInteger)
    {
        selectedOption = optionCodeInteger;
    }

    public SnmpDataToProcess(DataRecord rec)
    {
        this(rec.getInt(FIELD_NAME));
    }

    public boolean ignoreUnrecognized()
    {
        // True for every code except 3 (ALL_FOUND), so 2 and any unexpected value both ignore
        // unrecognized data; a null code throws NullPointerException.
        return !selectedOption.equals(ALL_FOUND);
    }

    public boolean hasGroups()
    {
        // Same test as ignoreUnrecognized: only ALL_FOUND turns groups off.
        return !selectedOption.equals(ALL_FOUND);
    }

    public static FieldFormat getFieldFormat()
    {
        FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><I><A=1><D=" + Lres.get().getString(FIELD_NAME) + ">");
        ff.setDefault(ALL_IN_MIBS);
        ff.setSelectionValues(getSelectionValues());
        return ff;
    }

    private static Map getSelectionValues()
    {
        return new HashMap<Integer, String>()
        {
            {
                put(ALL_IN_MIBS, ALL_IN_MIBS_STRING);
                put(ALL_FOUND, ALL_FOUND_STRING);
            }
        };
    }

}
