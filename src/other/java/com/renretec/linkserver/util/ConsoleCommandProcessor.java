/*
 * Parses and runs single-line administration commands whose parameters are separated by '/';
 * parameters starting with '$' are replaced through a reference resolver. The first character of
 * the first parameter, in any case, picks the action. Actions are stop, restart, restart the
 * embedded web server, set a variable, set one field of a variable, or call a function on every
 * context matched by a path or mask. Each action answers "A" on success. The entry point answers
 * "E" for empty, comment or unknown commands, and "E/" plus the error message when exceptions are
 * suppressed.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.LinkServer;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ConsoleCommandProcessor
{
  public final static char CONSOLE_COMMAND_PARAMETERS_SEPARATOR = '/';

  public static final char COMMAND_CODE_STOP = 'E';
  public static final char COMMAND_CODE_RESTART = 'R';
  public static final char COMMAND_CODE_RESTART_WEBSERVER = 'W';
  public static final char COMMAND_CODE_SET_VARIABLE = 'S';
  public static final char COMMAND_CODE_SET_VARIABLE_FIELD = 'F';
  public static final char COMMAND_CODE_CALL_FUNCTION = 'C';
  public static final String ANSWER_CODE_OK = "A";
  public static final String ANSWER_CODE_ERROR = "E";
  public static final String COMMENT_START = "#";
  public static final String REFERENCE_START = "$";

  /**
   * throwExceptions decides whether an action's exception is rethrown to the caller or logged and
   * folded into the answer string.
   */
  public static String process(String command, NetAdminReferenceResolver resolver, boolean throwExceptions) throws Exception
  {
    Logger.getLogger("ag.net_admin").info("Executing command: " + command);

    // Starts as the error code, so any path that picks no action, such as an unknown code letter,
    // answers "E".
    StringBuffer answer = new StringBuffer(ANSWER_CODE_ERROR);

    if (command == null)
    {
      throw new IllegalArgumentException("Command is null");
    }

    // Empty lines and lines starting with '#' answer "E" without being parsed or run.
    if (command.length() == 0 || command.startsWith(COMMENT_START))
    {
      return answer.toString();
    }

    List<String> params = StringUtils.split(command, CONSOLE_COMMAND_PARAMETERS_SEPARATOR);

    // References are resolved before dispatch and outside the try block below, so a failing
    // reference propagates as an IllegalStateException even when throwExceptions is false.
    for (int i = 0; i < params.size(); i++)
    {
      params.set(i, processReferences(params.get(i), resolver));
    }

    // A command whose first parameter is empty, e.g. "/anything", is accepted as a no-op and
    // answered "A".
    if (params.get(0).length() == 0)
    {
      answer = new StringBuffer(ANSWER_CODE_OK);
    }
    else
    {
      try
      {
        // Only the first character counts, so "s/..." and "SET/..." both select the set-variable
        // action.
        switch (params.get(0).toUpperCase(Locale.ENGLISH).charAt(0))
        {
          case COMMAND_CODE_CALL_FUNCTION:
          {
            answer = processCallFunctionCommand(params);
            break;
          }

          case COMMAND_CODE_STOP:
          {
            answer = processStopCommand();
            break;
          }

          case COMMAND_CODE_SET_VARIABLE:
          {
            answer = processSetVariableCommand(params);
            break;
          }

          case COMMAND_CODE_SET_VARIABLE_FIELD:
          {
            answer = processSetVariableFieldCommand(params);
            break;
          }

          case COMMAND_CODE_RESTART:
          {
            answer = processRestartCommand();
            break;
          }

          case COMMAND_CODE_RESTART_WEBSERVER:
          {
            answer = processRestartWebserverCommand();
            break;
          }

        }
      }
      catch (Exception ex)
      {
        if (throwExceptions)
        {
          throw ex;
        }
        else
        {
          Logger.getLogger("ag.net_admin").info("Error executing console command", ex);
          // An action that threw never replaced the answer, so it is still the initial "E" and
          // becomes "E/" followed by the exception message.
          answer.append(CONSOLE_COMMAND_PARAMETERS_SEPARATOR);
          answer.append(ex.getMessage());
        }
      }
    }

    Logger.getLogger("ag.net_admin").info("Generated answer '" + answer + "' to command '" + command + "'");

    return answer.toString();
  }

  /**
   * A parameter such as "$host" is passed to the resolver as "host" and replaced by its result;
   * other parameters are returned unchanged.
   */
  private static String processReferences(String parameter, NetAdminReferenceResolver resolver)
  {
    if (parameter.startsWith(REFERENCE_START))
    {
      String name = parameter.substring(1);

      try
      {
        return resolver.resolve(name);
      }
      catch (Exception ex)
      {
        throw new IllegalStateException("Error resolving reference '" + name + "': " + ex.getMessage(), ex);
      }
    }
    else
    {
      return parameter;
    }
  }

  /**
   * Parameters from index 3 on are the data values; e.g. "S/ctx/var/1/abc" passes ["1", "abc"] to
   * ContextUtils.constructTable with the given format.
   */
  private static DataTable fillData(List<String> params, TableFormat rf) throws SyntaxErrorException, EvaluationException
  {
    List ps = new LinkedList();

    for (int i = 3; i < params.size(); i++)
    {
      ps.add(params.get(i));
    }

    return ContextUtils.constructTable(ps, rf);
  }

  private static StringBuffer processSetVariableCommand(List<String> params) throws Exception
  {
    StringBuffer answer = null;

    Logger.getLogger("ag.net_admin").debug("Received 'set variable' command");

    String context = params.get(1);

    // The second parameter may be a single context path or a mask; a mask matching nothing leaves
    // the loop empty and still answers "A", while an unmatched plain path is an error.
    List<Context> contexts = ContextUtils.expandMaskToContexts(context, LinkServer.getContextManager(), LinkServer.getCallerController());

    if (!ContextUtils.isMask(context) && contexts.size() == 0)
    {
      throw new Exception(Cres.get().getString("conNotAvail") + context);
    }

    // Contexts are updated one at a time, so an error on a later context leaves the earlier ones
    // already changed.
    for (Context con : contexts)
    {
      VariableDefinition vd = con.getVariableDefinition(params.get(2));

      if (vd == null)
      {
        throw new Exception(Cres.get().getString("conVarNotAvail") + params.get(2));
      }

      TableFormat rf = vd.getFormat();

      DataTable fp = fillData(params, rf);

      con.setVariable(vd.getName(), LinkServer.getCallerController(), fp);
    }

    answer = new StringBuffer(ANSWER_CODE_OK);

    return answer;
  }

  /**
   * Expects at least five parameters: code, context, variable, field to set and new value. An
   * optional sixth and seventh name a field and value used to pick the record; otherwise the
   * record from data.rec() is changed.
   */
  private static StringBuffer processSetVariableFieldCommand(List<String> params) throws Exception
  {
    String context = params.get(1);
    String variable = params.get(2);
    String setField = params.get(3);
    String setValue = params.get(4);
    String searchField = null;
    String searchValue = null;

    if (params.size() > 5)
    {
      searchField = params.get(5);
      searchValue = params.get(6);
    }

    StringBuffer answer = null;

    Logger.getLogger("ag.net_admin").debug("Received 'set variable field' command");

    List<Context> contexts = ContextUtils.expandMaskToContexts(context, LinkServer.getContextManager(), LinkServer.getCallerController());

    if (!ContextUtils.isMask(context) && contexts.size() == 0)
    {
      throw new Exception(Cres.get().getString("conNotAvail") + context);
    }

    for (Context con : contexts)
    {
      VariableDefinition vd = con.getVariableDefinition(variable);

      if (vd == null)
      {
        throw new Exception(Cres.get().getString("conVarNotAvail") + variable);
      }

      // The whole table is read, one field of one record is changed, and the table is written back
      // through setVariable.
      DataTable data = con.getVariable(vd.getName(), LinkServer.getCallerController());

      DataRecord rec;

      if (searchField != null)
      {
        FieldFormat ff = vd.getFormat().getField(searchField);

        if (ff == null)
        {
          throw new Exception(Cres.get().getString("dtFieldNotAvail") + searchField);
        }

        // The search text is converted through the search field's FieldFormat, so data.select
        // compares a typed value instead of the raw string.
        Object searchObject = ff.valueFromString(searchValue);

        rec = data.select(searchField, searchObject);

        if (rec == null)
        {
          throw new Exception(Cres.get().getString("dtRecordNotAvail") + searchField + " = " + searchValue);
        }
      }
      else
      {
        rec = data.rec();
      }

      FieldFormat ff = vd.getFormat().getField(setField);

      if (ff == null)
      {
        throw new Exception(Cres.get().getString("dtFieldNotAvail") + setField);
      }

      // The new value is converted the same way, through the format of the field being set.
      Object setObject = ff.valueFromString(setValue);

      rec.setValue(setField, setObject);

      con.setVariable(vd.getName(), LinkServer.getCallerController(), data);
    }

    answer = new StringBuffer(ANSWER_CODE_OK);

    return answer;
  }

  /**
   * Calls the named function on each matched context with an input table built from the fourth
   * parameter on, in the function's input format; function results are discarded.
   */
  private static StringBuffer processCallFunctionCommand(List<String> params) throws Exception
  {
    StringBuffer answer = null;

    Logger.getLogger("ag.net_admin").debug("Received 'call function' command");

    String context = params.get(1);

    List<Context> contexts = ContextUtils.expandMaskToContexts(context, LinkServer.getContextManager(), LinkServer.getCallerController());

    if (!ContextUtils.isMask(context) && contexts.size() == 0)
    {
      throw new Exception(Cres.get().getString("conNotAvail") + context);
    }

    for (Context con : contexts)
    {
      FunctionDefinition fd = con.getFunctionDefinition(params.get(2));

      if (fd == null)
      {
        throw new Exception(Cres.get().getString("conFuncNotAvail") + params.get(2));
      }

      TableFormat rf = fd.getInputFormat();

      DataTable fp = fillData(params, rf);

      con.callFunction(fd.getName(), LinkServer.getCallerController(), fp);
    }

    answer = new StringBuffer(ANSWER_CODE_OK);

    return answer;
  }

  /**
   * An AggreGateException from the restart reaches process and is handled like any other action
   * error.
   */
  private static StringBuffer processRestartWebserverCommand() throws AggreGateException
  {
    StringBuffer answer = null;

    Logger.getLogger("ag.net_admin").debug("Received 'restart web server' command");

    LinkServer.getEmbeddedTomcat().restart();
    answer = new StringBuffer(ANSWER_CODE_OK);

    return answer;
  }

  /**
   * Restart is only carried out in service mode; otherwise the answer is "E" with no exception or
   * message.
   */
  private static StringBuffer processRestartCommand()
  {
    StringBuffer answer = null;

    Logger.getLogger("ag.net_admin").debug("Received 'restart server' command");

    if (LinkServer.getRuntimeConfig().isServiceMode())
    {
      LinkServer.restart();
      answer = new StringBuffer(ANSWER_CODE_OK);
    }
    else
    {
      answer = new StringBuffer(ANSWER_CODE_ERROR);
    }

    return answer;
  }

  /**
   * Answers "A" once LinkServer.stop has returned.
   */
  private static StringBuffer processStopCommand()
  {
    StringBuffer answer = null;

    Logger.getLogger("ag.net_admin").debug("Received 'stop server' command");

    LinkServer.stop();
    answer = new StringBuffer(ANSWER_CODE_OK);

    return answer;
  }
}
