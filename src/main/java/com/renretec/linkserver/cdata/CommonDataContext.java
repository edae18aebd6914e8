/*
 * Container named "common" that holds common tables, each child built as a table context owned by
 * the same user and described by CommonTable.FORMAT. On top of the inherited editable-children
 * behaviour, setup registers a manager-only function and action that create a new table from a
 * variable of any context. The new table copies that variable's definition and current value.
 * Copying a table through the inherited copy function also carries over its stored value, with
 * referenced data inlined.
 */
package com.renretec.linkserver.cdata;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

public class CommonDataContext extends EditableChildrenContext
{
  /**
   * The action is registered under the same name as the function.
   */
  static final String F_CREATE_FROM_VARIABLE = "createFromVariable";
  static final String A_CREATE_FROM_VARIABLE = F_CREATE_FROM_VARIABLE;
  
  private static final String FIF_CREATE_FROM_VARIABLE_CONTEXT = "context";
  private static final String FIF_CREATE_FROM_VARIABLE_VARIABLE = "variable";
  
  /**
   * Input format with exactly one record (min and max both 1) holding the source context path and
   * the variable name as strings.
   */
  private static final TableFormat FIFT_CREATE_FROM_VARIABLE = new TableFormat(1, 1);
  static
  {
    FIFT_CREATE_FROM_VARIABLE.addField("<" + FIF_CREATE_FROM_VARIABLE_CONTEXT + "><S>");
    FIFT_CREATE_FROM_VARIABLE.addField("<" + FIF_CREATE_FROM_VARIABLE_VARIABLE + "><S>");
  }

  /**
   * Owner passed to every child table that buildChild creates.
   */
  private final UserContext userContext;

  public CommonDataContext(UserContext userContext, String description)
  {
    super("common", Lsres.get().getString("cdataCommonTable"), CommonTableContext.class, CommonTable.FORMAT);
    this.userContext = userContext;
    
    setDescription(description);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    FunctionDefinition fd = new FunctionDefinition(F_CREATE_FROM_VARIABLE, FIFT_CREATE_FROM_VARIABLE, 
        TableFormat.EMPTY_FORMAT, "Create new table using variable definition");       
    // Only callers with manager permissions may invoke the function.
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());    
    addFunctionDefinition(fd);     
    
    addCreateAction(true, Lsres.get().getString("cdataCreateTable"), "ls_common_data_properties");
      
    CreateCommonTableAction newTableOp = new CreateCommonTableAction(A_CREATE_FROM_VARIABLE, Lsres.get().getString("cdataCreateTableFromVariable"), this);
    // "*" lets the action accept a target context of any type.
    newTableOp.setAcceptedContextTypes("*");
    newTableOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(newTableOp);            

    setIconId("st_commondata");
    
    addHelpAction("ls_conref_common_data");
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    return new CommonTableContext(userContext, cname);
  }
  
  /**
   * Resolves the source context and the variable definition, and throws a not-available error if
   * either is missing. By default the table's name and description come from the variable's name
   * and description, passed through makeName with limits of 50 and 100. When the source is itself
   * a common table, its childInfo name and description are used instead.
   */
  public DataTable callFcreateFromVariable(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    String context = rec.getString(FIF_CREATE_FROM_VARIABLE_CONTEXT);
    String var = rec.getString(FIF_CREATE_FROM_VARIABLE_VARIABLE);
    
    Context con = getContextManager().get(context, caller);
    
    if (con == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + context);
    }
    
    VariableDefinition vd = con.getVariableDefinition(var);
    
    if (vd == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + var);
    }
    
    String tableName = StringUtils.makeName(vd.getName(), 50);
    String tableDesc = StringUtils.makeName(vd.getDescription(), 100);
    
    if (con instanceof CommonTableContext)
    {
      DataTable tableInfo = con.getVariable("childInfo", caller);
      
      tableName = tableInfo.rec().getString("name");
      tableDesc = tableInfo.rec().getString("description");
    }
    
    DataTable srcValue = con.getVariable(vd.getName(), caller);
    
    // The new table's record limits follow the format of the source value. For example, a value
    // whose format allows 1..1 records produces a table that also holds exactly one record.
    callFunction("create", caller, tableName, tableDesc, srcValue.getFormat().getMinRecords(), srcValue.getFormat().getMaxRecords());
    
    // The child is looked up under the name used for creation, and the method throws if that
    // lookup returns null.
    Context tableCon = getChild(tableName, caller);
    
    if (tableCon == null)
    {
      throw new ContextException("Table context was not created or not available: " + tableName);
    }    
        
    // Field definitions come from the variable's format, or from the value's format when the
    // variable has none. A non-writable variable gives read-only fields. This write uses the
    // context manager's caller controller, not the request caller.
    tableCon.setVariable("fields", getContextManager().getCallerController(),
        DataTableUtils.formatToTable(vd.getFormat() != null ? vd.getFormat() : srcValue.getFormat(), !vd.isWritable()));
    // The value is written last, after the field layout is in place.
    tableCon.setVariable("value", caller, srcValue);    
    
    // Returns null, which matches the empty output format declared for the function.
    return null;
  }
  
  @Override
  public DataTable callFmakeCopy(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Runs the inherited copy first. The source is then resolved from the root by the given path,
    // and the copy by its new name under this container. If either is missing, no value is copied
    // and the inherited result is still returned.
    DataTable res = super.callFmakeCopy(def, caller, request, parameters);
    
    String cname = parameters.rec().getString("context");
    Context src = getRoot().get(cname, caller);
    Context copy = getChild(parameters.rec().getString("name"), caller);
    
    if (src != null && copy != null)
    {  
      DataTable value = src.getVariable("value", caller);
      DataTableUtils.inlineData(value, Server.getContextManager(), caller);
      
      copy.setVariable("value", caller, value);
    }
    
    return res;
  }
}
