/*
 * Server context for one common table. Its columns come from the fields variable, its row limits
 * and record-permission flag from childInfo, and its rows live in value. getCurrentFormat builds
 * the table format from fields and childInfo, and with record permissions on it appends an access
 * selector and a permissions table; getVvalue and setVvalue shape value through it. Changing
 * fields or childInfo refreshes the stored rows and re-applies the custom property validity rules,
 * and only a fields change also stamps the status time. install and uninstall add or remove a
 * custom_ prefixed variable in the view format on a given server context.
 */
package com.renretec.linkserver.plugin.context.cdata;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.CommonTableContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommonTableContext<C extends ServerContext> extends InstallableContext<C, ServerContextManager> implements CommonTableContextConstants
{
  /**
   * Single-row status table holding the last modification time.
   */
  private static final TableFormat VFT_STATUS = new TableFormat(1, 1, "<modified><D><D=" + Lsres.get().getString("cdataLastModificationTime") + ">");
  /**
   * Parameter format of the view function: one row, with the viewer field added in the static
   * block.
   */
  private static final TableFormat FIFT_VIEW = new TableFormat(1, 1);
  public static final String FIELD_RECORD_ACCESS = "raccess";
  public static final String FIELD_RECORD_PERMISSIONS = "rperms";
  /**
   * One-column table of context masks, used as the default value of each record's permissions
   * cell.
   */
  private static TableFormat RECORD_PERMISSIONS_FORMAT;
  
  /**
   * Values of the per-record access field; the DETERMINED_BY_PERMISSIONS value also drives the
   * binding that enables the permissions cell.
   */
  private static final int ACCESS_ALWAYS_ENABLED = 0;
  private static final int ACCESS_ALWAYS_DISABLED = 1;
  private static final int ACCESS_DETERMINED_BY_PERMISSIONS = 2;
  
  /**
   * Prefix of the variable a table installs on other contexts, e.g. table "devices" becomes
   * "custom_devices".
   */
  public static final String CUSTOM_PROPERTY_PREFIX = "custom_";
  
  static
  {
    FIFT_VIEW.addField("<viewer><S>");
    RECORD_PERMISSIONS_FORMAT = FieldFormat.create("<mask><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>").wrap();
    
    String type = ContextUtils.getTypeForClass(CommonTableContext.class);
    
    // Registers two named masks for this context type, built with % and with * as the user part of
    // the common table path.
    Server.getMaskRepository().registerMask(type, ContextUtils.commonTableContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.commonTableContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  public CommonTableContext(UserContext userContext, String name)
  {
    // Without a user context the table acts with the server caller controller.
    super(name, true, Log.CDATA, userContext != null ? userContext.getCallerController() : Server.getCallerController());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // childInfo holds the table properties in CommonTable.FORMAT, including the minRecords,
    // maxRecords and recordPermissions fields that getCurrentFormat reads.
    addChildInfoVariable(CommonTable.FORMAT, false, null, "ls_common_data_properties");
    
    // fields holds the column definitions that getCurrentFormat turns into the table format;
    // writing it needs manager permissions.
    VariableDefinition vd = new VariableDefinition("fields", DataTableBuilding.FIELDS_FORMAT, true, true, Cres.get().getString("fields"), "default");
    vd.setHelpId("ls_common_data_fields");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("customProperties", CustomPropertiesSettings.FORMAT, true, true, Lsres.get().getString("cdataCustomProperties"), "default");
    vd.setHelpId("ls_common_data_custom_properties_config");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(CustomPropertiesSettings.class);
    addVariableDefinition(vd);
    
    // value is declared with a null format because its format is the one getCurrentFormat builds
    // from fields and childInfo.
    vd = new VariableDefinition("value", (TableFormat) null, true, true, Lsres.get().getString("cdataCommonTable"), "system");
    vd.setHelpId("ls_common_data_contents");
    vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
    addVariableDefinition(vd);
    
    // status keeps only the last modification time, refreshed by updateModificationTime.
    vd = new VariableDefinition("status", VFT_STATUS, true, false, Cres.get().getString("status"), "system");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    // view returns the table rows filtered for one viewer path, see getView.
    addFunctionDefinition(new FunctionDefinition("view", FIFT_VIEW, null, "Get table view for specified context"));
    
    addConfigureAction(false);
    
    // Made the default action, it opens the value variable for editing.
    EditPropertiesAction editDataOp = new EditPropertiesAction("editData", Lsres.get().getString("cdataTableContents"), Lsres.get().getString("cdataEditData"), this, Collections.singletonList("value"));
    editDataOp.setDefault(true);
    
    addActionDefinition(editDataOp);
    
    addDeleteAction();
    
    setIconId("st_commondatatable");
    
    addHelpAction("ls_common_data");
  }
  
  @Override
  public void move(C newParent, String newName) throws ContextException
  {
    // Before the context itself moves, the stored tables kept under custom_<oldName> are renamed
    // to custom_<newName> on each target context, so they stay linked to the renamed custom
    // variable. A DAO failure ends the move as a ContextException before super.move runs.
    String oldName = getName();
    String oldCustomPropertyName = getCustomPropertyName(oldName);
    String newCustomPropertyName = getCustomPropertyName(newName);
    
    Set<C> targetContexts = getTargetContexts();
    for (Context con : targetContexts)
    {
      try
      {
        Server.getDaoFactory().getPropertyDao().renameDataTables(con.getPath(), oldCustomPropertyName, newCustomPropertyName);
      }
      catch (DaoException ex)
      {
        throw new ContextException(ex);
      }
    }
    
    super.move(newParent, newName);
  }
  
  private void updateModificationTime() throws ContextException
  {
    // Reads the single status row, stamps the current time and writes it back, using the manager's
    // caller controller rather than the caller of the setter that triggered it.
    DataTable status = getVariable("status", getContextManager().getCallerController());
    
    status.rec().setValue("modified", new Date());
    
    setVariable("status", getContextManager().getCallerController(), status);
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // Rejects properties whose minRecords exceeds maxRecords, e.g. min 5 with max 2, before
    // anything is stored.
    if (value.rec().getInt("minRecords").intValue() > value.rec().getInt("maxRecords").intValue())
      throw new ContextException(Cres.get().getString("dtMaxRecsLessThenMin"));
    
    // The stored rows are refreshed before the properties are saved, with a format built from the
    // incoming properties and the current fields, so a refresh failure leaves the old properties
    // in place.
    updateTableData(caller, getCurrentFormat(false, value, null));
    
    super.setVchildInfo(def, caller, request, value);
    
    // Re-applied afterwards because the installed custom variable is built from the current
    // format.
    updateCustomProperties();
  }
  
  private void updateCustomProperties() throws ContextException
  {
    CustomPropertiesSettings cps = getCustomPropertiesSettings();
    
    // Only enabled settings re-apply their cached expression, with null passed as the old one.
    if (cps.isEnabled())
    {
      updateValidityExpression(cps.getCachedValidityExpression(), null);
    }
  }
  
  public void setVfields(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The previous fields are kept so any failure below can restore them.
    DataTable oldValue = getVariable("fields", caller);
    
    try
    {
      Map<String, String> fieldRenames = new LinkedHashMap<String, String>();
      
      for (DataRecord rec : value)
      {
        // Each record carries its former name in oldname, and an empty oldname marks a new field.
        // So only a non-empty oldname that differs counts as a rename, e.g. oldname "temp" with
        // name "t" records temp to t.
        String oldName = rec.getString("oldname");
        String newName = rec.getString("name");
        
        if (oldName.length() > 0 && !oldName.equals(newName))
          fieldRenames.put(oldName, newName);
        
        // oldname is reset to the current name so the next edit compares against this one.
        rec.setValue("oldname", newName);
      }
      
      // Renaming is allowed only while the table holds no rows.
      if (fieldRenames.size() > 0 && getVariable("value", caller).getRecordCount() > 0)
        throw new ContextException(Lsres.get().getString("cdataErrRenamingNotSupported"));
      
      TableFormat currentFormat;
      
      try
      {
        // The format is built from the incoming fields before they are stored, so an invalid
        // definition fails early with a message saying the field format could not be created.
        currentFormat = getCurrentFormat(false, null, value);
      }
      catch (ContextException ex)
      {
        throw new ContextException(Lsres.get().getString("cdataErrCreatingFieldFormat") + ex.getMessage(), ex);
      }
      
      // The new fields are stored before the data refresh, which receives the format built above.
      executeDefaultSetter(def, caller, value);
      
      updateTableData(caller, currentFormat);
    }
    catch (ContextException ex)
    {
      // Any failure, including the rename refusal and an incompatible refresh, puts the old fields
      // back before rethrowing.
      executeDefaultSetter(def, caller, oldValue);
      throw ex;
    }
    
    // Only a successful change reaches the time stamp and the custom property update.
    updateModificationTime();
    
    updateCustomProperties();
  }
  
  public void setVcustomProperties(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // Settings are read before and after the default setter so that the old and new expressions
    // and listener lists can be compared, with a disabled side counting as null.
    CustomPropertiesSettings oldProperties = getCustomPropertiesSettings();
    
    executeDefaultSetter(def, caller, value);
    
    CustomPropertiesSettings newProperties = getCustomPropertiesSettings();
    Expression newValidityExpression = newProperties.isEnabled() ? newProperties.getCachedValidityExpression() : null;
    Expression oldValidityExpression = oldProperties.isEnabled() ? oldProperties.getCachedValidityExpression() : null;
    
    updateValidityExpression(newValidityExpression, oldValidityExpression);
    
    List<ValidityListenerInfo> newValidityListeners = newProperties.isEnabled() ? newProperties.getValidityListeners() : null;
    List<ValidityListenerInfo> oldValidityListeners = oldProperties.isEnabled() ? oldProperties.getValidityListeners() : null;
    
    updateValidityListeners(newValidityListeners, oldValidityListeners);
  }
  
  /**
   * With columns present, the stored value is read and written back through the variable
   * accessors. With zero columns it is replaced by an empty table, so removing the last field
   * drops every row, as the tests check.
   */
  private void updateTableData(CallerController caller, TableFormat currentFormat) throws ContextException
  {
    try
    {
      if (currentFormat.getFieldCount() > 0)
      {
        DataTable table = getVariable("value", caller);
        
        setVariable("value", caller, table);
      }
      else
        setVariable("value", caller, new DataTable(currentFormat));
    }
    catch (Exception ex)
    {
      // Any failure is reported as contents not fitting the format, with the cause's message
      // appended.
      throw new ContextException(Lsres.get().getString("cdataContentsNotCompatibleWithFormat") + ex.getMessage(), ex);
    }
  }
  
  private TableFormat getCurrentFormat(boolean view) throws ContextException
  {
    return getCurrentFormat(view, null, null);
  }
  
  /**
   * A null tableInfo or fields is read from the stored variable, which lets setters pass their
   * incoming value before it is saved.
   */
  private TableFormat getCurrentFormat(boolean view, DataTable tableInfo, DataTable fields) throws ContextException
  {
    if (tableInfo == null)
      tableInfo = getVariable("childInfo", getContextManager().getCallerController());
    
    if (fields == null)
      fields = getVariable("fields", getContextManager().getCallerController());
    
    int minRecords = tableInfo.rec().getInt("minRecords");
    int maxRecords = tableInfo.rec().getInt("maxRecords");
    
    // Row limits and columns come from childInfo and fields.
    TableFormat rf = DataTableBuilding.createTableFormat(minRecords, maxRecords, true, fields, null);
    
    // With view true the permission columns are left out, so the view function and the installed
    // custom variable never carry them.
    if (!view && tableInfo.rec().getBoolean("recordPermissions"))
    {
      FieldFormat ff = FieldFormat.create("<" + FIELD_RECORD_ACCESS + "><I><D=" + Lsres.get().getString("cdataAccessToRecord") + ">");
      ff.addSelectionValue(ACCESS_ALWAYS_ENABLED, Lsres.get().getString("cdataAlwaysEnabled"));
      ff.addSelectionValue(ACCESS_ALWAYS_DISABLED, Lsres.get().getString("cdataAlwaysDisabled"));
      ff.addSelectionValue(ACCESS_DETERMINED_BY_PERMISSIONS, Lsres.get().getString("cdataDeterminedByPermissions"));
      
      rf.addField(ff);
      
      ff = FieldFormat.create("<" + FIELD_RECORD_PERMISSIONS + "><T><D=" + Lsres.get().getString("userPermissions") + ">");
      ff.setDefault(new DataTable(RECORD_PERMISSIONS_FORMAT));
      
      rf.addField(ff);
      
      // Permissions table is editable only when access is determined by permissions
      String ref = FIELD_RECORD_PERMISSIONS + "#enabled";
      // With the current constants the built expression reads {raccess} == 2.
      String exp = "{" + FIELD_RECORD_ACCESS + "} == " + ACCESS_DETERMINED_BY_PERMISSIONS;
      
      rf.addBinding(ref, exp);
    }
    
    return rf;
  }
  
  public DataTable getVvalue(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // The stored table is copied into a fresh table of the current format, so the returned table
    // has the current columns.
    DataTable res = new DataTable(getCurrentFormat(false), true);
    
    DataTableReplication.copy(executeDefaultGetter(def.getName(), caller), res, true, false, true);
    
    return res;
  }
  
  public void setVvalue(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    DataTable res = new DataTable(getCurrentFormat(false));
    
    // Incoming rows are copied into the current format; copy errors are only logged as a warning,
    // and the copied table is stored anyway.
    Set<String> errors = DataTableReplication.copy(value, res, true, true, true);
    
    if (errors.size() > 0)
    {
      Log.CDATA.warn("Errors during setting value of common table: " + StringUtils.print(errors));
    }
    
    executeDefaultSetter(def, caller, res);
    
    // Each successful write of value stamps the modification time.
    updateModificationTime();
  }
  
  public DataTable callFview(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String viewer = parameters.rec().getString("viewer");
    
    return getView(caller, viewer);
  }
  
  private DataTable getView(CallerController caller, String viewer) throws ContextException
  {
    // Without record permissions the stored value is returned unfiltered.
    DataTable value = getVariable("value", caller);
    boolean recordPermissions = getVariable("childInfo", caller).rec().getBoolean("recordPermissions");
    
    if (recordPermissions)
    {
      // The view format omits the permission columns, and each of its fields is made read-only.
      TableFormat format = getCurrentFormat(true);
      
      for (FieldFormat ff : format)
      {
        ff.setReadonly(true);
      }
      
      DataTable view = new DataTable(format);
      
      records:
      for (DataRecord rec : value)
      {
        // The switch has no case for ACCESS_ALWAYS_DISABLED or for unknown values, so such rows
        // are never added.
        int accessType = rec.getInt(FIELD_RECORD_ACCESS);
        
        switch (accessType)
        {
          case ACCESS_ALWAYS_ENABLED:
          {
            view.addRecord(rec);
            break;
          }
          case ACCESS_DETERMINED_BY_PERMISSIONS:
          {
            DataTable permissions = rec.getDataTable(FIELD_RECORD_PERMISSIONS);
            
            for (DataRecord permsRec : permissions)
            {
              // Each mask in the row's permissions is expanded to contexts visible to the caller.
              // The row is added at the first context whose path equals the viewer, and the
              // labeled continue then moves to the next row so no row is added twice.
              List<Context> contexts = ContextUtils.expandMaskToContexts(permsRec.getString("mask"), getContextManager(), caller);
              
              for (Context con : contexts)
              {
                if (con.getPath().equals(viewer))
                {
                  view.addRecord(rec);
                  continue records;
                }
              }
            }
          }
        }
      }
      
      value = view;
    }
    
    return value;
  }
  
  private CustomPropertiesSettings getCustomPropertiesSettings()
  {
    // Reads customProperties as its value object, using the manager's caller controller.
    return (CustomPropertiesSettings) getVariableObject("customProperties", getContextManager().getCallerController());
  }
  
  protected Expression getCurrentValidityExpression()
  {
    // Disabled settings yield no expression here, and an empty listener list in the method below.
    return getCustomPropertiesSettings().isEnabled() ? getCustomPropertiesSettings().getCachedValidityExpression() : null;
  }
  
  protected List<ValidityListenerInfo> getCurrentValidityListeners()
  {
    return getCustomPropertiesSettings().isEnabled() ? getCustomPropertiesSettings().getValidityListeners() : Collections.<ValidityListenerInfo>emptyList();
  }
  
  private static String getCustomPropertyName(String contextName)
  {
    return CUSTOM_PROPERTY_PREFIX + contextName;
  }
  
  protected void install(ServerContext context) throws ContextException
  {
    synchronized (context)
    {
      // Locking the target context keeps the check, removal and add below together against other
      // code that also locks that context.
      String name = getCustomPropertyName(getName());
      
      boolean install = true;
      VariableDefinition existing = context.getVariableDefinition(name);
      // The installed variable uses the view format, so permission columns never reach custom
      // properties.
      VariableDefinition updated = new VariableDefinition(name, getCurrentFormat(true), true, true, getDescription(), "custom");
      updated.setHelpId("ls_common_data_custom_properties");
      
      if (existing != null)
      {
        // An existing definition equal to the new one is kept as is; a differing one is removed
        // and replaced.
        if (!Util.equals(existing, updated))
        {
          context.removeVariableDefinition(name);
        }
        else
        {
          install = false;
        }
      }
      
      if (install)
      {
        // Read and write permissions come from getInstallPermissions at observer and manager level
        // for the target context.
        updated.setReadPermissions(getInstallPermissions(context, "observer"));
        updated.setWritePermissions(getInstallPermissions(context, "manager"));
        
        context.addVariableDefinition(updated);
      }
    }
  }
  
  protected void uninstall(ServerContext context, boolean onDestroy)
  {
    synchronized (context)
    {
      String name = getCustomPropertyName(getName());
      VariableDefinition vd = context.getVariableDefinition(name);
      if (vd != null)
      {
        // The stored value is removed only when the table is destroyed; otherwise only the
        // definition is removed.
        if (onDestroy)
        {
          context.removeVariableValue(name);
        }
        context.removeVariableDefinition(name);
      }
    }
  }
}
