/*
 * Keeps one user-editable table whose columns come from the fields variable and whose record
 * limits and record-permission switch come from the childInfo properties. getCurrentFormat
 * combines those two variables into the table format that every read and write of value is copied
 * through. Changes to fields or childInfo are checked first, then pushed through updateTableData
 * so the stored contents are re-saved under the new format, and field or content edits stamp the
 * status time. As an installable context it can publish the table as a custom_-prefixed variable
 * on each target context, renaming those stored tables on move and dropping the definition on
 * uninstall. With record permissions on, the view function filters records for one viewer context
 * path by each record's access type and permission masks.
 */
package com.renretec.linkserver.cdata;

import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.EditPropertiesAction;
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

import org.apache.log4j.Logger;

public class CommonTableContext extends InstallableContext
{
  public static final String V_FIELDS = "fields";
  public static final String V_CUSTOM_PROPERTIES = "customProperties";
  public static final String V_VALUE = "value";
  public static final String V_STATUS = "status";
  
  public static final String F_VIEW = "view";
  
  private static final String A_EDIT_DATA = "editData";
  private static final String A_EDIT_CUSTOM_PROPERTIES = "editCustomProperties";
  
  public static final String VF_STATUS_MODIFIED = "modified";
  
  private static final String FIF_VIEW_VIEWER = "viewer";
  
  /**
   * One-record status table whose single date field holds the last modification time, written only
   * by updateModificationTime.
   */
  private static final TableFormat VFT_STATUS = new TableFormat(1, 1, "<" + VF_STATUS_MODIFIED + "><D>" +
      "<D=" + Lsres.get().getString("cdataLastModificationTime") + ">");
      
  /**
   * Parameter format of the view function, exactly one record; its viewer string field is added in
   * the static block.
   */
  private static final TableFormat FIFT_VIEW = new TableFormat(1, 1);
  
  /**
   * These two columns are appended to the value format only while childInfo's recordPermissions
   * flag is set and only for the non-view format.
   */
  public static final String FIELD_RECORD_ACCESS = "raccess";
  public static final String FIELD_RECORD_PERMISSIONS = "rperms";
  
  /**
   * Format of each record's rperms nested table: one string field mask, edited as a context mask,
   * wrapped into a table format in the static block.
   */
  private static TableFormat RECORD_PERMISSIONS_FORMAT;
  
  /**
   * Selection values of the raccess column: getView keeps a record for 0, checks its masks for 2,
   * and drops it for 1 or any other value.
   */
  private static final int ACCESS_ALWAYS_ENABLED = 0;
  private static final int ACCESS_ALWAYS_DISABLED = 1;
  private static final int ACCESS_DETERMINED_BY_PERMISSIONS = 2;
  
  public static final String CUSTOM_PROPERTY_PREFIX = "custom_";
  
  static
  {
    FIFT_VIEW.addField("<" + FIF_VIEW_VIEWER + "><S>");
    
    RECORD_PERMISSIONS_FORMAT = FieldFormat.create("<mask><S>" +
        "<D=" + Cres.get().getString("conContextMask") + ">" +
        "<E=contextmask>").wrap();
  }
  
  public CommonTableContext(final UserContext userContext, final String name)
  {
    // Uses the user's caller controller when a user context is given, otherwise the server-wide
    // caller controller.
    super(name, true, Logger.getLogger("ag.commondata"), userContext != null ? userContext.getCallerController() : Server.getCallerController());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(CommonTable.FORMAT, false, null, "ls_common_data_properties");
    
    VariableDefinition vd = new VariableDefinition(V_FIELDS, DataTableUtils.FIELDS_FORMAT, true, true, Cres.get().getString("fields"), "default");
    vd.setHelpId("ls_common_data_fields");
    // fields and customProperties need manager rights to write while value needs only operator
    // rights, so operators can edit contents but not structure.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_CUSTOM_PROPERTIES, CustomPropertiesSettings.FORMAT, true, true, Lsres.get().getString("cdataCustomProperties"), "default");
    vd.setHelpId("ls_common_data_custom_properties_config");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(CustomPropertiesSettings.class);
    addVariableDefinition(vd);
    
    // value gets no fixed format here; its real format is rebuilt on each read and write by
    // getCurrentFormat from fields and childInfo.
    vd = new VariableDefinition(V_VALUE, null, true, true, Lsres.get().getString("cdataCommonTable"), "system");
    
    vd.setHelpId("ls_common_data_contents");
    vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_STATUS, VFT_STATUS, true, false, Cres.get().getString("status"), "system");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    addFunctionDefinition(new FunctionDefinition(F_VIEW, FIFT_VIEW, null, "Get table view for specified context"));
    
