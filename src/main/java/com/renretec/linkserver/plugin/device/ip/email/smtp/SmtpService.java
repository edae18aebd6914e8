/*
 * Exposes SMTP reachability as a device variable. While the service's enabled field is on, the
 * service declares one result variable with a synchronization handler; when disabled, it declares
 * none. Reading that variable fetches the current SMTP settings variable from the device context.
 * It then runs a transport connection check through SmtpDiscoverableService against the device
 * address, reports any error to the status and returns the one-row result table.
 */
package com.renretec.linkserver.plugin.device.ip.email.smtp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class SmtpService extends SimpleService {
    private static final String LOG = "ag.device.ip";
    
    /**
     * One record at minimum and at most, matching the single row that readSmtpVariableValue fills.
     */
    public static TableFormat VFT_SMTP_RESULT = new TableFormat(1, 1);
    
    static {
        VFT_SMTP_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_SMTP_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
        // The row is named with the localized "ok" text when error is null, which happens only on
        // success; otherwise it is named with the error text itself.
        VFT_SMTP_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{error}"));
    }

    public SmtpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition) {
      super(aDeviceContext, aServiceDefinition);
    }
    
    @Override
    public String getEnabledFieldName() {
      return "enabled";
    }
    
    @Override
    public String getServiceVariableName() {
      return SmtpServiceDefinition.V_SMTP_SETTINGS;
    }
    
    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers()
        throws ContextException, DeviceException {
      // A disabled service declares no variables, so nothing is read or synchronized.
      if (!isEnabled()) {
        return Collections.emptyList();
      } else {
        VariableDefinition vd = new VariableDefinition(SmtpServiceDefinition.V_SMTP, VFT_SMTP_RESULT, true, false,
            Lres.get().getString("smtpServer"), "remote");
        
        vd.setHelpId("ls_drivers_ip_host_smtp_results");
        
        return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
      }
    }
    
    @Override
    public DataTable readVariableValue(VariableDefinition vd, boolean fallback)
        throws ContextException, DeviceException, DisconnectionException {
      // Only the smtp result variable is served here; null is returned for any other name.
      if (!vd.getName().equals(SmtpServiceDefinition.V_SMTP)) {
        return null;
      }

      status.startOperation("Reading value of " + vd.getName());
      // The settings are fetched again on every read, so edits to port, timeout or credentials
      // apply to the next check.
      DataTable settings = getDeviceContext().getVariable(SmtpServiceDefinition.V_SMTP_SETTINGS,
          Server.getCallerController());

      SmtpDiscoverableService service = new SmtpDiscoverableService(settings);
      DataTable dt = service.readSmtpVariableValue(getAddress());
      // On failure the recorded error message goes to the status, but the table is still returned
      // so the failure becomes the variable's value.
      if (isError(dt))
        status.reportError(dt.rec().getString("error"));
      return dt;
    }    

    @Override
    protected Logger getLog() {
      return Logger.getLogger(LOG);
    }
}
