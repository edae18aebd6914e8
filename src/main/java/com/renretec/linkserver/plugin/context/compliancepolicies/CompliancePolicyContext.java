/*
 * Represents one compliance policy as an editable child context with three variables: the
 * childInfo properties, the rules table, and policyViolations, which stores violations per device.
 * checkViolations reads the properties and rules and runs CompliancePolicy's check on a file.
 * updateViolations then replaces the calling device's stored rows with the new results, keeps the
 * table sorted by device and writes it back. Whenever policyViolations is read, rows whose device
 * path no longer resolves are purged and the cleaned table is written back.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;

import java.util.Iterator;

public class CompliancePolicyContext extends EditableChildContext
{
  public static final String POLICY_VIOLATIONS = "policyViolations";
  
  static
  {
    // Runs once at class load, registering two masks for this context type, described as user
    // resources and all resources.
    String type = ContextUtils.getTypeForClass(CompliancePolicyContext.class);
    
    Server.getMaskRepository().registerMask(type, ContextUtils.queryContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.queryContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  public CompliancePolicyContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // Properties use CompliancePolicy.FORMAT and are read back through the "childInfo" variable by
    // checkViolations and getSeverityLevel.
    addChildInfoVariable(CompliancePolicy.FORMAT, false, CompliancePolicy.class, "nm_conref_compliance_policy");
    
    // The rules table follows VFT_RULE, with rule names as its key field; only managers may write
    // it.
    VariableDefinition vd = new VariableDefinition(CompliancePolicy.FIELD_RULES, CompliancePolicy.VFT_RULE, true, true, Lres.get().getString(CompliancePolicy.FIELD_RULES), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setIconId("st_compliance_policy");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(POLICY_VIOLATIONS, CompliancePolicy.VFT_POLICY_VIOLATIONS, true, false, Lres.get().getString("violations"), "status");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    
    vd.setGetter(new VariableGetter()
    {
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        // The getter ignores the passed caller and reads and writes with the server's caller
        // controller. The cleaned table is written back only when at least one stale row was
        // removed, so a read that finds nothing stale stores nothing.
        DataTable currentViolations = executeDefaultGetter(POLICY_VIOLATIONS, Server.getCallerController());
        
        if (removeUnknownDevices(currentViolations) > 0)
        {
          setVariable(POLICY_VIOLATIONS, Server.getCallerController(), currentViolations);
        }
        
        return currentViolations;
      }
    });
    
    addVariableDefinition(vd);
    
    addConfigureAction(true);
    addDeleteAction();
    addReplicateAction(false, new String[] {getType()});
    
    setIconId("st_compliance_policy");
    addHelpAction("nm_compliance_policies");
  }
  
  public DataTable checkViolations(Context con, CallerController caller, String file) throws ContextException
  {
    // Both variables are read with the server's caller controller, not the caller argument, which
    // is passed on only to rule evaluation.
    DataTable properties = getVariable("childInfo", Server.getCallerController());
    DataRecord propRec = properties.rec();
    DataTable rulesTable = getVariable(CompliancePolicy.FIELD_RULES, Server.getCallerController());
    
    try
    {
      DataTable deviceViolations = CompliancePolicy.checkViolations(con, caller, propRec.getString(CompliancePolicy.FIELD_DESCRIPTION), rulesTable, file);
      // Stored violations are updated before returning; a null context leaves them unchanged.
      updateViolations(con, deviceViolations);
      return deviceViolations;
    }
    catch (SyntaxErrorException ex)
    {
      // Both checked exceptions are wrapped in a ContextException that keeps the original message
      // and cause.
      throw new ContextException(ex.getMessage(), ex);
    }
    catch (EvaluationException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  private void updateViolations(Context con, DataTable deviceViolations) throws ContextException
  {
    if (con == null)
      return;
    
    DataTable currentViolations = getVariable(POLICY_VIOLATIONS, Server.getCallerController());
        
    // The device's old rows go first so a rerun replaces rather than duplicates them. A device
    // with no violations (a null result) keeps no rows.
    deleteDeviceViolations(con, currentViolations);
    removeUnknownDevices(con, currentViolations);
    if (deviceViolations != null)
      addDeviceViolations(con, currentViolations, deviceViolations);
    
    // Sorting ascending by device path keeps each device's rows together after new rows are
    // appended at the end.
    currentViolations.sort(CompliancePolicy.VF_POLICY_VIOLATION_DEVICE, true);
    
    setVariable(POLICY_VIOLATIONS, Server.getCallerController(), currentViolations);
  }
  
  private void addDeviceViolations(Context con, DataTable currentViolations, DataTable deviceViolations)
  {
    // The device key is the full path of the checked context, the same value
    // deleteDeviceViolations matches on.
    String device = con.getPath();
    
    for (DataRecord rec : deviceViolations)
    {
      DataRecord vrec = currentViolations.addRecord();
      vrec.setValue(CompliancePolicy.VF_POLICY_VIOLATION_DEVICE, device);
      vrec.setValue(CompliancePolicy.VF_POLICY_VIOLATION_RULE, rec.getString(CompliancePolicy.FOF_POLICY_VIOLATION_RULE));
      vrec.setValue(CompliancePolicy.VF_POLICY_VIOLATION_RULE_SEVERITY, rec.getInt(CompliancePolicy.FOF_POLICY_VIOLATION_RULE_SEVERITY));
    }
  }
  
  private void deleteDeviceViolations(Context con, DataTable currentViolations)
  {
    String device = con.getPath();
    Iterator<DataRecord> i = currentViolations.iterator();
    
    while (i.hasNext())
    {
      DataRecord rec = i.next();
      
      // Matching uses exact string equality on the path; rows for other devices are left
      // untouched.
      if (rec.getString(CompliancePolicy.VF_POLICY_VIOLATION_DEVICE).equals(device))
        i.remove();
    }
  }
  
  private int removeUnknownDevices(DataTable currentViolations)
  {
    // A null context widens the check to every row, whatever its device.
    return removeUnknownDevices(null, currentViolations);
  }
  
  private int removeUnknownDevices(Context con, DataTable currentViolations)
  {
    String device = con == null ? null : con.getPath();
    Iterator<DataRecord> i = currentViolations.iterator();
    int removedViolationsCount = 0;
    // Caches the last device found unknown, so its later rows are removed without another lookup.
    // Only one name is cached. With rows A (unknown), A, B (known), A, the first A is looked up
    // and removed, the second and fourth are removed through the cache, and B is looked up and
    // kept, returning 3. Known devices are looked up again on every row.
    String unknownDevice = null;
    
    while (i.hasNext())
    {
      DataRecord rec = i.next();
      String nextDevice = rec.getString(CompliancePolicy.VF_POLICY_VIOLATION_DEVICE);
      
      if ((device == null || nextDevice.equals(device)))
      {      
        if (nextDevice.equals(unknownDevice))
        {
          i.remove();
          ++removedViolationsCount;
        }
        else if (deviceIsUnknown(nextDevice))
        {
          unknownDevice = nextDevice;
          i.remove();
          ++removedViolationsCount;
        }
      }
    }
    
    return removedViolationsCount;
  }

  private boolean deviceIsUnknown(String device)
  {
    // Resolves the path with the server's caller controller; a null result counts as unknown.
    Context devCon = get(device, Server.getCallerController());

    return devCon == null;
  }
  
  public int getSeverityLevel() throws ContextException
  {
    DataTable properties = getVariable("childInfo", Server.getCallerController());
    // Severity comes from the properties record returned by rec(), with a default of 3 taken from
    // FORMAT.
    DataRecord propRec = properties.rec();
    
    return propRec.getInt(CompliancePolicy.FIELD_SEVERITY);
  }
}