    addConfigureAction(false);
    
    // The edit-data action edits only the value variable and is marked as this context's default
    // action.
    EditPropertiesAction editDataOp = new EditPropertiesAction(A_EDIT_DATA, Lsres.get().getString("cdataTableContents"), Lsres.get().getString("cdataEditData"), this, Collections.singletonList(V_VALUE));
    editDataOp.setDefault(true);
    addActionDefinition(editDataOp);
    
    addDeleteAction();
    setIconId("st_commondatatable");
    
    addHelpAction("ls_conref_common_table");
  }
  
  /**
   * Before the base move changes the name, renames the stored tables of every target context from
   * custom_<old> to custom_<new>, so renaming "devices" to "nodes" turns custom_devices into
   * custom_nodes; a DaoException becomes a ContextException and stops the move before super.move
   * runs.
   */
  @Override
  public void move(final Context newParent, final String newName) throws ContextException
  {
    String oldName = getName();
    String oldCustomPropertyName = getCustomPropertyName(oldName);
    
    String newCustomPropertyName = getCustomPropertyName(newName);
    
    for (Context<?, ?> con : (Set<ServerContext<?, ?>>) getTargetContexts())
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
  
  /**
   * Reads status, stamps its modified field with the current time and writes it back, using the
   * context manager's caller rather than the request's caller.
   */
  private void updateModificationTime() throws ContextException
  {
    DataTable status = getVariable(V_STATUS, getContextManager().getCallerController());
    status.rec().setValue(VF_STATUS_MODIFIED, new Date());
    setVariable(V_STATUS, getContextManager().getCallerController(), status);
  }
  
  @Override
  public void setVchildInfo(final VariableDefinition def, final CallerController caller, final RequestController request, final DataTable value) throws ContextException
  {
    // Rejects limits such as minRecords 5 with maxRecords 2 before anything is stored.
    if (value.rec().getInt("minRecords").intValue() > value.rec().getInt("maxRecords").intValue())
    {
      throw new ContextException(Lsres.get().getString("cdataMaxRecsLessThenMin"));
    }
    
    // The format is built from the incoming properties with the stored fields, and contents are
    // checked against it before super stores childInfo, so an incompatible change throws and
    // leaves childInfo unchanged.
    updateTableData(caller, getCurrentFormat(false, value, null));
    
    super.setVchildInfo(def, caller, request, value);
    
    // Add Custom Property validityExpression
    updateCustomProperties();
  }
  
  /**
   * Refreshes only the validity expression, passing null as the old one, and only while custom
   * properties are enabled; listeners are left alone.
   */
  private void updateCustomProperties() throws ContextException
  {
    CustomPropertiesSettings cps = getCustomPropertiesSettings();
    if (cps.isEnabled()) // If Custom Property is already enabled
    {
      updateValidityExpression(new Expression(cps.getValidityExpression()), /* oldValidityExpression = */ null);
    }
  }
  
  public void setVfields(final VariableDefinition def, final CallerController caller, final RequestController request, final DataTable value) throws ContextException
  {
    // Kept so any failure below can restore the fields that were stored before this call.
    DataTable oldValue = getVariable(V_FIELDS, caller);
    
    try
    {
      // Rename map
      Map<String, String> fieldRenames = new LinkedHashMap<>();
      
      // For example oldname "temp" with name "temperature" records temp→temperature, while a new
      // field has an empty oldname and never counts as a rename.
      for (DataRecord rec : value)
      {
        String oldName = rec.getString("oldname");
        String newName = rec.getString("name");
        
        if ((oldName.length() > 0) && !oldName.equals(newName))
        {
          fieldRenames.put(oldName, newName);
        }
        
        // Resetting oldname to the current name makes the next edit compare against the names
        // being saved now.
        rec.setValue("oldname", newName);
      }
      
      // Renames are accepted only while value has no records, since stored contents are not moved
      // from the old field name to the new one.
      if ((fieldRenames.size() > 0) && (getVariable(V_VALUE, caller).getRecordCount() > 0))
      {
        throw new ContextException(Lsres.get().getString("cdataErrRenamingNotSupported"));
      }
      
      TableFormat currentFormat;
      try
      {
        // Built from the incoming fields before they are stored, so a bad field definition fails
        // before anything is written.
        currentFormat = getCurrentFormat(false, null, value);
      }
      catch (ContextException ex)
      {
        throw new ContextException(Lsres.get().getString("cdataErrCreatingFieldFormat") + ex.getMessage(), ex);
      }
      
      // Fields must be stored before updateTableData, because reading and writing value rebuild
      // the format from the stored fields.
      executeDefaultSetter(def, caller, value);
      
      updateTableData(caller, currentFormat);
    }
    catch (ContextException ex)
    {
      // Any ContextException from the rename check, format build or contents update restores the
      // previous fields and is rethrown, so the status time and validity expression are refreshed
      // only on success.
      executeDefaultSetter(def, caller, oldValue);
      
      throw ex;
    }
    
    updateModificationTime();
    updateCustomProperties();
  }
  
  public void setVcustomProperties(final VariableDefinition vd, final CallerController caller, final RequestController request, DataTable value) throws ContextException
  {
    // Settings are captured before and after the default setter so the base updates can compare
    // old and new state.
    CustomPropertiesSettings oldProperties = getCustomPropertiesSettings();
    
    executeDefaultSetter(vd, caller, value);
    
    CustomPropertiesSettings newProperties = getCustomPropertiesSettings();
    
    // Update Validity Expression
    Expression newValidityExpression = newProperties.isEnabled() ? new Expression(newProperties.getValidityExpression()) : null;
    // A disabled side becomes null, so turning enabled off passes null as new and the previous
    // expression as old.
    Expression oldValidityExpression = oldProperties.isEnabled() ? new Expression(oldProperties.getValidityExpression()) : null;
    updateValidityExpression(newValidityExpression, oldValidityExpression);
    
    // Update Validity Listeners
    List<ValidityListenerInfo> newValidityListeners = newProperties.isEnabled() ? newProperties.getValidityListeners() : null;
    List<ValidityListenerInfo> oldValidityListeners = oldProperties.isEnabled() ? oldProperties.getValidityListeners() : null;
    updateValidityListeners(newValidityListeners, oldValidityListeners);
  }
  
  /**
   * With at least one field, reads value and writes it back so the contents pass through the value
   * setter under the current format; with no fields, replaces the contents with an empty table of
   * that format. Any failure is rethrown with the incompatibility message, letting setVfields roll
   * back.
   */
  private void updateTableData(final CallerController caller, final TableFormat currentFormat) throws ContextException
  {
    try
    {
      if (currentFormat.getFieldCount() > 0)
      {
        DataTable table = getVariable(V_VALUE, caller);
        setVariable(V_VALUE, caller, table);
      }
      else
      {
        setVariable(V_VALUE, caller, new DataTable(currentFormat));
      }
    }
    catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("cdataContentsNotCompatibleWithFormat") + ex.getMessage(), ex);
    }
  }
  
  private TableFormat getCurrentFormat(final boolean view) throws ContextException
  {
    return getCurrentFormat(view, null, null);
  }
  
  /**
   * A null tableInfo or fields falls back to the stored childInfo or fields, which lets the
   * setters validate values not yet stored; view true leaves out the raccess and rperms columns.
   */
  private TableFormat getCurrentFormat(final boolean view, DataTable tableInfo, DataTable fields) throws ContextException
  {
    if (tableInfo == null)
    {
      tableInfo = getVariable("childInfo", getContextManager().getCallerController());
    }
    
    if (fields == null)
    {
      fields = getVariable(V_FIELDS, getContextManager().getCallerController());
    }
    
    int minRecords = tableInfo.rec().getInt("minRecords");
    int maxRecords = tableInfo.rec().getInt("maxRecords");
    
    TableFormat rf = DataTableUtils.createTableFormat(minRecords, maxRecords, true, fields);
    
    if (!view && tableInfo.rec().getBoolean("recordPermissions"))
    {
      FieldFormat ff = FieldFormat.create("<" + FIELD_RECORD_ACCESS + "><I>" + "<D=" + Lsres.get().getString("cdataAccessToRecord") + ">");
      ff.addSelectionValue(ACCESS_ALWAYS_ENABLED, Lsres.get().getString("cdataAlwaysEnabled"));
      ff.addSelectionValue(ACCESS_ALWAYS_DISABLED, Lsres.get().getString("cdataAlwaysDisabled"));
      ff.addSelectionValue(ACCESS_DETERMINED_BY_PERMISSIONS, Lsres.get().getString("cdataDeterminedByPermissions"));
      rf.addField(ff);
      
      ff = FieldFormat.create("<" + FIELD_RECORD_PERMISSIONS + "><T>" + "<D=" + Lsres.get().getString("userPermissions") + ">");
      // Each new record starts with an empty permissions table.
      ff.setDefault(new DataTable(RECORD_PERMISSIONS_FORMAT));
      rf.addField(ff);
      
      // Binding enables the rperms field only while raccess equals 2, determined by permissions.
      String ref = FIELD_RECORD_PERMISSIONS + "#enabled";
      String exp = "{" + FIELD_RECORD_ACCESS + "} == " + ACCESS_DETERMINED_BY_PERMISSIONS;
      rf.addBinding(ref, exp);
    }
    
    return rf;
  }
  
  public DataTable getVvalue(final VariableDefinition vd, final CallerController caller, final RequestController request) throws ContextException
  {
    // The stored table is copied into a fresh table of the current format, so fields added or
    // removed since it was stored show up on read.
    DataTable res = new DataTable(getCurrentFormat(false), true);
    DataTableReplication.copy(executeDefaultGetter(vd.getName(), caller), res, true, false, true);
    return res;
  }
  
  public void setVvalue(final VariableDefinition vd, final CallerController caller, final RequestController request, DataTable value) throws ContextException
  {
    DataTable res = new DataTable(getCurrentFormat(false));
    // Fields that cannot be copied are returned as error messages, which are only logged, so the
    // write still stores the partly copied table.
    Set<String> errors = DataTableReplication.copy(value, res, true, true, true);
    
    if (errors.size() > 0)
    {
      Logger.getLogger("ag.commondata").warn("Errors during setting value of common table: " + StringUtils.print(errors));
    }
    
    executeDefaultSetter(vd, caller, res);
    updateModificationTime();
  }
  
  public DataTable callFview(final FunctionDefinition fd, final CallerController caller, final RequestController request, final DataTable parameters) throws ContextException
  {
    // viewer is compared against context paths in getView.
    String viewer = parameters.rec().getString(FIF_VIEW_VIEWER);
    
    return getView(caller, viewer);
  }
  
  /**
   * Without record permissions, returns the full value unchanged. With them, builds a read-only
   * copy of the view format and keeps each record whose access is 0, or whose access is 2 and one
   * of its masks expands to a context whose path equals viewer.
   */
  private DataTable getView(final CallerController caller, final String viewer) throws ContextException
  {
    DataTable value = getVariable(V_VALUE, caller);
    boolean recordPermissions = getVariable("childInfo", caller).rec().getBoolean("recordPermissions");
    
    if (recordPermissions)
    {
      TableFormat format = getCurrentFormat(true);
      
      for (FieldFormat ff : format)
      {
        ff.setReadonly(true);
      }
      
      DataTable view = new DataTable(format);
      
      for (DataRecord rec : value)
      {
        int accessType = rec.getInt(FIELD_RECORD_ACCESS);
        
        switch (accessType)
        {
          case ACCESS_ALWAYS_ENABLED:
          {
            view.addRecord(rec);
            break;
          }
          
          // Access 1 and any unknown value match no case, so those records are left out of the
          // view.
          case ACCESS_DETERMINED_BY_PERMISSIONS:
          {
            DataTable permissions = rec.getDataTable(FIELD_RECORD_PERMISSIONS);
            
            // The labeled break stops at the first matching context, so a record whose masks match
            // the viewer several times is added only once.
            outer:
            for (DataRecord permsRec : permissions)
            {
              List<Context> contexts = ContextUtils.expandMaskToContexts(permsRec.getString("mask"), getContextManager(), caller);
              
              for (final Context con : contexts)
              {
                if (con.getPath().equals(viewer))
                {
                  view.addRecord(rec);
                  break outer;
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
    // The settings come back as a bean because setupMyself sets CustomPropertiesSettings as the
    // value class of customProperties.
    return (CustomPropertiesSettings) getVariableObject(V_CUSTOM_PROPERTIES, getContextManager().getCallerController());
  }
  
  @Override
  protected Expression getCurrentValidityExpression()
  {
    // Wraps the stored validity expression text of the custom-properties settings.
    return new Expression(getCustomPropertiesSettings().getValidityExpression());
  }
  
  @Override
  protected List<ValidityListenerInfo> getCurrentValidityListeners()
  {
    // An empty list while custom properties are disabled, otherwise the stored listeners.
    return getCustomPropertiesSettings().isEnabled() ? getCustomPropertiesSettings().getValidityListeners() : Collections.<ValidityListenerInfo>emptyList();
  }
  
  private static String getCustomPropertyName(final String contextName)
  {
    // For example "devices" gives "custom_devices".
    return CUSTOM_PROPERTY_PREFIX + contextName;
  }
  
  @Override
  protected void install(final ServerContext context) throws ContextException
  {
    // Locking on the target context makes the check, removal and addition of definitions one step
    // for other code that locks on the same context.
    synchronized (context)
    {
      String name = getCustomPropertyName(getName());
      
      boolean install = true;
      VariableDefinition existing = context.getVariableDefinition(name);
      // Built from the view format, so the custom property never carries the raccess and rperms
      // columns.
      VariableDefinition updated = new VariableDefinition(name, getCurrentFormat(true), true, true, getDescription(), "custom");
      updated.setHelpId("ls_common_data_custom_properties");
      
      if (existing != null)
      {
        // An equal definition is kept as is, so its existing permissions are not reset; a
        // differing one is removed and replaced with the install permissions for read and write.
        if (Util.equals(existing, updated))
        {
          install = false;
        }
        else
        {
          context.removeVariableDefinition(name);
        }
      }
      
      if (install)
      {
        updated.setReadPermissions(getInstallPermissions(context));
        updated.setWritePermissions(getInstallPermissions(context));
        context.addVariableDefinition(updated);
      }
      
      // The edit-custom-properties action is added once per target and shared by every table
      // installed there.
      if (context.getActionDefinition(A_EDIT_CUSTOM_PROPERTIES) == null)
      {
        EditPropertiesAction ac = new EditPropertiesAction(A_EDIT_CUSTOM_PROPERTIES, Lsres.get().getString("cdataCustomProperties"),
            Lsres.get().getString("cdataEditCustomProperties"), context, "custom");
        ac.setIcon("cm_custom_properties");
        ac.setIndex(-300);
        ac.setPermissions(getInstallPermissions(context));
        ac.setReadOnly(true);
        context.addActionDefinition(ac);
      }
    }
    
  }
  
  @Override
  protected void uninstall(final ServerContext context, final boolean onDestroy)
  {
    synchronized (context)
    {
      String name = getCustomPropertyName(getName());
      
      VariableDefinition vd = context.getVariableDefinition(name);
      if (vd != null)
      {
        // The stored value is removed only when the context is destroyed, so a plain uninstall
        // keeps it.
        if (onDestroy)
        {
          context.removeVariableValue(vd.getName());
        }
        context.removeVariableDefinition(name);
        
        // The shared action is removed only after the last variable in the custom group is gone
        // from the target.
        boolean noMoreVariables = context.getVariableDefinitions(getContextManager().getCallerController(), "custom").size() == 0;
        boolean hasAction = (context.getActionDefinition(A_EDIT_CUSTOM_PROPERTIES) != null);
        if (noMoreVariables && hasAction)
        {
          context.removeActionDefinition(A_EDIT_CUSTOM_PROPERTIES);
        }
      }
    }
    
  }
  
}
