/*
 * Executes one slash-separated console command against server contexts and returns a text answer
 * that starts with A on success or E on failure. process splits the command and replaces
 * parameters that begin with $ through the resolver. It then dispatches on the first letter of the
 * first parameter to stop, restart, set a variable, set one field, or call a function. The
 * variable and function commands expand the second parameter as a context path or mask and act on
 * each matching context in turn, converting trailing parameters to the target's format.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConstruction;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ConsoleCommandProcessor
{
	/**
	 * Commands and error answers share this separator; an error answer is E followed by '/' and
	 * the exception message.
	 */
	public static final char CONSOLE_COMMAND_PARAMETERS_SEPARATOR = '/';
	public static final char COMMAND_CODE_STOP = 'E';
	public static final char COMMAND_CODE_RESTART = 'R';
	public static final char COMMAND_CODE_SET_VARIABLE = 'S';
	public static final char COMMAND_CODE_SET_VARIABLE_FIELD = 'F';
	public static final char COMMAND_CODE_CALL_FUNCTION = 'C';
	public static final String ANSWER_CODE_OK = "A";
	public static final String ANSWER_CODE_ERROR = "E";
	public static final String COMMENT_START = "#";
	public static final String REFERENCE_START = "$";

	
	public static String process(String command, NetAdminReferenceResolver resolver, boolean throwExceptions) throws Exception
	{
		Log.NETADMIN.info("Executing command: " + command);
		// The answer starts as E, so empty commands, comment lines and unknown command letters all
		// return E.
		StringBuffer answer = new StringBuffer(ANSWER_CODE_ERROR);
		
		if(command == null)
			throw new IllegalArgumentException("Command is null");
		
		if(command.length() == 0 || command.startsWith(COMMENT_START))
			return answer.toString();
		
		List<String> params = StringUtils.split(command, CONSOLE_COMMAND_PARAMETERS_SEPARATOR);
		// References are resolved before dispatch and outside the try, so resolver failures
		// propagate as IllegalStateException even when throwExceptions is false.
		for(int i = 0; i < params.size(); i++)
			params.set(i, processReferences(params.get(i), resolver));
			
		// An empty first parameter, as in "/x", is a no-op that succeeds with A.
		if(params.get(0).length() == 0)
			answer = new StringBuffer(ANSWER_CODE_OK);
		else
		{
			try
			{
				// Only the first letter counts, compared case-insensitively with English rules, so
				// "set" and "s" both select set variable; any letter other than E, R, S, F or C
				// leaves the E answer.
				switch(params.get(0).toUpperCase(Locale.ENGLISH).charAt(0))
				{
					case COMMAND_CODE_STOP: 
						answer = processStopCommand();
						break;
					case COMMAND_CODE_RESTART: 
						answer = processRestartCommand();
						break;
					case COMMAND_CODE_SET_VARIABLE: 
						answer = processSetVariableCommand(params);
						break;
					case COMMAND_CODE_SET_VARIABLE_FIELD: 
						answer = processSetVariableFieldCommand(params);
						break;
					case COMMAND_CODE_CALL_FUNCTION: 
						answer = processCallFunctionCommand(params);
						break;
				}
			}
			catch(Exception ex)
			{
				// When not rethrowing, the error is logged and returned as the E answer followed
				// by '/' and the exception message.
				if(throwExceptions)
					throw ex;
				
				Log.NETADMIN.info("Error executing console command", ex);
				answer.append(CONSOLE_COMMAND_PARAMETERS_SEPARATOR);
				answer.append(ex.getMessage());
			}
		}
		
		Log.NETADMIN.info("Generated answer '" + answer + "' to command '" + command + "'");
		return answer.toString();
	}

	private static String processReferences(String parameter, NetAdminReferenceResolver resolver)
	{
		// Only a leading $ marks a reference: "$host" resolves the name host, while "a$b" passes
		// through unchanged.
		if(parameter.startsWith(REFERENCE_START))
		{
			String name = parameter.substring(REFERENCE_START.length());
			try
			{
				return resolver.resolve(name);
			}
			catch (Exception ex)
			{
				throw new IllegalStateException("Error resolving reference '" + name + "': " + ex.getMessage(), ex);
			}
		}
		
		return parameter;
	}

	private static DataTable fillData(List<String> params, TableFormat rf) throws SyntaxErrorException, EvaluationException, DataTableException
	{
		// Skips the command letter, context and name at indexes 0 to 2; everything from index 3 on
		// becomes the value list for constructTable, so "C/users/list" gives an empty list.
		List ps = new LinkedList();
		for(int i = 3; i < params.size(); i++)
			ps.add(params.get(i));
		DataTable fp = DataTableConstruction.constructTable(ps, rf);
		return fp;
	}

	private static StringBuffer processSetVariableCommand(List<String> params) throws Exception
	{
		StringBuffer answer = null;
		Log.NETADMIN.debug("Received 'set variable' command");

		String context = params.get(1);
		List<Context> contexts = ContextUtils.expandMaskToContexts(context, Server.getContextManager(), Server.getCallerController());
		// A plain path that matches nothing is an error, but a mask that matches nothing succeeds
		// with A and changes nothing.
		if(!ContextUtils.isMask(context) && contexts.size() == 0)
			throw new Exception(Cres.get().getString("conNotAvail") + context);

		// Contexts are changed one by one; an error on one stops the loop, and earlier contexts
		// stay updated.
		for(Context con : contexts)
		{
			VariableDefinition vd = con.getVariableDefinition(params.get(2));
			if(vd == null)
				throw new Exception(Cres.get().getString("conVarNotAvail") + params.get(2));

			TableFormat rf = vd.getFormat();
			DataTable fp = fillData(params, rf);
			con.setVariable(vd.getName(), Server.getCallerController(), fp);
		}
		answer = new StringBuffer(ANSWER_CODE_OK);
		return answer;
	}

	private static StringBuffer processSetVariableFieldCommand(List<String> params) throws Exception
	{
		// Expects the context, variable, field and value at indexes 1 to 4; with more than five
		// parameters, indexes 5 and 6 give a search field and its value.
		String context = params.get(1);
		String variable = params.get(2);
		String setField = params.get(3);
		String setValue = params.get(4);
		String searchField = null;
		String searchValue = null;
		
		if(params.size() > 5)
		{
			searchField = params.get(5);
			searchValue = params.get(6);
		}
		
		StringBuffer answer = null;
		Log.NETADMIN.debug("Received 'set variable field' command");
		
		List<Context> contexts = ContextUtils.expandMaskToContexts(context, Server.getContextManager(), Server.getCallerController());
		if(!ContextUtils.isMask(context) && contexts.size() == 0)
			throw new Exception(Cres.get().getString("conNotAvail") + context);

		for(Context con : contexts)
		{
			VariableDefinition vd = con.getVariableDefinition(variable);
			if(vd == null)
				throw new Exception(Cres.get().getString("conVarNotAvail") + variable);

			DataTable data = con.getVariable(vd.getName(), Server.getCallerController());
			DataRecord rec = null;
			
			// With a search pair, the search value is parsed to that field's type and the record
			// returned by data.select is edited; without one, the first record is edited.
			if(searchField != null)
			{
				FieldFormat ff = vd.getFormat().getField(searchField);
				if(ff == null)
					throw new Exception(Cres.get().getString("dtFieldNotAvail") + searchField);
				Object searchObject = ff.valueFromString(searchValue);
		
				rec = data.select(searchField, searchObject);
				if (rec == null)
				{
					throw new Exception(Cres.get().getString("dtRecordNotAvail") + searchField + " = " + searchValue);
				}
			}
			else
				rec = data.rec();
				
			FieldFormat ff = vd.getFormat().getField(setField);
			if(ff == null)
				throw new Exception(Cres.get().getString("dtFieldNotAvail") + setField);
			// The new value is parsed from text by the target field's format, and the whole table
			// is then written back to the context.
			Object setObject = ff.valueFromString(setValue);
			
			rec.setValue(setField, setObject);
			
			con.setVariable(vd.getName(), Server.getCallerController(), data);
		}
		
		answer = new StringBuffer(ANSWER_CODE_OK);
		return answer;
	}
	
	private static StringBuffer processCallFunctionCommand(List<String> params) throws Exception
	{
		StringBuffer answer = null;
		Log.NETADMIN.debug("Received 'call function' command");

		String context = params.get(1);
		List<Context> contexts = ContextUtils.expandMaskToContexts(context, Server.getContextManager(), Server.getCallerController());
		if(!ContextUtils.isMask(context) && contexts.size() == 0)
			throw new Exception(Cres.get().getString("conNotAvail") + context);

		for(Context con : contexts)
		{
			FunctionDefinition fd = con.getFunctionDefinition(params.get(2));
			if(fd == null)
				throw new Exception(Cres.get().getString("conFuncNotAvail") + params.get(2));

			// Function parameters are built from index 3 on in the function's input format; the
			// function's result is not part of the answer.
			TableFormat rf = fd.getInputFormat();
			DataTable fp = fillData(params, rf);
			con.callFunction(fd.getName(), Server.getCallerController(), fp);
		}
		answer = new StringBuffer(ANSWER_CODE_OK);
		return answer;
	}

	private static StringBuffer processRestartCommand()
	{
		StringBuffer answer = null;
		Log.NETADMIN.debug("Received 'restart server' command");

		// Restart happens only in service mode; otherwise E is returned and nothing else is done.
		if(Server.getRuntimeConfig().isServiceMode())
		{
			Server.restart();
			answer = new StringBuffer(ANSWER_CODE_OK);
		}
		else
		{
			answer = new StringBuffer(ANSWER_CODE_ERROR);
		}
		
		return answer;
	}

	private static StringBuffer processStopCommand()
	{
		StringBuffer answer = null;
		Log.NETADMIN.debug("Received 'stop server' command");
		
		// The A answer is built only after Server.stop returns.
		Server.stop();
		answer = new StringBuffer(ANSWER_CODE_OK);
		
		return answer;
	}
}
