/*
 * Builds an interactive data export over the children of the defining context. Visible fields of
 * grouped, single-record variables are collected into a selection table. The user ticks and
 * reorders fields in that table, and the selection becomes an SQL SELECT under the alias "export".
 * The user can edit the query before it runs, and the result is shown in a data window. Cancelling
 * either dialog ends the action with a null result.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.query.sql.SQLFacade;

import java.util.LinkedHashSet;
import java.util.Set;

public class ExportAction extends ServerAction
{
    private static final String ALIAS = "export";
    
    private static final String FIELD_DATA_VARIABLE = "variable";
    private static final String FIELD_DATA_FIELD = "field";
    private static final String FIELD_DATA_VDESC = "vdesc";
    private static final String FIELD_DATA_FDESC = "fdesc";
    private static final String FIELD_DATA_EXPORT = "export";
    
    /**
     * Shared static format, cloned in execute before use; reorderable rows matter because the row
     * order the user leaves becomes the column order of the generated query.
     */
    private static final TableFormat FORMAT_DATA = new TableFormat();
    
    static
    {
        FORMAT_DATA.addField("<" + FIELD_DATA_VARIABLE + "><S><F=HR>");
        FORMAT_DATA.addField("<" + FIELD_DATA_FIELD + "><S><F=HR>");
        FORMAT_DATA.addField("<" + FIELD_DATA_VDESC + "><S><F=R><D=" + Cres.get().getString("variable") + ">");
        FORMAT_DATA.addField("<" + FIELD_DATA_FDESC + "><S><F=R><D=" + Cres.get().getString("field") + ">");
        FORMAT_DATA.addField("<" + FIELD_DATA_EXPORT + "><B><D=" + Cres.get().getString("export") + ">");
        
        FORMAT_DATA.setReorderable(true);
    }
    
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
        try
        {
            DataTable fields = new DataTable(FORMAT_DATA.clone());
            
            Context<?, ?> context = getDefiningContext();
            
            for (Context<?, ?> child : context.getChildren(getCallerController()))
            {
                for (VariableDefinition vd : child.getVariableDefinitions(getCallerController()))
                {
                    // Only variables that have a group and a single-record format are offered; all
                    // others are skipped.
                    if (vd.getGroup() == null || vd.getFormat() == null || !vd.getFormat().isSingleRecord())
                    {
                        continue;
                    }
                    
                    for (FieldFormat ff : vd.getFormat())
                    {
                        if (ff.isHidden())
                        {
                            continue;
                        }
                        
                        // Deduplicates by variable and field name, so the same variable/field
                        // present in several children appears as one row.
                        DataTableQuery query = new DataTableQuery(new QueryCondition[] { new QueryCondition(FIELD_DATA_VARIABLE, vd.getName()), new QueryCondition(FIELD_DATA_FIELD, ff.getName()) });
                        
                        if (fields.select(query) != null)
                        {
                            continue;
                        }
                        
                        DataRecord rec = fields.addRecord();
                        
                        rec.addString(vd.getName());
                        rec.addString(ff.getName());
                        rec.addString(vd.toString());
                        rec.addString(ff.toString());
                    }
                }
            }
            
            fields.fixRecords();
            
            // A null result from the selection dialog ends the action without building a query.
            fields = getProcessor().editData(Lsres.get().getString("acSelectExportedFields"), fields, false, "ls_actions_" + ALIAS, null);
            
            if (fields == null)
            {
                return null;
            }
            
            String query = "SELECT\n";
            
            // LinkedHashSet keeps each variable once, in the order first selected, for the FROM
            // clause.
            Set<String> variables = new LinkedHashSet<String>();
            
            // The mask matches every child under the defining context's path.
            String mask = ContextUtils.createName(context.getPath(), "*");
            
            int i = 0;
            
            for (DataRecord rec : fields)
            {
                if (!rec.getBoolean(FIELD_DATA_EXPORT))
                {
                    continue;
                }
                
                if (i > 0)
                {
                    query += ", ";
                } else
                {
                    query += " ";
                }
                
                String variable = rec.getString(FIELD_DATA_VARIABLE);
                String field = rec.getString(FIELD_DATA_FIELD);
                
                variables.add(variable);
                
                query += ALIAS + "." + variable + "$" + field;
                
                i++;
            }
            
            query += "\n";
            query += "FROM\n";
            query += " " + mask;
            
            for (String variable : variables)
            {
                query += ":" + variable;
            }
            
            query += " as " + ALIAS + "\n";
            
            // The user may edit the generated query before it runs; a null result ends the action.
            query = getProcessor().editText(Lsres.get().getString("acEditExportQuery"), query, "sql");
            
            if (query == null)
            {
                return null;
            }
            
            DataTable data = SQLFacade.executeSQLSelect(query, getCallerController());
            
            getProcessor().editData(Lsres.get().getString("acExportData"), data, true, true, "cm_" + ALIAS, "ls_actions_" + ALIAS, Lsres.get().getString("acExportHelp"), null);
        } catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        }
        
        return null;
    }
}
