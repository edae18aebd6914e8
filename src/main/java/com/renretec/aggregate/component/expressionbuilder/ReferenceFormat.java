/*
 * Converts between a Reference and a one-record DataTable edited by a reference editor. FORMAT
 * fixes the field order, getDataTableForReference writes values positionally in that same order,
 * and getReferenceFromTable reads them back by name. The read side checks hasField for most
 * fields, so it also accepts tables built on a format from trimReferenceFormatTo, which keeps a
 * subset of FORMAT's fields. Parameters travel as a nested table of type/value rows produced by
 * getParametersTable, where the type code tells a plain string from an Expression.
 */
package com.renretec.aggregate.component.expressionbuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ReferenceFormat
{
    /**
     * Values stored in the parameter rows' type column; getParametersTable writes them and
     * getReferenceFromTable switches on them.
     */
    static final int PARAM_NORMAL = 0;
    static final int PARAM_EXPRESSION = 1;
    
    static final String F_SCHEMA = "schema";
    static final String F_CONTEXT = "context";
    static final String F_ENTITY = "entity";
    static final String F_ENTITY_TYPE = "entityType";
    static final String F_PARAMETERS = "parameters";
    static final String F_FIELD = "field";
    static final String F_ROW = "row";
    static final String F_PROPERTY = "property";
    
    static final String F_PARAMETERS_TYPE = "type";
    static final String F_PARAMETERS_VALUE = "value";
    
    /**
     * The order of addField calls below must match the order of the positional add calls in
     * getDataTableForReference, or values land in the wrong fields.
     */
    static final TableFormat FORMAT = new TableFormat(1, 1);
    
    static
    {
        FORMAT.addField("<" + F_SCHEMA + "><S><D=" + Cres.get().getString("schema") + ">");
        FORMAT.addField("<" + F_CONTEXT + "><S><D=" + Cres.get().getString("context") + ">" + "<A=><E="
                + "context" + "><F=N>");
        FORMAT.addField("<" + F_ENTITY + "><S><D=" + Cres.get().getString("entity") + ">");
        FORMAT.addField(FieldFormat.create("<" + F_ENTITY_TYPE + "><I><D=" + Pres.get().getString("ebEntityType") + "><F=H>").setSelectionValues(entityTypeSelectionValues()));
        FORMAT.addField("<" + F_PARAMETERS + "><T><D=" + Cres.get().getString("parameters") + ">");
        FORMAT.addField("<" + F_FIELD + "><S><D=" + Cres.get().getString("field") + ">");
        FORMAT.addField("<" + F_ROW + "><I><F=N><D=" + Cres.get().getString("row") + ">");
        FORMAT.addField(FieldFormat.create("<" + F_PROPERTY + "><S><F=E><D=" + Cres.get().getString("property") + ">").setSelectionValues(propertySelectionValues()));
    }
    
    /**
     * Format of the nested table held in the parameters field: one row per parameter with a type
     * code and its text.
     */
    static final TableFormat PARAMETERS_TABLE_FORMAT = new TableFormat();
    
    static
    {
        // The type field's selection list maps the localized "normal" and "expression" labels to
        // PARAM_NORMAL and PARAM_EXPRESSION.
        PARAMETERS_TABLE_FORMAT.addField("<" + F_PARAMETERS_TYPE + "><I><A=" + PARAM_NORMAL + "><D=" + Cres.get().getString("type") + ">"
                + "<S=<" + Cres.get().getString("normal") + "=" + PARAM_NORMAL + "><" + Cres.get().getString("expression") + "=" + PARAM_EXPRESSION + ">>");
        PARAMETERS_TABLE_FORMAT.addField("<" + F_PARAMETERS_VALUE + "><S><D=" + Cres.get().getString("value") + "><E=" + "textarea" + ">");
        PARAMETERS_TABLE_FORMAT.setNamingExpression("{env/short}");
    }
    
    private static Map<String, String> propertySelectionValues()
    {
        // The empty key is the "none" choice; getReferenceFromTable turns an empty property back
        // into null.
        return new HashMap<String, String>()
        {
            {
                put("", Cres.get().getString("none"));
                put("description", Pres.get().getString("ebPropDescription"));
                put("help", Pres.get().getString("ebPropFieldHelp"));
                put("icon", Cres.get().getString("icon"));
                put("readable", Pres.get().getString("ebPropReadable"));
                put("records", Pres.get().getString("ebPropRecordCount"));
                put("row", Pres.get().getString("ebPropRecord"));
                put("svdesc", Pres.get().getString("ebPropSvdesc"));
                put("type", Pres.get().getString("ebPropContextType"));
                put("writable", Pres.get().getString("ebPropWritable"));
            }
        };
    }
    
    private static Map<Integer, String> entityTypeSelectionValues()
    {
        return new HashMap<Integer, String>()
        {
            {
                // The entity type codes are powers of two, so each code is a distinct bit. The
                // ET_FUNCTION code marks a function, and getReferenceFromTable sets it when parameters
                // exist.
                put(Reference.ET_VARIABLE, Cres.get().getString("variable"));
                put(Reference.ET_FUNCTION, Cres.get().getString("function"));
                put(Reference.ET_EVENT, Cres.get().getString("event"));
                put(Reference.ET_ACTION, Cres.get().getString("action"));
            }
        };
    }
    
    /**
     * Fields absent from the record's format leave the Reference untouched; schema, entity, field
     * and property map an empty string to null.
     */
    public static Reference getReferenceFromTable(DataTable referenceEditorDataTable)
    {
        DataRecord rec = referenceEditorDataTable.rec();
        Reference ref = new Reference();
        
        if (rec.hasField(ReferenceFormat.F_SCHEMA))
        {
            String s = rec.getString(ReferenceFormat.F_SCHEMA);
            ref.setSchema(s.length() > 0 ? s : null);
        }
        
        if (rec.hasField(ReferenceFormat.F_CONTEXT))
        {
            String s = rec.getString(ReferenceFormat.F_CONTEXT);
            // Unlike the neighbouring string fields, context is passed through as read, so an
            // empty string stays empty rather than becoming null.
            ref.setContext(s);
        }
        
        // Read without a hasField check, unlike the other optional fields.
        String s = rec.getString(ReferenceFormat.F_ENTITY);
        ref.setEntity(s.length() > 0 ? s : null);
        
        // Each parameter forces the entity type to ET_FUNCTION. An explicit entityType field, read
        // later, overrides this.
        if (rec.hasField(ReferenceFormat.F_PARAMETERS))
            for (DataRecord pr : rec.getDataTable(ReferenceFormat.F_PARAMETERS))
            {
                // Having parameters makes the reference a function call
                ref.setEntityType(Reference.ET_FUNCTION);
                
                // The Expression case wraps the text, so the round trip via getParametersTable
                // keeps expression parameters as Expression objects.
                switch (pr.getInt(ReferenceFormat.F_PARAMETERS_TYPE))
                {
                    case ReferenceFormat.PARAM_NORMAL:
                        ref.getParameters().add(pr.getString(ReferenceFormat.F_PARAMETERS_VALUE));
                        break;
                    
                    case ReferenceFormat.PARAM_EXPRESSION:
                        ref.getParameters().add(new Expression(pr.getString(ReferenceFormat.F_PARAMETERS_VALUE)));
                        break;
                    
                    // An unknown code is logged and the parameter dropped, but the entity type has
                    // already been set to ET_FUNCTION for that row.
                    default:
                        Logger.getLogger("ag.expression_builder").warn("Unknown parameter type: " + pr.getInt(ReferenceFormat.F_PARAMETERS_TYPE));
                        break;
                }
            }
        
        if (rec.hasField(ReferenceFormat.F_FIELD))
        {
            s = rec.getString(ReferenceFormat.F_FIELD);
            ref.setField(s.length() > 0 ? s : null);
        }
        
        // Row is taken whenever the field exists, with no empty-to-null mapping as for the string
        // fields.
        if (rec.hasField(ReferenceFormat.F_ROW))
            ref.setRow(rec.getInt(ReferenceFormat.F_ROW));
        
        if (rec.hasField(ReferenceFormat.F_PROPERTY))
        {
            s = rec.getString(ReferenceFormat.F_PROPERTY);
            ref.setProperty(s.length() > 0 ? s : null);
        }
        
        // Applied last, so an explicit entity type wins over the ET_FUNCTION set by the parameter
        // loop.
        if (rec.hasField(ReferenceFormat.F_ENTITY_TYPE))
        {
            Integer entityType = rec.getInt(ReferenceFormat.F_ENTITY_TYPE);
            ref.setEntityType(entityType);
        }
        
        return ref;
    }
    
    /**
     * A null ref still yields a full record: empty strings, null context, ET_VARIABLE, an empty
     * parameters table and a null row.
     */
    public static DataTable getDataTableForReference(Reference ref)
    {
        DataTable dt = new DataTable(FORMAT);
        DataRecord rec = dt.addRecord();
        
        // Null schema is written as "", which getReferenceFromTable turns back into null, so null
        // survives a round trip.
        rec.addString(ref != null ? ref.getSchema() != null ? ref.getSchema() : "" : "");
        rec.addString(ref != null ? ref.getContext() : null);
        rec.addString(ref != null ? ref.getEntity() != null ? ref.getEntity() : "" : "");
        rec.addInt(ref != null ? ref.getEntityType() : Reference.ET_VARIABLE);
        rec.addDataTable(getParametersTable(ref));
        rec.addString(ref != null ? ref.getField() != null ? ref.getField() : "" : "");
        // Row keeps null instead of a default number, so an unset row stays unset.
        rec.addValue(ref != null ? ref.getRow() != null ? ref.getRow() : null : null);
        rec.addString(ref != null ? ref.getProperty() != null ? ref.getProperty() : "" : "");
        
        return dt;
    }
    
    /**
     * Field order follows FORMAT, not the argument order; names not in FORMAT are ignored and
     * repeated names collapse through the set.
     */
    static TableFormat trimReferenceFormatTo(String... fields)
    {
        TableFormat resultFormat = new TableFormat(1, 1);
        Set<String> fieldSet = new HashSet<String>(Arrays.asList(fields));
        
        for (FieldFormat ff : FORMAT)
        {
            // Adds clones rather than FORMAT's own FieldFormat objects.
            if (fieldSet.contains(ff.getName()))
                resultFormat.addField(ff.clone());
        }
        
        return resultFormat;
    }
    
    /**
     * For a null ref the result is an empty table with PARAMETERS_TABLE_FORMAT.
     */
    static DataTable getParametersTable(Reference ref)
    {
        DataTable dt = new DataTable(PARAMETERS_TABLE_FORMAT);
        if (ref != null)
            for (Object param : ref.getParameters())
            {
                DataRecord rec = dt.addRecord();
                // Any non-Expression parameter is stored as its toString text, so after a round
                // trip it comes back as a String, e.g. Integer 5 returns as "5".
                if (param instanceof Expression)
                    rec.addInt(PARAM_EXPRESSION).addString(((Expression) param).getText());
                else
                    rec.addInt(PARAM_NORMAL).addString(param.toString());
            }
        return dt;
    }
}
