/*
 * Imports child contexts into the defining container from what importGeneric returns, collecting
 * per-row outcomes in a report table shown at the end. PersistentProperties go through importPrs,
 * which creates one child and merges each stored property into it. A DataTable drives the tabular
 * path: a type is chosen, and writable variable definitions are collected from a child of that
 * type or a temporary template child. The user then edits a table mapping variables and fields to
 * source expressions, and each data row becomes one child whose variables come from evaluating
 * those expressions against that row. Subclasses override the hooks for type, groups, template,
 * creation and mappable fields.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.PersistentProperties;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildrenContext;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportAction extends AbstractImportAction {

    /**
     * Column names of the mappings table: target holds a Reference string naming a variable or one
     * of its fields, and source holds the expression evaluated to fill it.
     */
    private static final String FIELD_MAPPINGS_SOURCE = "source";

    private static final String FIELD_MAPPINGS_TARGET = "target";

    /**
     * Source value meaning no mapping; processMappingsForVariable skips any source of zero length,
     * and it is also offered as the first source choice.
     */
    private static final String MAPPING_NONE = "";

    /**
     * Prefix of data columns that carry values for model variables: a model variable named speed
     * is read from a column named exportspeed, compared without regard to case.
     */
    private static final String EXPORT_ALIAS = "export";

    /**
     * Shared base format; createMappingsTable clones it before adding per-import selection values.
     */
    private static final TableFormat FORMAT_MAPPINGS = new TableFormat();

    /**
     * Report rows hold index, success flag, property and status in that order, and every addRecord
     * chain in this class appends values in the same order.
     */
    private static final TableFormat FORMAT_REPORT = new TableFormat();

    /**
     * Name of the temporary child created only to read variable definitions when the container has
     * no child of the chosen type; it is deleted once they are collected.
     */
    protected static final String TEMPLATE_RESOURCE_NAME = "__template__";

    static {
        FORMAT_MAPPINGS.addField("<" + FIELD_MAPPINGS_TARGET + "><S><F=R><D=" + Cres.get().getString("target") + ">");
        FORMAT_MAPPINGS
                .addField("<" + FIELD_MAPPINGS_SOURCE + "><S><F=E><D=" + Cres.get().getString("source") + "/" + Cres.get().getString("expression") + ">");

        FORMAT_REPORT.addField("<index><I><D=" + Cres.get().getString("index") + ">");
        FORMAT_REPORT.addField("<successful><B><D=" + Cres.get().getString("successful") + ">");
        FORMAT_REPORT.addField("<property><S><F=N><D=" + Cres.get().getString("property") + ">");
        FORMAT_REPORT.addField("<status><S><F=N><D=" + Cres.get().getString("status") + "/" + Cres.get().getString("error") + ">");
    }

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        try {
            // A null result ends the action without a report; otherwise the result is either
            // PersistentProperties or a DataTable, as the cast below requires.
            Object importData = importGeneric(null, true);
            if (importData == null) {
                return null;
            }

            DataTable report = new SimpleDataTable(FORMAT_REPORT);

            if (importData instanceof PersistentProperties) {
                // Import from PRS file
                return importPrs((PersistentProperties) importData, report);
            }

            DataTable data = (DataTable) importData;

            // Select device type
            String type = selectDeviceType(getProcessor());
            // The defining context must be an EditableChildrenContext; a ClassCastException here
            // is turned into a ContextException by the outer catch.
            EditableChildrenContext container = (EditableChildrenContext) getDefiningContext();

            // Collect variable definitions
            Map<String, VariableDefinition> variables = collectVariableDefinitions(container, type, getVariableGroups());

            // Edit mappings table
            DataTable mappings = getProcessor().editData(Cres.get().getString("mappings"), createMappingsTable(variables, data), "cm_import", "ls_actions_import", null);
            // createMappingsTable proposes a source for each target; a null return from editData
            // ends the action before any child is created.
            if (mappings == null) {
                return null;
            }

            // Import data
            for (int index = 0; index < data.getRecordCount(); index++) {
                Context imported = createContext(container, type, data, index, mappings, report);
                if (imported == null) {
                    continue;
                }

                report.addRecord().addInt(index).addBoolean(true).addString(null)
                        .addString(Lsres.get().getString("acCreatedNewResource") + imported.toDetailedString());

                // Process all variables
                for (Map.Entry<String, VariableDefinition> entry : variables.entrySet()) {
                    DataTable value;
                    try {
                        // Errors for one variable are reported and the loop moves on, so the rest
                        // of the row is still imported.
                        value = processMappingsForVariable(container, entry.getKey(), entry.getValue().toString(), entry.getValue().getFormat(), data, index,
                                mappings, report);
                    } catch (Exception ex) {
                        Log.CORE.error(Lsres.get().getString("acErrProcessingMappings"), ex);
                        report.addRecord().addInt(index).addBoolean(false).addString(entry.getValue().toString())
                                .addString(Lsres.get().getString("acErrProcessingMappings") + ex.getMessage());
                        continue;
                    }

                    // Null means no mapping bound anything for this variable, so the child keeps
                    // its value.
                    if (value == null) {
                        continue;
                    }

                    try {
                        imported.setVariable(entry.getKey(), getCallerController(), value);
                    } catch (Exception ex) {
                        Log.CORE.error(Lsres.get().getString("acErrSettingProperty"), ex);
                        report.addRecord().addInt(index).addBoolean(false).addString(entry.getValue().toString())
                                .addString(Lsres.get().getString("acErrSettingProperty") + ex.getMessage());
                        continue;
                    }
                    // Runs after modelVariables has been written to a model child and reads it
                    // back; each named record is filled from the data column named export plus
                    // that name, e.g. name Speed matches column EXPORTspeed. Only DataTable cells
                    // are written, and failures here are logged at info level without a report
                    // row.
                    if (entry.getKey().equals("modelVariables") && imported.getType().equals("model")) {
                        try {
                            DataTable modelVar = imported.getVariable("modelVariables", getCallerController());
                            if (modelVar != null) {
                                List<FieldFormat> dataFieldList = data.getFormat().getFields();
                                for (Iterator iterator = modelVar.iterator(); iterator.hasNext();) {
                                    final DataRecord record = (DataRecord) iterator.next();

                                    final String varName = record.hasField("name") ? record.getString("name") : "";

                                    if (varName.isEmpty()) {
                                        continue;
                                    }

                                    for (FieldFormat modelVarFormat : dataFieldList) {
                                        if (modelVarFormat.getName().toLowerCase().equals(EXPORT_ALIAS + varName.toLowerCase())) {
                                            // The value is read from the data table's record
                                            // at index.
                                            if (data.getRecord(index).getValue(modelVarFormat.getName()) instanceof DataTable) {
                                                imported.setVariable(varName, getCallerController(), data.getRecord(index).getDataTable(modelVarFormat.getName()));
                                            }
                                            break;
                                        }
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            Log.CONTEXT_ACTIONS.info(ex.getMessage(), ex);
                        }

                    }
                }
            }
            // Shown once after all rows; if any exception reaches the catch below, no report is
            // shown.
            getProcessor().editData(Lsres.get().getString("acImportResults"), report, true, true, "cm_import", "ls_actions_import", null, null, null);
        } catch (Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Creates a single child and copies into it each stored property that the child defines.
     * Passing null data and mappings means ImportAction's createContext uses default create
     * arguments and a generated name. Properties the child does not define, or whose current value
     * is null, are skipped without a report row.
     */
    private ActionResult importPrs(PersistentProperties pp, DataTable report) throws ContextException {
        // Select device type
        String type = selectDeviceType(getProcessor());

        // Create context
        Context context = createContext((EditableChildrenContext) getDefiningContext(), type, null, 0, null, report);
        if (context == null) {
            throw new ContextException("Context was not created");
        }

        // Copy values
        for (Map.Entry<String, DataTable> entry : pp.getProperties().entrySet()) {
            try {
                String key = entry.getKey();
                VariableDefinition vd = context.getVariableDefinition(key, Server.getCallerController());
                if (vd == null) {
                    continue;
                }

                DataTable var = context.getVariableClone(key, Server.getCallerController());
                if (var == null) {
                    continue;
                }

                DataTable value = entry.getValue();
                // Merges the imported table into a clone of the context's current value, so the
                // clone is what gets written.
                DataTableReplication.copy(value, var, false, true, true);
                context.setVariable(key, Server.getCallerController(), var);
            } catch (ContextException ex) {
                report.addRecord().addInt(0).addBoolean(false).addString(entry.getValue().toString())
                        .addString(Lsres.get().getString("acErrSettingProperty") + ex.getMessage());
                deleteContext(context);

                getProcessor().editData(Lsres.get().getString("acImportResults"), report, true, true, "cm_import", "ls_actions_import", null, null, null);
                return null;
            }
        }

        // The success row uses index 0 because a PRS import creates only one child.
        report.addRecord().addInt(0).addBoolean(true).addString(null).addString(Lsres.get().getString("acCreatedNewResource") + context.toDetailedString());
        getProcessor().editData(Lsres.get().getString("acImportResults"), report, true, true, "cm_import", "ls_actions_import", null, null, null);
        return null;
    }

    /**
     * Deletes a child by name through the defining context's delete function; a ContextException
     * is swallowed so importPrs still goes on to show its report.
     */
    private void deleteContext(Context context) {
        try {
            getDefiningContext().callFunction("delete", getCallerController(), context.getName());
        } catch (ContextException e) {
        }
    }

    /**
     * Returns no type here; ImportDevicesAction overrides it to ask the user. The result is passed
     * to collectVariableDefinitions, createTemplateContext and createContext.
     */
    public String selectDeviceType(ServerActionCommandProcessor processor) {
        return null;
    }

    /**
     * Variable groups whose writable definitions become mapping targets.
     */
    protected List<String> getVariableGroups() {
        return Arrays.asList("default", "custom");
    }

    /**
     * Builds the editable mappings table: the source column offers none plus one {column} choice
     * per data column, and the target column offers each variable and each of its mappable fields.
     * Rows are prefilled with guesses from createVariableImportExpression and
     * createFieldImportExpression.
     */
    private DataTable createMappingsTable(Map<String, VariableDefinition> variables, DataTable data) {
        // Cloned so selection values added below do not pile up on the shared static format across
        // imports.
        TableFormat mappingsFormat = FORMAT_MAPPINGS.clone();

        // Collect available sources
        mappingsFormat.getField(FIELD_MAPPINGS_SOURCE).addSelectionValue(MAPPING_NONE, Cres.get().getString("none"));
        for (FieldFormat ff : data.getFormat()) {
            mappingsFormat.getField(FIELD_MAPPINGS_SOURCE).addSelectionValue("{" + ff.getName() + "}", ff.getDescription());
        }

        for (Map.Entry<String, VariableDefinition> entry : variables.entrySet()) {
            Reference variableRef = createMappingReference(entry.getKey(), null);
            mappingsFormat.getField(FIELD_MAPPINGS_TARGET).addSelectionValue(variableRef.toString(), entry.getValue().toString());
            for (FieldFormat ff : entry.getValue().getFormat()) {
                // Hidden and read-only fields are neither offered nor prefilled; subclasses can
                // change this through isNotAllowedField.
                if (isNotAllowedField(ff)) {
                    continue;
                }
                Reference fieldRef = createMappingReference(entry.getKey(), ff);
                mappingsFormat.getField(FIELD_MAPPINGS_TARGET).addSelectionValue(fieldRef.toString(), entry.getValue().toString() + " > " + ff.toString());
            }
        }

        DataTable mappings = new SimpleDataTable(mappingsFormat);
        // One row per variable followed by one per mappable field, in the map's insertion order.
        for (Map.Entry<String, VariableDefinition> entry : variables.entrySet()) {
            Reference variableRef = createMappingReference(entry.getKey(), null);
            String variableExpression = createVariableImportExpression(data, entry.getValue());
            mappings.addRecord().addString(variableRef.toString()).addString(variableExpression != null ? variableExpression : MAPPING_NONE);

            for (FieldFormat ff : entry.getValue().getFormat()) {
                if (isNotAllowedField(ff)) {
                    continue;
                }
                Reference fieldRef = createMappingReference(entry.getKey(), ff);
                // When the whole variable already maps to a column, its field rows stay empty, so
                // processMappingsForVariable copies the table and has no field expressions to
                // apply. Example: a variable named status with a data column status gets {status}
                // and empty field rows.
                String fieldExpression = (variableExpression != null) ? MAPPING_NONE : createFieldImportExpression(data, ff);
                mappings.addRecord().addString(fieldRef.toString()).addString(fieldExpression);
            }
        }
        return mappings;
    }

    /**
     * Decides which fields of a variable cannot be mapping targets; the base rule excludes hidden
     * or read-only fields.
     */
    protected boolean isNotAllowedField(FieldFormat ff) {
        return (ff.isHidden() || ff.isReadonly());
    }

    /**
     * A null field makes the reference name the whole variable; processMappingsForVariable tells
     * the two kinds apart by getField() being null.
     */
    private Reference createMappingReference(String variable, FieldFormat ff) {
        Reference source = new Reference();
        source.setEntity(variable);
        source.setField((ff != null) ? ff.getName() : null);
        return source;
    }

    /**
     * Returns writable variable definitions that have a format, keyed by name in discovery order,
     * from all children of the given type. The first definition found for a name wins across
     * children and groups. That order later decides both the mappings rows and the order in which
     * variables are set.
     */
    private Map<String, VariableDefinition> collectVariableDefinitions(EditableChildrenContext container, String type,
            List<String> groups) throws ContextException {
        Map<String, VariableDefinition> variables = new LinkedHashMap<String, VariableDefinition>();
        List<Context> children = container.getChildren(getCallerController());
        // Removes children of other types from the returned list in place.
        for (Iterator<Context> iterator = children.iterator(); iterator.hasNext(); ) {
            Context cur = iterator.next();
            if (!Util.equals(type, cur.getType())) {
                iterator.remove();
            }
        }
        String templateName = null;
        if (children.size() == 0) {
            // Create temporary context
            templateName = createTemplateContext(container, type);

            // Retrieve created context
            children = Arrays.asList(container.getChild(templateName, getCallerController()));
        }
        for (Context child : children) {
            for (String group : groups) {
                List<VariableDefinition> vds = child.getVariableDefinitions(getCallerController(), group);
                for (VariableDefinition vd : vds) {
                    if (vd.isWritable() && vd.getFormat() != null && !variables.containsKey(vd.getName())) {
                        variables.put(vd.getName(), vd);
                    }
                }
            }
        }
        // Only a template created above is deleted; existing children are left alone.
        if (templateName != null) {
            deleteTemplateContext(container, templateName);
        }
        return variables;
    }

    /**
     * Guesses a whole-variable source: first a data column with the variable's exact name, then
     * the first column whose description equals the variable's. Null signals no guess, which lets
     * createMappingsTable prefill field rows instead.
     */
    private String createVariableImportExpression(DataTable data, VariableDefinition vd) {
        if (data.getFormat().hasField(vd.getName())) {
            return "{" + vd.getName() + "}";
        }
        for (FieldFormat cur : data.getFormat()) {
            if (Util.equals(cur.getDescription(), vd.getDescription())) {
                return "{" + cur.getName() + "}";
            }
        }
        return null;
    }

    /**
     * Same guess for a single field, but returns MAPPING_NONE rather than null because its result
     * is stored directly as the row's source.
     */
    private String createFieldImportExpression(DataTable data, FieldFormat ff) {
        if (data.getFormat().hasField(ff.getName())) {
            return "{" + ff.getName() + "}";
        }
        for (FieldFormat cur : data.getFormat()) {
            if (Util.equals(cur.getDescription(), ff.getDescription())) {
                return "{" + cur.getName() + "}";
            }
        }
        return MAPPING_NONE;
    }

    /**
     * Builds the value of one variable for data row index: the whole-variable mapping, if any, is
     * evaluated to a table and copied into a fresh table of the given format, then each field
     * mapping is evaluated and written into the result's rec() record. Returns null when nothing
     * was bound, e.g. when every matching source is empty. Evaluation errors propagate to the
     * caller; a failure to store one field value only adds a report row.
     */
    protected DataTable processMappingsForVariable(EditableChildrenContext container, String variable, String variableDescription, TableFormat format,
            DataTable data, int index, DataTable mappings, DataTable report) throws SyntaxErrorException, EvaluationException {
        // Create evaluator
        Evaluator evaluator = new Evaluator((ContextManager) Server.getContextManager(), container, data, getCallerController());
        // References in expressions resolve against record index of data, so {column} reads the
        // current row.
        evaluator.getDefaultResolver().setDefaultRow(index);
        boolean bound = false;

        DataTable res = new SimpleDataTable(format, true);

        String tableExpression = null;
        if (mappings != null) {
            // If several rows target the whole variable, the last one wins; the same holds for
            // field rows below.
            for (DataRecord mapping : mappings) {
                Reference ref = new Reference(mapping.getString(FIELD_MAPPINGS_TARGET));
                if (ref.getEntity().equals(variable) && ref.getField() == null) {
                    tableExpression = mapping.getString(FIELD_MAPPINGS_SOURCE);
                }
            }
        }

        if (tableExpression != null && tableExpression.length() > 0) {
            DataTable value = evaluator.evaluateToDataTable(new Expression(tableExpression));
            DataTableReplication.copy(value, res, true, true);
            bound = true;
        } else if (res.getRecordCount() == 0) {
            res.addRecord();
        }

        if (res.getRecordCount() > 0) {
            DataRecord rec = res.rec();
            for (FieldFormat ff : format) {
                String fieldExpression = null;
                if (mappings != null) {
                    for (DataRecord mapping : mappings) {
                        Reference ref = new Reference(mapping.getString(FIELD_MAPPINGS_TARGET));
                        if (ref.getEntity().equals(variable) && ref.getField() != null && ref.getField().equals(ff.getName())) {
                            fieldExpression = mapping.getString(FIELD_MAPPINGS_SOURCE);
                        }
                    }
                }

                if (fieldExpression == null || fieldExpression.length() == 0) {
                    continue;
                }

                Object value = evaluator.evaluate(new Expression(fieldExpression));
                try {
                    rec.setValueSmart(ff.getName(), value);
                    bound = true;
                } catch (Exception ex) {
                    final String message = MessageFormat.format(Lsres.get().getString("acErrSettingField"), ff.toString());
                    Log.CORE.error(message + ex.toString(), ex);
                    report.addRecord().addInt(index).addBoolean(false).addString(variableDescription)
                            .addString(message + ex.getMessage());
                }
            }
        }

        return bound ? res : null;
    }

    /**
     * The base create call does not use type; ImportDevicesAction passes it to add instead.
     */
    protected String createTemplateContext(EditableChildrenContext container, String type) throws ContextException {
        container.callFunction("create", getCallerController(), TEMPLATE_RESOURCE_NAME);
        return TEMPLATE_RESOURCE_NAME;
    }

    protected void deleteTemplateContext(EditableChildrenContext container, String templateName) throws ContextException {
        container.callFunction("delete", getCallerController(), templateName);
    }

    /**
     * Creates one child for data row index and returns it, or null after adding a failure row to
     * report when report is present. Arguments for the create function come from mappings
     * targeting childInfo, evaluated against the row; with no data, or when nothing is mapped,
     * default arguments are used.
     */
    protected Context createContext(EditableChildrenContext container, String type, DataTable data, int index, DataTable mappings, DataTable report) {
        FunctionDefinition fd = container.getFunctionDefinition("create");
        DataTable childInfo = null;
        try {
            if (data != null) {
                childInfo = processMappingsForVariable(container, "childInfo", fd.toString(), fd.getInputFormat(), data, index,
                        mappings, report);
            }
        } catch (Exception ex) {
            Log.CORE.error(Lsres.get().getString("acErrCreatingObject"), ex);
            if (report != null) {
                report.addRecord().addInt(index).addBoolean(false).addString(null)
                        .addString(Lsres.get().getString("acErrCreatingObject") + ex.toString());
            }
            return null;
        }
        if (childInfo == null) {
            childInfo = new SimpleDataTable(fd.getInputFormat(), true);
        }
        String name = (childInfo != null) ? childInfo.rec().getString("name") : null;
        // An empty or missing name is replaced by a generated child name and written back into the
        // arguments, so the lookup below finds the child.
        if (name == null || name.length() == 0) {
            name = container.generateChildName();
            childInfo.rec().setValue("name", name);
        }


        try {
            container.callFunction("create", getCallerController(), childInfo);
        } catch (Exception ex) {
            Log.CORE.error(Lsres.get().getString("acErrCreatingObject"), ex);
            if (report != null) {
                report.addRecord().addInt(index).addBoolean(false).addString(null)
                        .addString(Lsres.get().getString("acErrCreatingObject") + ex.toString());
            }
            return null;
        }
        // Looks the new child up by the same name passed to create.
        return container.getChild(name, getCallerController());
    }

}
