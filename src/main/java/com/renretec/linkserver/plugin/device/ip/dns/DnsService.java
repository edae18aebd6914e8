/*
 * Exposes a device's DNS results as one remote variable, declared only while the service is
 * enabled. Reading it loads the stored DNS settings and runs them against the device address
 * through DnsDiscoverableService. The returned table holds the success flag and per-request
 * details. Errors found in the detail rows are also reported through the service status.
 */
package com.renretec.linkserver.plugin.device.ip.dns;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DnsService extends SimpleService
{
  private static final String LOG = "ag.device.ip";
  
  public static final String VF_SETTINGS_REQUEST = "request";
  
  public static final String VF_RESULT_SUCCESSFUL = "successful";
  public static TableFormat VFT_RESULT_DETAILS;
  /**
   * VFT_RESULT_DETAILS must be built in this earlier block, because VFT_RESULT below uses a table
   * of this format as the default for its details field.
   */
  static
  {
    // Any number of rows, one per answer or failed query.
    VFT_RESULT_DETAILS = new TableFormat(0, Integer.MAX_VALUE);
    VFT_RESULT_DETAILS.addField(FieldFormat.create("<" + VF_SETTINGS_REQUEST + "><S><D=" + Lres.get().getString("request") + "><F=R>"));
    VFT_RESULT_DETAILS.addField(FieldFormat.create("<" + DnsServiceDefinition.VF_DNS_SETTINGS_TYPE + "><I><D=" + Lres.get().getString("requestType") + ">").setSelectionValues(DnsServiceDefinition.getDnsRequestTypeSV()));
    VFT_RESULT_DETAILS.addField(FieldFormat.create("<" + DnsServiceDefinition.VF_DNS_SETTINGS_RESULT + "><S><D=" + Lres.get().getString("result") + "><F=N>"));
    VFT_RESULT_DETAILS.addField(CommonFieldFormat.error(DnsServiceDefinition.VF_DNS_SETTINGS_ERROR, Lres.get().getString("error")));
  }
  public static TableFormat VFT_RESULT;
  public static final String VF_RESULT_DETAILS = "details";
  static
  {
    // Exactly one record, holding the overall successful flag, which defaults to false, and the
    // nested details table.
    VFT_RESULT = new TableFormat(1, 1);
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL.clone().setDefault(false));
    VFT_RESULT.addField(FieldFormat.create(VF_RESULT_DETAILS, 'T', Lres.get().getString("resultDetails"), new DataTable(VFT_RESULT_DETAILS, true)));
  }
  
  public DnsService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }
  
  @Override
  public String getEnabledFieldName()
  {
    return "enabled";
  }
  
  @Override
  public String getServiceVariableName()
  {
    return DnsServiceDefinition.V_DNS_SETTINGS;
  }
  
  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service declares no variables, so the DNS result variable is absent from the
    // device.
    if (!isEnabled())
    {
      return Collections.emptyList();
    }
    VariableDefinition vd = new VariableDefinition(DnsServiceDefinition.V_DNS, VFT_RESULT, true, false, Lres.get().getString("dnsServer"), "remote");
    vd.setHelpId("ls_drivers_ip_host_dns_results");
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    // Only the DNS result variable is served here, and any other name gets null.
    if (!vd.getName().equals(DnsServiceDefinition.V_DNS))
    {
      return null;
    }
    status.startOperation("Reading value of " + vd.getName());
    // Settings are read through the device context at call time, so edits to the settings variable
    // apply on the next read.
    DataTable settings = getDeviceContext().getVariable(DnsServiceDefinition.V_DNS_SETTINGS, getDeviceContext().getContextManager().getCallerController());
    DnsDiscoverableService service = new DnsDiscoverableService(settings);
    DataTable dt = service.readDnsVariableValue(getAddress());
    List<String> errors = getErrors(dt);
    // All non-empty errors are joined into one status report. The table is returned either way, so
    // callers still see partial results.
    if (errors.size() != 0) status.reportError(StringUtils.print(errors));
    return dt;
  }
  
  private List<String> getErrors(DataTable dt)
  {
    List<String> errors = new LinkedList<String>();
    for (DataRecord each : dt.rec().getDataTable(VF_RESULT_DETAILS).getRecords())
    {
      String error = each.getString(DnsServiceDefinition.VF_DNS_SETTINGS_ERROR);
      if(error != null && !error.isEmpty()) errors.add(error);
    }
    return errors;
  }
  
  @Override
  protected Logger getLog()
  {
    return Logger.getLogger(LOG);
  }
  
}
