/*
 * Bean holding one row of the synchronization report: test path, source device path, test number,
 * success flag and error text, laid out by FORMAT. SynchronizeTestsAction creates one per test and
 * hands it to the test builder to fill. When an exception stops the run, clone supplies an error
 * copy of the row that was in progress.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

/**
 * Modify test action report bean.
 */
public class ModifyTestActionReportRecord extends AggreGateBean {
    protected static final String FIELD_TEST = "test";
    protected static final String FIELD_SUCCESSFUL = "successful";
    protected static final String FIELD_ERROR = "error";
    /**
     * Static format with five fields; unlike the import report it has no operation column.
     */
    public static TableFormat FORMAT = new TableFormat();
    // Fields
    private String test;
    private String source;
    private Integer testNumber;
    private boolean successful;
    private String error;

    static {
        FORMAT.addField(FieldFormat.create(FIELD_TEST, FieldFormat.STRING_FIELD, Cres.get().getString("test")).setNullable(true).setEditor("context"));
        FORMAT.addField(FieldFormat.create("source", FieldFormat.STRING_FIELD, Cres.get().getString("source")).setEditor("context"));
        FORMAT.addField(FieldFormat.create("testNumber", FieldFormat.INTEGER_FIELD, Lres.get().getString("testNumber")).setNullable(true));
        FORMAT.addField(FieldFormat.create(FIELD_SUCCESSFUL, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("successful")));
        FORMAT.addField(FieldFormat.create(FIELD_ERROR, FieldFormat.STRING_FIELD, Cres.get().getString("error")).setNullable(true));
    }

    /**
     * Create bean by default values
     */
    public ModifyTestActionReportRecord() {
        // Builds the bean against FORMAT; callers fill it through the setters.
        super(FORMAT);
    }

    /**
     * Create bean by DataRecord.
     *
     * @param data DataRecord by which construct bean.
     */
    public ModifyTestActionReportRecord(DataRecord data) {
        // Builds the bean against FORMAT from an existing record with the same layout.
        super(FORMAT, data);
    }

    /**
     * Make copy of ModifyTestActionReportRecord
     */
    @Override
    public ModifyTestActionReportRecord clone() {
        // Copies all five fields into a new bean built with FORMAT without calling super.clone, so
        // changing the copy's error or success flag leaves the original row in the report
        // unchanged.
        ModifyTestActionReportRecord cl = new ModifyTestActionReportRecord();
        cl.test = this.test;
        cl.source = this.source;
        cl.testNumber = this.testNumber;
        cl.successful = this.successful;
        cl.error = this.error;
        return cl;
    }

    /*
     * Setters and getters for fields.
     */
    public void setTest(String test) {
        this.test = test;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTestNumber(Integer testNumber) {
        this.testNumber = testNumber;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /**
     * Overwrites any earlier error; SynchronizeTestsAction sets it from the exception text.
     */
    public void setError(String errors) {
        this.error = errors;
    }

    public String getTest() {
        return test;
    }

    public String getSource() {
        return source;
    }

    public Integer getTestNumber() {
        return testNumber;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getError() {
        return error;
    }
}
