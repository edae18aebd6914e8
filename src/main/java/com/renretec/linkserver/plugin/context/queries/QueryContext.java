/*
 * Exposes one stored SQL query as a server context. Its settings live in the childInfo variable as
 * a Query bean, and reading the data variable or calling the execute function runs the query
 * through SQLFacade. setupMyself registers the variables, actions and the execute function. Each
 * write of childInfo validates the output format first, then rebuilds execute so its input and
 * output formats follow the current query. A compatibility converter attached to childInfo
 * upgrades older values whose output format was stored as text.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CompatibilityConverter;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.server.QueryContextConstants;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;
import com.renretec.linkserver.query.FormatHelper;

public class QueryContext extends EditableChildContext implements QueryContextConstants
{
    static
    {
        // Registers two path masks for this context type, one for each pair of arguments to
        // queryContextPath, each labelled from the server resources.
        String type = ContextUtils.getTypeForClass(QueryContext.class);
        Server.getMaskRepository().registerMask(type, ContextUtils.queryContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
        Server.getMaskRepository().registerMask(type, ContextUtils.queryContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
    }
	
	public QueryContext(String name)
    {
	    super(name, true);
	}

	@Override
	public void setupMyself() throws ContextException
    {
        super.setupMyself();

        // The child info definition is taken out and added back with the converter attached, so
        // the registered definition carries ConverterEditToTableFormat.
        VariableDefinition vd = addChildInfoVariable(Query.FORMAT, false, Query.class, "ls_queries_properties");
        removeVariableDefinition(vd.getName());
        vd.addCompatibilityConverter(new ConverterEditToTableFormat());
        addVariableDefinition(vd);

        // The data variable has no fixed format: reads run the query in getVdata, and writes go to
        // setVdata.
        vd = new VariableDefinition("data", null, true, true, Lsres.get().getString("sqlQueryResult"), "system");
        vd.setHelpId("ls_queries");
        addVariableDefinition(vd);

        // This must follow the childInfo definition, because it reads the current Query through
        // getQuery.
        updateExecuteFunction();

        addConfigureAction(false);
        addDeleteAction();

        addActionDefinition(new ExecuteQueryAction("execute", Lsres.get().getString("sqlExecuteQuery"), this));
        addActionDefinition(new DebugQueryAction("debug", Lsres.get().getString("sqlDebugSQL"), this));

        addReplicateAction(false, new String[]{getType()});

        setIconId("st_query");

        addHelpAction("ls_queries");
	}
	
	@Override
    public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
		
		// Checks the new output format before anything is stored. Any failure to read outFormat
		// from the first record, or to build a format from it, rejects the whole write with the
		// error message appended to a localized prefix.
		try {
			DataTable outputFormat = value.rec().getDataTable(Query.FIELD_OUT_FORMAT);
			FormatHelper.createOutputFormat(outputFormat);
		} catch (Exception ex) {
			throw new ContextException(Lsres.get().getString("sqlErrorParsingOutputFormat") + ex.getMessage());
		}			
        // Execute is rebuilt only after the new value is stored, so its formats reflect the new
        // settings. If the rebuild throws, the new settings are already saved.
        super.setVchildInfo(def, caller, request, value);
        
        updateExecuteFunction();
    }		
	
    public DataTable getVdata(VariableDefinition def, CallerController callerController, RequestController request) throws ContextException
    {
        try
        {
            Query query = getQuery();
            
            // Passes no parameter record, unlike callFexecute, which fills a parameterizer from
            // the caller's parameters.
            String queryText = QueryHelper.createQueryText(query, null);
            
            DataTable result = SQLFacade.executeSQLSelect(queryText, 
            		null,
            		FormatHelper.createOutputFormat(query.getOutFormat()), getContextManager(), callerController);

            return result;
        }
        catch (Exception ex)
        {
            // Every failure, including SQL errors, is rethrown as ContextException with the
            // original exception kept as the cause.
            throw new ContextException(ex.getMessage(), ex);
        }
    }    
    
    public void setVdata(VariableDefinition def, CallerController callerController, RequestController request, DataTable value) throws ContextException
    {
        // Written tables are handed whole to SQLFacade.absorbData, together with this context's
        // manager and the caller.
        SQLFacade.absorbData(value, getContextManager(), callerController);
    }
    
    public DataTable callFexecute(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
            throws ContextException
    {
        try
        {
            Query query = getQuery();

            String queryText;

            // Parameterized queries ignore the stored query text: the parameterizer XML is parsed
            // on each call and filled from the first parameter record. Otherwise the parameters
            // table is not read at all.
            if (query.isParameterized())
            {
                Parameterizer par = ParameterizerFactory.fromXML(query.getParameterizer());

                queryText = par.parameterize(parameters.rec());
            }
            else
            {
                queryText = query.getQuery();
            }

            return SQLFacade.executeSQLSelect(queryText, 
            		null,
                    FormatHelper.createOutputFormat(query.getOutFormat()), getContextManager(), caller);
        }
        catch (Exception ex)
        {
            throw new ContextException(ex.getMessage(), ex);
        }
    }
        
    public Query getQuery()
    {
        // Uses the context manager's caller controller rather than the request's, and casts the
        // childInfo object to Query.
        return (Query) getVariableObject("childInfo", getContextManager().getCallerController());
    }  
    
    private void updateExecuteFunction() throws ContextException 
    {
    	try {
    		Query query = getQuery();
    		
    		// Builds the candidate signature from the current settings: inputs come from
    		// QueryHelper.createQueryFormat, and outputs come from the stored output format.
    		TableFormat inputFormat = QueryHelper.createQueryFormat(query);
    		TableFormat outputFormat = FormatHelper.createOutputFormat(query.getOutFormat());
    		
    		FunctionDefinition fd = new FunctionDefinition("execute", inputFormat, outputFormat, Lsres.get().getString("sqlExecuteQuery"), "default");
    		
    		FunctionDefinition old = getFunctionDefinition("execute"); 
    		
    		// An equal existing definition is kept untouched. Otherwise the old one is removed
    		// first, so the name is free when the new one is added.
    		if (old != null) {
    			if (Util.equals(fd, old)) {
    				return;
    			}
    			
    			removeFunctionDefinition("execute");
    		}
            
    		addFunctionDefinition(fd);
    	} catch (Exception ex) {
    		throw new ContextException(ex.getMessage(), ex);
    	}
    		
    }
    
	/**
	 * Upgrades a childInfo value that still has the older text field outputFormat by writing the
	 * parsed format into the outFormat field of the new value.
	 */
	private class ConverterEditToTableFormat implements CompatibilityConverter
	{
	    private static final String error = "Error converting Query Format (String to DataTable)";
	    
		public DataTable convert(DataTable oldValue, DataTable newValue)
		{
			try
            {
				// Values without the old text field need no change and pass through as they are.
				if (!oldValue.getFormat().hasField(Query.FIELD_OUTPUT_FORMAT))
                    return newValue;

                String textFormat = oldValue.rec().getString(Query.FIELD_OUTPUT_FORMAT);
				
				// Parsed with the same classic encoding settings that Query.setOutFormat(String)
				// uses.
				TableFormat format = new TableFormat(textFormat, new ClassicEncodingSettings(true));
				
				DataTable dt = DataTableBuilding.formatToTable(format); 
				
                newValue.getRecord(0).setValue(Query.FIELD_OUT_FORMAT, dt);

                // Non-empty text that yields an empty format is still stored, but it is logged as
                // a warning.
                if (!textFormat.isEmpty() && format.isEmpty())
                    Log.QUERIES.warn(error);
                
                return newValue;
            }
			catch (Exception ex)
            {
			    Log.QUERIES.error(error, ex);
                return newValue;
            }
		}
	}	
}
