/*
 * Manages a user's common tables as editable child contexts, and lets managers create a table from
 * any context's variable or copy a table together with its stored value. Setup registers the
 * inherited create action plus a createFromVariable function and action, all under manager
 * permissions. The createFromVariable handler resolves the source context and variable, calls the
 * inherited "create" function, then writes the new child's "fields" and "value" variables. The
 * static initializer builds the function's parameter format when the class loads.
 */
package com.renretec.linkserver.plugin.context.cdata;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.CommonDataContextConstants;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

public class CommonDataContext extends EditableChildrenContext implements CommonDataContextConstants
{
  /**
   * Input format of createFromVariable, built in the static block at the end: a single record
   * holding a context path and a variable name.
   */
  private static final TableFormat FIFT_CREATE_FROM_VARIABLE;
  private final UserContext userContext;
  
  public CommonDataContext(UserContext userContext)
  {
    super("common", Lsres.get().getString("cdataCommonTable"), CommonTableContext.class, CommonTable.FORMAT);
    this.userContext = userContext;
    setDescription(Lsres.get().getString("cdataCommonData"));
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // Takes FIFT_CREATE_FROM_VARIABLE as input, declares an empty output format and is callable
    // only with manager permissions.
    FunctionDefinition fd = new FunctionDefinition("createFromVariable", FIFT_CREATE_FROM_VARIABLE, TableFormat.EMPTY_FORMAT, "Create new table using variable definition");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);
    
    addCreateAction(true, Lsres.get().getString("cdataCreateTable"), "ls_common_data_properties");
    
    CreateCommonTableAction newTableOp = new CreateCommonTableAction("createFromVariable", Lsres.get().getString("cdataCreateTableFromVariable"), this);
    // The "*" entry offers the action for contexts of any type.
    newTableOp.setAcceptedContextTypes(new String[] { "*" });
    newTableOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(newTableOp);
    
    allowGrouping(Lsres.get().getString("cdataCommonTableGroups"));
    
    setIconId("st_commondata");
    addHelpAction("ls_common_data");
  }
  
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // readOnly and type are ignored here: every child is a CommonTableContext bound to the same
    // user context.
    return new CommonTableContext(userContext, cname);
  }
  
  public DataTable callFcreateFromVariable(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    
    String context = rec.getString("context");
    String var = rec.getString("variable");
    
    Context con = getContextManager().get(context, caller);
    
    if (con == null)
      throw new ContextException(Cres.get().getString("conNotAvail") + context);
    
    VariableDefinition vd = con.getVariableDefinition(var);
    
    if (vd == null)
      throw new ContextException(Cres.get().getString("conVarNotAvail") + var);
    
    // Default table name and description come from the variable, passed through makeName with
    // limits of 50 and 100.
    String tableName = StringUtils.makeName(vd.getName(), 50);
    String tableDesc = StringUtils.makeName(vd.getDescription(), 100);
    
    // When the source is itself a common table, its childInfo name and description replace the
    // defaults derived from the variable.
    if (con instanceof CommonTableContext)
    {
      DataTable tableInfo = con.getVariable("childInfo", caller);
      tableName = tableInfo.rec().getString("name");
      tableDesc = tableInfo.rec().getString("description");
    }
    
    DataTable srcValue = con.getVariable(vd.getName(), caller);
    
    // The new table's minimum and maximum record counts are copied from the source value's format.
    callFunction("create", caller, new Object[] { tableName, tableDesc, srcValue.getFormat().getMinRecords(), srcValue.getFormat().getMaxRecords() });
    
    // A null child means the create call produced no context this caller can reach under that
    // name.
    Context tableCon = getChild(tableName, caller);
    
    if (tableCon == null)
      throw new ContextException("Table context was not created or not available: " + tableName);
    
    // The fields table uses the variable definition's format, or the value's format when the
    // definition has none, and is marked read-only when the variable is not writable. It is set
    // through the context manager's caller controller rather than the request's caller.
    tableCon.setVariable("fields", getContextManager().getCallerController(), DataTableBuilding.formatToFieldsTable(vd.getFormat() != null ? vd.getFormat() : srcValue.getFormat(), !vd.isWritable()));
    tableCon.setVariable("value", caller, srcValue);
    
    return null;
  }
  
  @Override
  public DataTable callFmakeCopy(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The inherited copy runs first, so the copy child exists before its value is filled in.
    DataTable res = super.callFmakeCopy(def, caller, request, parameters);
    
    String cname = parameters.rec().getString("context");
    
    // The source is resolved from the root by its "context" path, while the copy is looked up
    // among this context's children by its new "name".
    Context src = getRoot().get(cname, caller);
    Context copy = getChild(parameters.rec().getString("name"), caller);
    
    // If either context is missing, only the inherited copy's result is kept.
    if (src != null && copy != null)
    {
      DataTable value = src.getVariable("value", caller);
      
      // The source value goes through inlineData with the server's context manager before it is
      // stored in the copy.
      DataTableUtils.inlineData(value, Server.getContextManager(), caller);
      
      copy.setVariable("value", caller, value);
    }
    
    return res;
  }
  
  static
  {
    FIFT_CREATE_FROM_VARIABLE = new TableFormat(1, 1);
    FIFT_CREATE_FROM_VARIABLE.addField("<context><S><E=context>");
    FIFT_CREATE_FROM_VARIABLE.addField("<variable><S>");
  }
}
