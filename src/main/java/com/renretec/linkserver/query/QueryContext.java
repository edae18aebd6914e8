/*
 * Represents one stored SQL query as an editable child context. setupMyself registers the query's
 * properties as the child-info variable shaped by Query.FORMAT. It also adds a data variable and
 * the configure, delete, execute, debug, replicate and help actions. Writes to the properties are
 * rejected unless their outputFormat string parses through FormatHelper. Reading data loads the
 * stored Query through getQuery, refuses parameterized ones, and runs the query text through
 * SQLFacade.executeSQLSelect with the parsed output format. Writing data hands the table to
 * SQLFacade.absorbData.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.query.sql.SQLFacade;

public class QueryContext extends EditableChildContext
{
  public static final String V_DATA = "data";
  public static final String A_DEBUG = "debug";
  public static final String A_EXECUTE = "execute";
  
  public QueryContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(Query.FORMAT, false, Query.class, "ls_queries_properties");
    
    // The format is left null, so ContextHelper treats this variable as dynamic and reads it to
    // learn the shape of the result.
    VariableDefinition vd = new VariableDefinition(V_DATA, null, true, true, Lsres.get().getString("sqlQueryResult"), "system");
    vd.setHelpId("ls_queries");
    addVariableDefinition(vd);
    
    addConfigureAction(false);
    addDeleteAction();
    addActionDefinition(new ExecuteQueryAction(A_EXECUTE, Lsres.get().getString("sqlExecuteQuery"), this));
    addActionDefinition(new DebugQueryAction(A_DEBUG, Lsres.get().getString("sqlDebugSQL"), this));
    addReplicateAction(false, getType());
    
    setIconId("st_query");
    addHelpAction("ls_conref_query");
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    try
    {
      // The parsed format is thrown away: parsing only checks that outputFormat is valid. A bad
      // string therefore fails here, before super stores the value, and not later when the data is
      // read.
      String outputFormat = value.rec().getString("outputFormat");
      FormatHelper.createOutputFormat(outputFormat);
    }
    catch (Exception ex)
    {
      // The exception's own message is appended to the fixed text, so the caller sees why parsing
      // failed.
      throw new ContextException(Lsres.get().getString("sqlErrorParsingOutputFormat") + ex.getMessage());
    }
    
    super.setVchildInfo(def, caller, request, value);
  }
  
  public DataTable getVdata(VariableDefinition def, CallerController callerController, RequestController request) throws ContextException
  {
    Query query = getQuery();
    
    // A parameterized query is rejected before any SQL runs, since this read passes null as the
    // second argument to executeSQLSelect.
    if (query.isParameterized())
      throw new ContextException("sqlParameterizedMustBeInteractive");
    
    try
    {
      // Each read runs the query again; nothing here keeps the result.
      return SQLFacade.executeSQLSelect(query.getQuery(), null, FormatHelper.createOutputFormat(query.getOutputFormat()), callerController);
    }
    catch (Exception ex)
    {
      // Any failure, including a bad stored output format, is rewrapped with the original
      // exception kept as the cause.
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  public void setVdata(VariableDefinition def, CallerController callerController, RequestController request, DataTable value) throws ContextException
  {
    // Only the table and caller are used; def and request are ignored.
    SQLFacade.absorbData(value, callerController);
  }
  
  public Query getQuery()
  {
    // Reads with the context manager's own caller controller, not the caller of the current
    // request. The cast fails if the stored object is not a Query.
    return (Query) getVariableObject("childInfo", getContextManager().getCallerController());
  }
}
