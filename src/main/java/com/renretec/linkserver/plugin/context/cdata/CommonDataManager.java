/*
 * Singleton front end for common data. It finds per-user or global common data contexts by path
 * through the server context manager. Table creation and deletion go through the parent data
 * context's "create" and "delete" functions. Field, custom property and content changes set
 * variables on a table context the caller has already resolved. Each context lookup and call here
 * uses the server caller controller rather than a user's own, and the manager keeps no state
 * beyond its single instance.
 */
package com.renretec.linkserver.plugin.context.cdata;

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
  /**
   * Built eagerly; the private constructor leaves get() as the only way to reach this instance.
   */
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
    String path = ContextUtils.commonTableContextPath(username, table);
    
    // A table counts as existing when its path resolves to some context for the server caller.
    return Server.getContextManager().get(path, Server.getCallerController()) != null;
  }
  
  public CommonTableContext create(String username, CommonTable table) throws ContextException
  {
    CommonDataContext commonDataContext = getCommonDataContext(username);
    
    // Without the user's data context no table can be created, and the message carries the missing
    // path.
    if (commonDataContext == null)
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.commonDataContextPath(username));
    
    // The bean is converted to a table of CommonTable.FORMAT and handed to the context's create
    // function, which builds the child context.
    commonDataContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(table, CommonTable.FORMAT, true));
    
    // The new child is found by the bean's name, and the cast expects create to have made a
    // CommonTableContext under that name.
    return (CommonTableContext) commonDataContext.getChild(table.getName(), Server.getCallerController());
  }
  
  /**
   * A null user stands for the server's global common data.
   */
  public CommonDataContext getCommonDataContext(String username)
  {
    String path = username == null ? ContextUtils.COMMON_DATA_CONTEXT_NAME : ContextUtils.commonDataContextPath(username);
    
    return (CommonDataContext) Server.getContextManager().get(path, Server.getCallerController());
  }
  
  public void delete(String username, String table) throws ContextException
  {
    CommonDataContext con = getCommonDataContext(username);
    
    con.callFunction("delete", Server.getCallerController(), new Object[] { table });
  }
  
  public void addField(CommonTableContext tableContext, CommonTableField field) throws ContextException
  {
    // Appends the field as one record of the fields variable; the tests expect a second add with
    // the same name to fail.
    tableContext.addVariableRecord("fields", Server.getCallerController(), field.toDataRecord());
  }
  
  public void removeField(CommonTableContext tableContext, String field) throws ContextException
  {
    // Removes the fields records whose name column equals the given field name.
    tableContext.removeVariableRecords("fields", Server.getCallerController(), "name", field);
  }
  
  public void setCustomPropertiesSettings(CommonTableContext tableContext, CustomPropertiesSettings cps) throws ContextException
  {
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
  
  public List<CommonTableFieldSelectionValue> convertSelectionValues(Map<?, String> values)
  {
    List<CommonTableFieldSelectionValue> res = new LinkedList<CommonTableFieldSelectionValue>();
    
    // Keys of any type become their toString form, and the list follows the map's iteration order.
    for (Map.Entry<?, String> e : values.entrySet())
      res.add(new CommonTableFieldSelectionValue(e.getKey().toString(), e.getValue()));
    
    return res;
  }
  
}
