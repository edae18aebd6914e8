/*
 * Singleton used to manage common tables in code. It resolves the per-user or global common-data
 * container and creates or deletes tables through that container's functions. It also edits a
 * table's fields, custom properties and value variables. A null username selects the global
 * container, and every call runs with the server's caller controller.
 */
package com.renretec.linkserver.cdata;

import com.renretec.linkserver.plugin.context.cdata.CommonTableFieldSelectionValue;
import com.renretec.linkserver.plugin.context.cdata.CommonTableField;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommonDataManager
{  
  private static CommonDataManager INSTANCE = new CommonDataManager();
  
  private CommonDataManager()
  {
  }
  
  public static CommonDataManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String username, String table)
  {
    // A null username maps to the global table path; any other value maps to that user's table
    // path.
    String path = (username == null ? ContextUtils.globalCommonTableContextName(table) : ContextUtils.commonTableContextName(username, table));
    
    if (Server.getContextManager().get(path, Server.getCallerController()) != null)
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * Creates the table through the container's create function with the bean as a one-row table,
   * then returns the child fetched by the bean's name.
   */
  public CommonTableContext create(String username, CommonTable table) throws ContextException
  {
    CommonDataContext commonDataContext = getCommonDataContext(username);
    
    // Throws a not-available error naming the user's container path when that container cannot be
    // resolved.
    if (commonDataContext == null)
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.commonDataContextName(username));
    
    commonDataContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(table, CommonTable.FORMAT, true));
    
    return (CommonTableContext)commonDataContext.getChild(table.getName(), Server.getCallerController());
  }
  
  public CommonDataContext getCommonDataContext(String username)
  {    
    // The global container is looked up by the bare name "common", the same name CommonDataContext
    // gives itself.
    String path = (username == null ? "common" : ContextUtils.commonDataContextName(username));
    return (CommonDataContext)Server.getContextManager().get(path, Server.getCallerController());
  }
  
  public void delete(String username, String table) throws ContextException
  {
    CommonDataContext con = getCommonDataContext(username);
    
    // Requires the container to exist; when the lookup returns null, this call throws
    // NullPointerException.
    con.callFunction("delete", Server.getCallerController(), table);
  }
  
  public void addField(CommonTableContext tableContext, CommonTableField field) throws ContextException
  {
    // Appends the field's record to the table's fields variable.
    tableContext.addVariableRecord("fields", Server.getCallerController(), field.toDataRecord());
  }
  
  public void removeField(CommonTableContext tableContext, String field) throws ContextException
  {
    // Removes the fields records whose name column matches the given field name.
    tableContext.removeVariableRecords("fields", Server.getCallerController(), "name", field);
  }
  
  public void setCustomPropertiesSettings(CommonTableContext tableContext, CustomPropertiesSettings cps) throws ContextException
  {
    // Replaces the customProperties variable with the table form of the settings.
    tableContext.setVariable("customProperties", Server.getCallerController(), cps.toDataTable()); 
  }
  
  public DataTable getData(CommonTableContext tableContext) throws DataTableException, ContextException
  {
    return tableContext.getVariable("value", Server.getCallerController());
    
  }
  
  public void setData(CommonTableContext tableContext, DataTable data) throws DataTableException, ContextException
  {
    tableContext.setVariable("value", Server.getCallerController(), data);
  }
  
  /**
   * Builds one selection value per map entry, in the map's iteration order. Each key is turned
   * into text with toString, so a null key throws NullPointerException.
   */
  public List<CommonTableFieldSelectionValue> convertSelectionValues(Map<Object, String> values)
  {
    List<CommonTableFieldSelectionValue> res = new LinkedList<CommonTableFieldSelectionValue>();
    
    for (Map.Entry<Object, String> e : values.entrySet())
    {
      res.add(new CommonTableFieldSelectionValue(e.getKey().toString(), e.getValue()));
    }
    
    return res;
  }
}
