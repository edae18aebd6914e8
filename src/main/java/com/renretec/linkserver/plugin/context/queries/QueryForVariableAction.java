/*
 * Builds a query over one context variable through a chain of dialogs, saves it as a new query for
 * the calling user, and then opens that query's "configure" action. The chosen kind of query
 * (current value, history or statistics) steers every step. getWizardFrom runs first and writes
 * the names of any joined variables into a shared joinList. getWizardSelect and getWizardWhere
 * then read that list to offer the fields of all involved variables and to map each field back to
 * the variable that owns it. If the type, FROM or SELECT dialog returns null, no query is created;
 * the three clauses are otherwise joined with CRLF.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.linkserver.action.VariableRelatedAction;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

public class QueryForVariableAction extends VariableRelatedAction
{
    /**
     * Alias given to the source in every FROM clause, and the prefix of every column path built by
     * generateFullPathVariable.
     */
    private static final String NAME_TABLE = "data";
    
    // Types statements
    private static final int    TYPE_CURRENT        = 0;
    /**
     * These values are the option keys that getTypeWizard offers; they are compared against the
     * selected type in every wizard step.
     */
    private static final int    TYPE_HISTORY        = 1;
    private static final int    TYPE_STATISTICS     = 2;
    
    // Field "From"
    private static final int  TYPE_FROM_SINGLE_VARIABLE = 0;
    /**
     * Keys of the FROM_TYPE selection in createDataTableJoinTables; the binding there hides the
     * joined-variable table while the value is 0.
     */
    private static final int TYPE_FROM_MULTIPLE_VARIABLE = 1;
    
    /**
     * FROM_TYPE and SELECT_TYPE share the name "type" but belong to different one-record dialog
     * tables.
     */
    private static final String FROM_TYPE = "type";
    private static final String FROM_MULTIPLE_FIELDS = "fields";
    private static final String SUB_FROM_VARIABLE = "variable";
    private static final String SUB_FROM_DESCRIPTION = "description";
    /**
     * Boolean column the user ticks in the field and join sub-tables; rows start unticked.
     */
    private static final String SUB_FROM_ENABLED = "enabled";
    /**
     * Hidden columns of the field sub-table, which carry each field's owning variable name and its
     * field type.
     */
    private static final String SUB_OWNER = "owner";
    private static final String SUB_FIELD_TYPE = "fieldType";
    
    // Field "Select"
    private static final int TYPE_SELECT_ALL_FIELDS = 0;
    private static final int TYPE_SELECT_SELECTED_FIELDS = 1;
    
    private static final String SELECT_TYPE = "type";
    private static final String SELECT_SELECTED_FIELDS = "selectedFields";
  
    // Field "Where"
    private static final String WHERE_OPERAND1 = "operand1";
    private static final String WHERE_COMPARITION = "comparision";
    private static final String WHERE_OPERAND2 = "operand2";
    private static final String WHERE_OPERATOR = "operator";
   
    /**
     * Keys of the history time selection; 0 also drives the binding that hides the manual period.
     */
    private static final int HISTORY_ALL_TIME_TYPE = 0;
    private static final int HISTOTY_MANUAL_TIME_TYPE = 1;
    
    private static final String HISTORY_TIME_TYPE = "historytimeType";
    private static final String HISTORY_MANUAL_TIME = "historyManualTime";
    
    /**
     * Keeps the manual history period at 1 or more, so the computed start time is always before
     * the stop time.
     */
    private static final FieldValidator VALIDATOR_1_MAX = new LimitsValidator(1L, Long.MAX_VALUE);
    
    private static final String FROM_MASK = "mask";
    private static final String STATISTIC_CHANNEL = "statisticChannel";
    
    
    /**
     * Creates nothing when any dialog result below is null.
     */
    @Override
    protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field,
                                   ServerActionInput parameters) throws ContextException
    {
        final QueryManager queryManager = QueryManager.get();
        
        // The child name is derived from the variable name and passed through generateChildName of
        // the user's queries context, so it does not collide with an existing query there.
        final String name = queryManager.getQueriesContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
        final String description = StringUtils.makeName(vd.toString() + " " + Cres.get().getString("query"), 100);
        // A null result from the option dialog ends the action without creating a query.
        Integer type = getTypeWizard();
        if (type == null)
        {
            return;
        }
        
        // Filled only by getWizardFrom, so FROM must be asked before SELECT and WHERE, which list
        // the fields of the variables it holds.
        List<String> joinList = new LinkedList<String>();
        String queryFrom = getWizardFrom(type, con, vd, joinList);
        if (queryFrom == null)
        {
            return;
        }
        
        String querySelect = getWizardSelect(type, con, vd, joinList);
        if (querySelect == null)
        {
            return;
        }
        
        String queryWhere = getWizardWhere(type, con, vd, joinList);
        if (queryWhere == null)
        {
            return;
        }
        
        // Clauses are joined in SQL order even though they were asked in FROM, SELECT, WHERE
        // order.
        String queryString = querySelect + "\r\n" + queryFrom + "\r\n" + queryWhere;
        
        final Query query = new Query(name, description, queryString);
        
        // QueryManager.create returns the new child context, fetched by the generated name.
        final QueryContext queryContext = queryManager.create(getCallerController().getUsername(), query);
        
        final ActionDefinition ad = queryContext.getActionDefinition("configure");
        
        // Hands the caller over to the new query's "configure" action.
        redirect(queryContext, ad, parameters);
    }
    
    /**
     * Returns "" for no WHERE clause: for statistics, when the dialog is dismissed, or when no
     * condition rows were entered.
     */
    private String getWizardWhere(Integer type, ServerContext con, VariableDefinition vd, List<String> joinList)
    {
        String where = "WHERE \r\n";
        
        if(type == TYPE_STATISTICS)
        {
            return "";
        }
        
        // The dialog edits an empty, multi-row table of conditions built by createDataTableWhere.
        DataTable res = getProcessor().editData(Lsres.get().getString("sqlDialogConditions"), createDataTableWhere(con, vd, joinList), false, false);
        if(res == null)
        {
            return "";
        }
        
        String oper = null;
        
        // Keyed by field name only, so if two involved variables have a field with the same name,
        // the entry from the variable added later holds.
        Map<String, String> mapVariableOwner = new LinkedMap();
        Map<String, String> mapVariableFieldType = new LinkedMap();
        makeVariableAndTableNameMap(con, vd, joinList, mapVariableOwner, mapVariableFieldType);
        
        for (DataRecord rec : res.getRecords())
        {
            String var = rec.getString(WHERE_OPERAND1);
                      
            String owner;
            // For current values each field is qualified by its owning variable; history and
            // statistics sources use a fixed owner name.
            if(type == TYPE_CURRENT)
            {
                owner = mapVariableOwner.get(var);
            }else if(type == TYPE_HISTORY)
            {
                owner = "variableHistory";
            }else
            {
                owner = "statistics";
            }
            
            String fullPathVariable = generateFullPathVariable(owner, var);
            
            String value = rec.getString(WHERE_OPERAND2);
            String comp = rec.getString(WHERE_COMPARITION);
            oper = rec.getString(WHERE_OPERATOR);
            
            // Field type comes from the same sub-table rows as the owner, so a field chosen in the
            // dialog that is absent from the map gets no quotes.
            String fieldType = mapVariableFieldType.get(var);
            String qoute = "";
            // String values are quoted in the condition
            if("S".equals(fieldType))
            {
                qoute = "'";
            }
            
            where += String.format(" %1$s %2$s %3$s%4$s%5$s %6$s", fullPathVariable, comp, qoute, value, qoute, oper);
        }
        
        // Each condition ends with its operator, so the last one is cut off; e.g. one row of field
        // "val" owned by "v1", "=", "5", "AND" with type "I" gives "WHERE \r\n data.v1$val = 5
        // AND", trimmed by 3 to "WHERE \r\n data.v1$val = 5 ".
        if(oper != null)
        {
            return where.substring(0, where.length() - oper.length());
        }else
        {
            return "";
        }
    }

    /**
     * Builds the empty condition table: operand1 picks a field from the same list SELECT uses,
     * labelled "description (name)"; the comparison defaults to "=" and the joining operator to
     * "AND".
     */
    private DataTable createDataTableWhere(ServerContext con, VariableDefinition vd, List<String> joinList)
    {
        final Map<Object, String> comparisionsMap = new LinkedMap();
        String COMPARE = "=";
        
        comparisionsMap.put("=", "=");
        comparisionsMap.put(">", ">");
        comparisionsMap.put(">=", ">=");
        comparisionsMap.put("<", "<");
        comparisionsMap.put("<=", "<=");
        comparisionsMap.put("!=", "!=");
        
        final Map<Object, String> operationsMap = new LinkedHashMap<Object, String>();
        
        String AND = "AND";
        String OR = "OR";
        
        operationsMap.put("AND", AND);
        operationsMap.put("OR", OR);
        
        // Rebuilt from joinList so the offered fields match those of the SELECT step.
        DataTable dt = createSubDataTableSelect(con, vd, joinList);
        Map<Object, String> variablesMap = new LinkedMap();
        for (DataRecord rec : dt.getRecords())
        {
            variablesMap.put(rec.getString(SUB_FROM_VARIABLE), createDescriptionForName(rec));
        }
        
        // No record limits are set, so the user can add any number of conditions.
        final TableFormat format = new TableFormat();
        
        format.addField(FieldFormat.create(WHERE_OPERAND1, 'S', Cres.get().getString("variable")).setSelectionValues(variablesMap));
        format.addField(FieldFormat.create(WHERE_COMPARITION, 'S', Lsres.get().getString("sqlComparison")).setSelectionValues(comparisionsMap).setDefault(COMPARE));
        format.addField(FieldFormat.create(WHERE_OPERAND2, 'S', Cres.get().getString("value")));
        format.addField(FieldFormat.create(WHERE_OPERATOR, 'S', Cres.get().getString("operation")).setSelectionValues(operationsMap).setDefault(AND));
        
        return new DataTable(format);
    }
    
    /**
     * Fills two maps from field name to owning variable name and to field type, read from the same
     * rows the dialogs show.
     */
    private void makeVariableAndTableNameMap(ServerContext con, VariableDefinition vd, List<String> joinList, Map<String, String> mapVariableOwner, Map<String, String> mapVariableFieldType)
    {
        DataTable dt = createSubDataTableSelect(con, vd, joinList);
        for (DataRecord rec : dt.getRecords())
        {
            String var = rec.getString(SUB_FROM_VARIABLE);
            mapVariableOwner.put(var, rec.getString(SUB_OWNER));
            mapVariableFieldType.put(var, rec.getString(SUB_FIELD_TYPE));
        }
    }
    
    /**
     * For example, description "Temperature" and field "temp" give "Temperature (temp)".
     */
    private String createDescriptionForName(DataRecord rec)
    {
        return rec.getString(SUB_FROM_DESCRIPTION) + " (" + rec.getString(SUB_FROM_VARIABLE) + ")";
    }
    
    /**
     * Returns null when the dialog is dismissed or the selection type is unknown, which makes
     * processVariable stop; statistics always selects every column without asking.
     */
    private String getWizardSelect(Integer type, ServerContext con, VariableDefinition vd, List<String> joinList)
    {
        String select = "SELECT \r\n ";
        
        if(type == TYPE_STATISTICS)
        {
            return select + "* ";
        }
        
        final String separator = ", \r\n ";
               
        // The dialog shows a one-record table whose selectedFields column is prefilled with all
        // fields of the main and joined variables.
        final DataTable res = getProcessor().editData(Lsres.get().getString("sqlDialogSelectFields"), createDataTableSelectTables(con, vd, joinList), false, false);
        if(res == null)
        {
            return null;
        }
        
        // The selection type is read from the single record of the returned table.
        int selectType = res.rec().getInt(SELECT_TYPE);
        if(selectType == TYPE_SELECT_ALL_FIELDS)
        {
            return select + "* ";
        }else if(selectType == TYPE_SELECT_SELECTED_FIELDS)
        {
            final DataTable sub = res.rec().getDataTable(SELECT_SELECTED_FIELDS);
            
            // Each enabled row adds "path , \r\n "; for example, enabled fields a of v1 and b of
            // v2 give "SELECT \r\n data.v1$a , \r\n data.v2$b , \r\n " before trimming.
            for (DataRecord rec : sub.getRecords())
            {
                String owner;
                if(type == TYPE_CURRENT)
                {
                    owner = rec.getString(SUB_OWNER);
                }else if(type == TYPE_HISTORY)
                {
                    owner = "variableHistory";
                }else
                {
                    owner = "statistics";
                }
                String fullPathVariable = generateFullPathVariable(owner, rec.getString(SUB_FROM_VARIABLE));
                
                if (rec.getBoolean(SUB_FROM_ENABLED))
                {
                    select += String.format("%1$s %2$s", fullPathVariable, separator);
                }
            }
            // Removes the trailing ", \r\n ". If no row is enabled, nothing was appended, and all
            // fields are selected instead.
            if (!select.endsWith(separator))
            {
                return select + "* ";
            }
            return select.substring(0, select.length() - separator.length());
        }else
        {
            return null;
        }
    }

    /**
     * For example, owner "variableHistory" and field "value" give "data.variableHistory$value".
     */
    private String generateFullPathVariable(String owner, String var)
    {
        final String fullPathVariable = NAME_TABLE + "." + owner + "$" + var;
        return fullPathVariable;
    }

    /**
     * One record exactly; the binding hides the field list while "all fields" (0) is selected.
     */
    private DataTable createDataTableSelectTables(ServerContext con, VariableDefinition vd, List<String> joinList)
    {
        final Map<Object, String> map = new LinkedMap();
        
        map.put(TYPE_SELECT_ALL_FIELDS, Lsres.get().getString("sqlAllFields"));
        map.put(TYPE_SELECT_SELECTED_FIELDS, Lsres.get().getString("sqlSelectedFields"));
        
        final TableFormat format = new TableFormat(1, 1);
        format.addField(FieldFormat.create(SELECT_TYPE, 'I', Cres.get().getString("type")).setSelectionValues(map));
        format.addField(FieldFormat.create(SELECT_SELECTED_FIELDS, 'T', Lsres.get().getString("sqlSelectedFields")).setDefault(createSubDataTableSelect(con, vd, joinList)));
        format.addBinding(SELECT_SELECTED_FIELDS + "#hidden", "{" + SELECT_TYPE + "} == 0");
        
        return new DataTable(format);
    }
    
    /**
     * Builds one unticked row for each field of vd, then for each field of every joined variable,
     * with the owner and field type kept in hidden columns; called anew by the SELECT and WHERE
     * steps.
     */
    private DataTable createSubDataTableSelect(ServerContext con, VariableDefinition vd, List<String> joinList)
    {
        final TableFormat format = new TableFormat();
        
        format.addField(FieldFormat.create(SUB_FROM_VARIABLE, 'S', Cres.get().getString("variable")).setReadonly(true));
        format.addField(FieldFormat.create(SUB_FROM_DESCRIPTION, 'S', Cres.get().getString("description")).setReadonly(true).setNullable(true));
        format.addField(FieldFormat.create(SUB_FROM_ENABLED, 'B', Cres.get().getString("enabled")));
        format.addField(FieldFormat.create(SUB_OWNER, 'S', SUB_OWNER).setHidden(true));
        format.addField(FieldFormat.create(SUB_FIELD_TYPE, 'S', SUB_FIELD_TYPE).setHidden(true));
        
        final DataTable res = new DataTable(format);
        
        List<FieldFormat> listFields = vd.getFormat().getFields();
        for (FieldFormat ff : listFields)
        {
            res.addRecord(ff.getName(), ff.getDescription(), false, vd.getName(), ff.getType());
        }
        
        // Null-tolerant, though processVariable always passes a list.
        if(joinList != null)
        {
            for (String join : joinList)
            {
                // Each joined name is resolved in the same context for the calling controller.
                final VariableDefinition joinVd = con.getVariableDefinition(join, Server.getCallerController());
                
                List<FieldFormat> listSubFields = joinVd.getFormat().getFields();
                for (FieldFormat ff : listSubFields)
                {
                    res.addRecord(ff.getName(), ff.getDescription(), false, joinVd.getName(), ff.getType());
                }
            }       
        }
        
        return res;
    }
    
    /**
     * Builds the FROM clause and, for current values with joins, records the joined variable names
     * in joinList.
     */
    private String getWizardFrom(Integer type, ServerContext con, VariableDefinition vd, List<String> joinList)
    {     
        if(type == TYPE_CURRENT)
        {
            String join = "";
            
            // Dismissing the mask dialog is not an abort: the query then reads from this context's
            // own path.
            final DataTable resMask = getProcessor().editData(Lsres.get().getString("sqlDialogSelectMask"), createDataTableMaskContext(con, vd), false, false);
            String mask;
            if(resMask == null)
            {
                mask = con.getPath();
            }else
            {
                mask = resMask.rec().getString(FROM_MASK);
            }

            // Joins are offered only when the variable holds a single record; the join candidates
            // are single-record variables too.
            if(vd.getFormat().isSingleRecord())
            {
                // Dismissing the join dialog returns null and ends the action.
                final DataTable res = getProcessor().editData(Lsres.get().getString("sqlDialogSelectVariables"), createDataTableJoinTables(con, vd), false, false);
                if(res == null)
                {
                    return null;
                }
                
                int from_type = res.rec().getInt(FROM_TYPE);
                if(from_type == TYPE_FROM_MULTIPLE_VARIABLE)
                {
                    final DataTable sub = res.rec().getDataTable(FROM_MULTIPLE_FIELDS);
                    for (DataRecord rec : sub.getRecords())
                    {
                        // Each ticked variable adds ":name" to the source and its name to
                        // joinList, in table order.
                        if(rec.getBoolean(SUB_FROM_ENABLED))
                        {
                            String var = rec.getString(SUB_FROM_VARIABLE);
                            join += ":" + var;
                            
                            joinList.add(var);
                        }
                    }
                }
            }
            
            // For example, mask m, variable v and joins a and b give "FROM \r\n m:v:a:b as data".
            return String.format("FROM \r\n %1$s:%2$s%3$s as %4$s", mask, vd.getName(), join, NAME_TABLE);
            
        }else if(type == TYPE_HISTORY)
        {
            final DataTable res = getProcessor().editData(Lsres.get().getString("sqlDialogSelectTime"), createDataTableHistoryTime(con, vd), false, false);
            // A dismissed dialog is treated like "all time", giving the two-argument form without
            // time bounds.
            if(res == null || res.rec().getInt(HISTORY_TIME_TYPE) == HISTORY_ALL_TIME_TYPE)
            {
                return String.format("FROM \r\n %1$s:%2$s(\"%3$s\", \"%4$s\") as %5$s", "utilities", "variableHistory", con.getPath(), vd.getName(), NAME_TABLE);
            }
            
            // The period is in milliseconds, as it is subtracted from System.currentTimeMillis();
            // the default 3600000 selects the last hour.
            long historyPeriud = res.rec().getLong(HISTORY_MANUAL_TIME);
            long dtStop = System.currentTimeMillis();
            long dtStart = dtStop - historyPeriud;

            // Both bounds are written as plain millisecond numbers after the context path and
            // variable name.
            return String.format("FROM \r\n %1$s:%2$s(\"%3$s\", \"%4$s\", %5$s, %6$s) as %7$s", "utilities", "variableHistory", con.getPath(), vd.getName(), dtStart, dtStop, NAME_TABLE);
            
        }else
        {
            // Offers the statistics channels defined for this variable; a dismissed dialog returns
            // null and ends the action.
            final DataTable res = getProcessor().editData(Lsres.get().getString("sqlDialogSelectStatisticChannels"), createDataTableStatistics(con, vd), false, false);
            if(res == null)
            {
                return null;
            }
            String channel = res.rec().getString(STATISTIC_CHANNEL);
            
            // An empty channel name shows the channel dialog again through a recursive call, until
            // a name is given or the dialog is dismissed.
            if(channel.isEmpty())
            {
                return getWizardFrom(type, con, vd, joinList);
            }else
            {
                return String.format("FROM \r\n %1$s:%2$s(\"%3$s\", \"%4$s\") as %5$s", "utilities", "statistics", con.getPath(), channel, NAME_TABLE);
            }
        }
    }
    
    /**
     * Offers the masks known for this context's base type and path for the caller, labelled "value
     * (key)"; the chosen key becomes the FROM mask.
     */
    private DataTable createDataTableMaskContext(ServerContext con, VariableDefinition vd)
    {
        final Map<String, String> mapTempMasks = Server.getMaskRepository().getMasks(ContextUtils.getBaseType(con.getType()), con.getPath(), getCallerController().getUsername());
        final Map<Object, String> mapMasks = new LinkedMap();
        for (String key : mapTempMasks.keySet())
        {
            mapMasks.put(key, mapTempMasks.get(key) + " (" + key + ")");
        }

        final TableFormat format = new TableFormat(1, 1);
        FieldFormat<Object> ff = FieldFormat.create(FROM_MASK, 'S', Cres.get().getString("mask")).setSelectionValues(mapMasks);
        ff.setEditor("list");
        format.addField(ff);

        return new DataTable(format);
    }
    
    /**
     * Collects the names of statistics channels whose "variable" column equals vd's name; if the
     * properties cannot be read, the list stays empty.
     */
    private DataTable createDataTableStatistics(ServerContext con, VariableDefinition vd)
    {
        final Map<Object, String> map = new LinkedMap();
        
        try
        {
            final DataTable statistics =  con.getVariable("statisticsProperties", Server.getCallerController());
            for (DataRecord rec : statistics.getRecords())
            {
                String name = rec.getString("name");
                String var = rec.getString("variable");
                
                if(vd != null && vd.getName().equals(var))
                {
                    map.put(name, name);
                }
            }
        } catch (ContextException ex)
        {
        }
        
        final TableFormat format = new TableFormat(1, 1);
        // Extendable selection values let the user type a channel name that is not in the list.
        format.addField(FieldFormat.create(STATISTIC_CHANNEL, 'S', Lsres.get().getString("spcChannelName")).setSelectionValues(map).setExtendableSelectionValues(true));
        
        return new DataTable(format);
    }
    
    private DataTable createDataTableHistoryTime(ServerContext con, VariableDefinition vd)
    {
        final Map<Object, String> map = new LinkedMap();
        
        map.put(HISTORY_ALL_TIME_TYPE, Lsres.get().getString("sqlHistoryAllTime"));
        map.put(HISTOTY_MANUAL_TIME_TYPE, Lsres.get().getString("sqlHistoryManualTime"));
        
        final TableFormat format = new TableFormat(1, 1);
        format.addField(FieldFormat.create(HISTORY_TIME_TYPE, 'I', Cres.get().getString("type")).setSelectionValues(map));
        // The period editor edits a long value checked by VALIDATOR_1_MAX; the binding below hides
        // it while "all time" (0) is chosen.
        format.addField(FieldFormat.create(HISTORY_MANUAL_TIME, 'L', Lsres.get().getString("sqlHistoryManualTime")).setDefault(3600000).setEditor("period").addValidator(VALIDATOR_1_MAX));
        format.addBinding(HISTORY_MANUAL_TIME + "#hidden", "{" + HISTORY_TIME_TYPE + "} == 0");
    
        return new DataTable(format);
    }
    
    /**
     * Returns the context's variable definitions apart from vd, keeping only those with a format
     * of at most one record.
     */
    private List<VariableDefinition> getAllSimpleVariableDefinitions(ServerContext con, VariableDefinition vd)
    {
        final List<VariableDefinition> list = con.getVariableDefinitions(Server.getCallerController());
        list.remove(vd);
        
        final List<VariableDefinition> listRemove = new LinkedList<VariableDefinition>();
        // Removals are collected first and applied after the loop, since removing from the list
        // while iterating over it would fail.
        for (VariableDefinition v : list)
        {
            if(v.getFormat() != null && v.getFormat().getMaxRecords() <= 1)
            {
                continue;
            }
            
            listRemove.add(v);
        }
        list.removeAll(listRemove);
        
        return list;
    }

    
    /**
     * One record exactly: a single/multiple choice and a table of join candidates that the binding
     * hides while "single variable" (0) is selected.
     */
    private DataTable createDataTableJoinTables(ServerContext con, VariableDefinition vd)
    {
        final Map<Object, String> mapTypes = new LinkedMap();
        
        mapTypes.put(TYPE_FROM_SINGLE_VARIABLE, Lsres.get().getString("sqlSingleVariable"));
        mapTypes.put(TYPE_FROM_MULTIPLE_VARIABLE, Lsres.get().getString("sqlMultipleVariables"));
        
        final TableFormat format = new TableFormat(1, 1);
        format.addField(FieldFormat.create(FROM_TYPE, 'I', Cres.get().getString("type")).setSelectionValues(mapTypes));
        format.addField(FieldFormat.create(FROM_MULTIPLE_FIELDS, 'T', Lsres.get().getString("sqlMultipleVariables")).setDefault(createSubDataTableJoin(con, vd)));
        format.addBinding(FROM_MULTIPLE_FIELDS + "#hidden", "{" + FROM_TYPE + "} == 0");
        
        return new DataTable(format);
    }
    
    private Object createSubDataTableJoin(ServerContext con, VariableDefinition vd)
    {
        final TableFormat format = new TableFormat();
        
        format.addField(FieldFormat.create(SUB_FROM_VARIABLE, 'S', Cres.get().getString("variable")).setReadonly(true));
        format.addField(FieldFormat.create(SUB_FROM_DESCRIPTION, 'S', Cres.get().getString("description")).setReadonly(true).setNullable(true));
        format.addField(FieldFormat.create(SUB_FROM_ENABLED, 'B', Cres.get().getString("enabled")));
        
        final DataTable res = new DataTable(format);
        
        final List<VariableDefinition> listSingleVd = getAllSimpleVariableDefinitions(con, vd);
        for (VariableDefinition v : listSingleVd)
        {
            // Candidate rows start unticked, so by default no variable is joined.
            res.addRecord(v.getName(), v.getDescription(), false);
        }
        
        return res;
    }
    
    private Integer getTypeWizard()
    {
        final Map<Integer, String> options = new LinkedMap();
        options.put(TYPE_CURRENT, Lsres.get().getString("rptCurrentVarValue"));
        options.put(TYPE_HISTORY, Lsres.get().getString("rptVarHistory"));
        options.put(TYPE_STATISTICS, Lsres.get().getString("sqlVarStatistics"));
        
        // Offers the three query kinds with current value preselected; the result is one of the
        // TYPE_ keys or null.
        final Integer type = ServerActionHelper.selectOption(Cres.get().getString("type"), options, TYPE_CURRENT, getProcessor());
        
        return type;
    }
}
