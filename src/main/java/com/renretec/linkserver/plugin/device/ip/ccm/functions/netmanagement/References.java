/*
 * Defines the references function, which lists the parameters a named CCM script needs. The caller
 * passes a scripts table, a script name and a device context path. For a script-table script, the
 * send expressions are scanned for referenced fields, and each field is paired with a value from
 * the device's stored backup parameters. For a parameterizer script, a table in the
 * parameterizer's own format is returned. Calls require manager permissions.
 */
package com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerException;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

import java.util.LinkedHashSet;
import java.util.List;

public class References extends FunctionDefinition {

    public static final String NAME = "references";

    /**
     * The input has three fields: the scripts table, the name to look up in it, and the path of
     * the device context holding backup parameters.
     */
    public static final String FIF_REFERENCES_SCRIPTS = "scripts";
    public static final String FIF_REFERENCES_SCRIPT_NAME = "scriptName";
    public static final String FIF_DEVICE_PATH = "ccmDevicePath";
    public static final TableFormat FIFT = new TableFormat(1, 1);

    public static final String FOF_REFERENCES_NAME = "name";
    public static final String FOF_REFERENCES_VALUE = "value";
    public static final TableFormat FOFT;

    static {
        FieldFormat ff = FieldFormat.create(FIF_REFERENCES_SCRIPTS, FieldFormat.TABLE_FIELD);
        FIFT.addField(ff);
        ff = FieldFormat.create(FIF_REFERENCES_SCRIPT_NAME, FieldFormat.STRING_FIELD);
        FIFT.addField(ff);
        ff = FieldFormat.create(FIF_DEVICE_PATH, FieldFormat.STRING_FIELD);
        FIFT.addField(ff);

        FOFT = new TableFormat();
        // Each output row pairs a read-only referenced field name with a value that is not marked
        // read-only.
        FieldFormat ff1 = FieldFormat.create(FOF_REFERENCES_NAME, FieldFormat.STRING_FIELD, Cres.get().getString("name"));
        ff1.setReadonly(true);
        FOFT.addField(ff1);
        ff1 = FieldFormat.create(FOF_REFERENCES_VALUE, FieldFormat.STRING_FIELD, Cres.get().getString("value"));
        FOFT.addField(ff1);
    }

    public References() {
        super(NAME, FIFT, FOFT);

        setPermissions(ServerPermissionChecker.getManagerPermissions());

        setImplementation(new Implementation());
    }

    private class Implementation implements FunctionImplementation {

        public Implementation() {
            super();
        }

        @Override
        public DataTable execute(Context ctx, FunctionDefinition fd, CallerController cc, RequestController rc, DataTable dt) throws ContextException {
            try {
                DataTable scripts = dt.rec().getDataTable(FIF_REFERENCES_SCRIPTS);
                String scriptName = dt.rec().getString(FIF_REFERENCES_SCRIPT_NAME);
                // Lookup is by exact ccmScriptName; no match gives an empty table in FOFT rather
                // than an error.
                DataRecord srec = getScriptRecord(scripts, scriptName);

                if (srec == null) {
                    return new DataTable(FOFT);
                }

                Integer scriptType = srec.getInt("ccmScriptType");

                // 0 = script table, 1 = parameterizer
                if (scriptType == CCMContext.VF_CCM_SCRIPT_TYPE_SCRIPT) {
                    return processScriptTable(ctx, srec, dt, cc);
                } else if (scriptType == CCMContext.VF_CCM_SCRIPT_TYPE_PARAMETERIZER) {
                    return processParameterizer(srec);
                } else {
                    // This exception, like any other thrown inside the try, is caught below and
                    // rewrapped with its message and cause.
                    throw new ContextException("Unknown script type: " + scriptType);
                }
            } catch (Exception ex) {
                // Catching Exception means syntax errors and helper failures alike reach the
                // caller as a single ContextException.
                throw new ContextException(ex.getMessage(), ex);
            }
        }

        /**
         * Collects the distinct field names referenced by the scriptTableSend expression of each
         * row in ccmScript and adds one output row per name. For example, if row one references a
         * and b and row two references b, the result holds rows a then b. The device path must
         * resolve to a DeviceContext because the lookup is cast to it.
         */
        private DataTable processScriptTable(Context ctx, DataRecord srec, DataTable dt, CallerController cc) throws SyntaxErrorException, ContextException {
            DataTable result = new DataTable(FOFT);
            String columnName = "scriptTableSend";
            String deviceContextPath = dt.rec().getString(FIF_DEVICE_PATH);

            DeviceContext dc = (DeviceContext) ctx.getContextManager().get(deviceContextPath, cc);
            DataRecord configurationManagement = dc.getVariable("ccmConfigurationManagement", cc).rec();
            // Backup parameters live in the device's ccmConfigurationManagement variable, and only
            // their first record is consulted below.
            DataTable backupParameters = configurationManagement.getDataTable("ccmBackupParameters");

            // LinkedHashSet drops repeated references while keeping first-seen order.
            LinkedHashSet<String> fields = new LinkedHashSet<String>();

            for (DataRecord rec : srec.getDataTable("ccmScript")) {
                Expression exp = new Expression(rec.getString(columnName));
                List<Reference> refs = ExpressionUtils.findReferences(exp);
                for (Reference ref : refs) {
                    fields.add(ref.getField());
                }
            }
            for (String field : fields) {
                DataRecord r = result.addRecord();
                r.setValue(FOF_REFERENCES_NAME, field);
                // The record-count check guards the rec() call; with no backup record, or one
                // lacking the field, the row keeps only its name.
                if (backupParameters.getRecordCount() > 0 && backupParameters.rec().hasField(field)) {
                    r.setValue(FOF_REFERENCES_VALUE, backupParameters.rec().getString(field));
                }
            }
            return result;
        }

        private DataTable processParameterizer(DataRecord srec) throws ContextException {
            try {
                Parameterizer par = ParameterizerFactory.fromXML(srec.getString("ccmScriptParameterizer"));
                // The result uses the parameterizer's format instead of FOFT, so this script type
                // yields different columns; XML parse failures are rewrapped above.
                return new DataTable(par.getFormat(), true);
            } catch (ParameterizerException ex) {
                throw new ContextException(ex);
            }
        }

        /**
         * Returns the first record whose ccmScriptName equals scriptName, or null; scriptName is
         * the receiver of equals, so it must not be null.
         */
        private DataRecord getScriptRecord(DataTable scripts, String scriptName) {
            for (DataRecord rec : scripts) {
                if (scriptName.equals(rec.getString("ccmScriptName"))) {
                    return rec;
                }
            }
            return null;
        }

    }

}
