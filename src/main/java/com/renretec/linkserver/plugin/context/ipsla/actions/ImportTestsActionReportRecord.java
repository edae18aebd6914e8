/*
 * Bean holding one row of the import report: stored test path, source device path, test number,
 * operation performed, success flag and error text. ImportTestsAction fills one instance per
 * imported row and turns the list into a table with FORMAT, whose field names line up with these
 * properties.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

/**
 * DataTable report bean.
 */
public class ImportTestsActionReportRecord extends AggreGateBean {
   protected static final String FIELD_TEST = "test";
   protected static final String FIELD_OPERATION = "operation";
   protected static final String FIELD_SUCCESSFUL = "successful";
   protected static final String FIELD_ERROR = "error";

    /**
     * Shared static format filled once in the static block; test, testNumber, operation and error
     * are nullable, while source and successful are not.
     */
    public static TableFormat FORMAT = new TableFormat();
    // Fields
    private String test;
    private String source;
    private Integer testNumber;
    private String operation;
    private boolean successful;
    private String error;    
    
    /**
     * Localized operation labels assigned in the static block from the platform resources;
     * ImportTestsAction writes one of them into operation.
     */
    public static String OPERATION_CREATE; 
    public static String OPERATION_UPDATE;
    
    static {
        FORMAT.addField(FieldFormat.create(FIELD_TEST, FieldFormat.STRING_FIELD, Cres.get().getString("test")).setNullable(true).setEditor("context"));
        FORMAT.addField(FieldFormat.create("source", FieldFormat.STRING_FIELD, Cres.get().getString("source")).setEditor("context"));
        FORMAT.addField(FieldFormat.create("testNumber", FieldFormat.INTEGER_FIELD, Lres.get().getString("testNumber")).setNullable(true));
        FORMAT.addField(FieldFormat.create(FIELD_OPERATION, FieldFormat.STRING_FIELD, Cres.get().getString("operation")).setNullable(true));
        FORMAT.addField(FieldFormat.create(FIELD_SUCCESSFUL, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("successful")));
        FORMAT.addField(FieldFormat.create(FIELD_ERROR, FieldFormat.STRING_FIELD, Cres.get().getString("error")).setNullable(true));
        
        OPERATION_CREATE = Cres.get().getString("create"); 
        OPERATION_UPDATE = Cres.get().getString("update");
    }
    
    /**
     *  Create bean by default values
     */
    public ImportTestsActionReportRecord() {
        // Builds the bean against FORMAT; ImportTestsAction then fills it through the setters.
        super(FORMAT);
    }
    
    /**
     * 
     * @param data DataRecord by which construct bean. 
     */
    public ImportTestsActionReportRecord(DataRecord data) {
        // Builds the bean against FORMAT from an existing record with the same layout.
        super(FORMAT, data);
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

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /**
     * Replaces any earlier error text; ImportTestsAction sets it only together with successful set
     * to false.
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

    public String getOperation() {
        return operation;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getError() {
        return error;
    }
}
