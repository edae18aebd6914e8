package com.renretec.linkserver.plugin.context.netmanagement.tools.ftp;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.device.ip.ftp.FtpService;

/**
 * Common features for the FTP file tools.
 */
public class FtpFileToolHelper {
    /**
     * Field name shared by the format, the choices binding and the constructor's lookup, so all
     * three must stay in step.
     */
    static final String FIELD_FILE = "fileName";
    /**
     * Extendable selection values let the user type a file name that is not among the choices
     * offered by the binding.
     */
    static final FieldFormat<String> FF_FILE = FieldFormat.create(FIELD_FILE, 'S',
        Lres.get().getString("fileName")).setExtendableSelectionValues(true);

    public String fileName;

    /**
     * Reads the file name from the first record of the "parameters" table; that table must exist
     * and hold at least one record.
     */
    public FtpFileToolHelper(DataRecord specificationDataRecord) {
        this.fileName = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_FILE);
    }

    
    /**
     * Adds the file field to the format and binds its choices to the name column of the device's
     * FTP file result variable, so the list follows the latest listing.
     */
    public static void addFields(TableFormat aTableFormat, DeviceContext aDeviceContext) {
        //add field, allowing to select file from received result of ftp response
        aTableFormat.addField(FF_FILE);

        //bind file selection values to expression, that ties them to current context variable value
        aTableFormat.addBinding(new Binding(new Reference(FIELD_FILE + "#choices"), new Expression("{utilities:selectionValues(\"" + 
                "{" + aDeviceContext.getPath() + ":" + "ftp" + "$" + FtpService.VF_FTP_FOLDER_CONTENTS + "}\", \"" +  
                "{" + FtpService.VF_FTP_FILE_RESULT_NAME + "}\", \"{" + FtpService.VF_FTP_FILE_RESULT_NAME + "}\")}")));
    }

    /**
     * Builds aggregate expression for extracting data for the specified field from FTP response
     */
    public String getExtractFileInfoExpression(String fieldName) {
        //form expression with the following syntax: select({FILE_RESULT}, "fieldName", "FILE_RESULT_NAME", "fileName")
        return "select(" +    
                //source table
                "{" + FtpService.VF_FTP_FOLDER_CONTENTS + "}" + ", " +
                //field to extract
                "\"" + fieldName + "\"" + ", " + 
                //field to search file name by
                "\"" + FtpService.VF_FTP_FILE_RESULT_NAME + "\"" + ", " + 
                //file name to search for
                "\"" + fileName + "\"" + 
                ")";
    }
    
    /**
     * Returns the name read at construction; it is not refreshed if the parameters change later.
     */
    public String getFileName() {
        return fileName;
    }
}
