/*
 * Exposes an LDAP check as one device variable whose value is a fresh query result.
 * readVariableValue calls execute. execute reads the device address and the ldapSettings record,
 * connects through LdapServer, lists the names of the entries found under the configured context
 * and filter, and disconnects. The outcome always comes back as a one-record table holding a
 * success flag, the names, and an error text that names the stage that failed. Callers therefore
 * inspect the table instead of catching exceptions.
 */
package com.renretec.linkserver.plugin.device.ip.ldap;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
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
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * LDAP monitoring service.
 */
public class LdapService extends SimpleService {

  public static TableFormat VFT_QUERY_RESULT = new TableFormat();

  public static final String VF_RESULT = "ldapResult";

  public static final String VF_QUERY_RESULT_STRING = "ldapQueryResultString";

  private static final String LOG = "ag.device.ip";

  public static TableFormat VFT_RESULT_DETAILS;

  static {
    VFT_QUERY_RESULT.addField(FieldFormat.create(VF_QUERY_RESULT_STRING, 'S', Lres.get().getString("ldapResultString")));
  }

  public static TableFormat VFT_RESULT = new TableFormat(1, 1);

  static {
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);

    VFT_RESULT.addField(FieldFormat.create(VF_RESULT, 'T', Lres.get().getString("ldapResult"), new DataTable(VFT_QUERY_RESULT, false)));
    VFT_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));

    // The record is named by the localized ok text while error is null, and by the error text
    // itself otherwise.
    VFT_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
  }

  public LdapService(DeviceContext deviceContext, ServiceDefinition serviceDefinition) {
    super(deviceContext, serviceDefinition);
  }

  public String getEnabledFieldName() {
    return "enabled";
  }

  public String getServiceVariableName() {
    return LdapServiceDefinition.V_SETTINGS;
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException {
    // A disabled service publishes no variable and no synchronization handler.
    if (!isEnabled()) {
      return Collections.emptyList();
    }

    VariableDefinition vd = new VariableDefinition(LdapServiceDefinition.V_LDAP, VFT_RESULT, true, false, Lres.get().getString("ldap"), "remote");
    vd.setHelpId("ls_drivers_ip_host_ldap_results");

    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException {
    // Only the ldap variable is served, and null is returned for any other name.
    if (!vd.getName().equals(LdapServiceDefinition.V_LDAP)) {
      return null;
    }

    status.startOperation("Reading value of " + vd.getName());

    DataTable dt = execute();

    // execute never throws, so a failure is seen only through the error field and is passed on to
    // the status here.
    if (isError(dt)) {
      status.reportError(dt.rec().getString("error"));
    }

    return dt;
  }

  public DataTable execute() {
    DataTable dt = new DataTable(VFT_RESULT);

    DataRecord rec = dt.addRecord();
    rec.setValue("successful", false);

    // stage is set before each step so the error text can tell how far execution got. A refused
    // connection, for example, yields the localized stage-error prefix, then the connecting stage
    // text, then the exception message.
    String stage = "";
    LdapServer server = null;

    try {
      stage = Lres.get().getString("stageGettingParameters");

      // The address comes from the device's connection properties. LdapServer reads port,
      // credentials and timeout from the same settings record that holds the context and the
      // filter.
      String address = getDeviceContext().getVariable("connectionProperties", Server.getCallerController()).rec().getString("address");

      DataTable settings = getDeviceContext().getVariable(LdapServiceDefinition.V_SETTINGS, Server.getCallerController());
      String filter = settings.rec().getString(LdapServiceDefinition.VF_SETTINGS_LDAP_FILTER);
      String nameString = settings.rec().getString(LdapServiceDefinition.VF_SETTINGS_LDAP_CONTEXT);

      stage = Lres.get().getString("stageConnecting");

      IpHostDeviceDriver.LOGGER.debug("LDAP connecting: " + address);

      server = new LdapServer(address, settings.rec());
      server.connect();

      // A failed probe is turned into an exception so it takes the common catch path and is
      // reported under the connecting stage.
      if (!server.isConnected()) {
        throw new IOException(Lres.get().getString("unableToConnect"));
      }

      stage = Lres.get().getString("stageSearching");

      NamingEnumeration<SearchResult> results = server.search(nameString, filter);

      DataTable result = rec.getDataTable(LdapService.VF_RESULT);

      while (results.hasMore()) {
        SearchResult element = results.nextElement();
        // Each entry found adds one row holding its name, relative to the searched context.
        result.addRecord().addString(element.getName());
      }

      rec.setValue(LdapService.VF_RESULT, result);

      stage = Lres.get().getString("stageDisconnecting");

      // disconnect swallows close errors, so reaching this line always leads to successful being
      // set.
      server.disconnect();

      rec.setValue("successful", true);

      IpHostDeviceDriver.LOGGER.debug("Finished");
    } catch (Exception ex) {
      IpHostDeviceDriver.LOGGER.debug("Exception while monitoring LDAP", ex);

      // server is null only when the failure happened before or during its construction; otherwise
      // the connection is closed here too.
      if (server != null) {
        server.disconnect();
      }

      rec.setValue("successful", false);
      rec.setValue("error", Lres.get().getString("ldapStageError") + " " + stage + ": " + ex.getMessage());
    }

    return dt;
  }

  protected Logger getLog() {
    return Logger.getLogger(LOG);
  }
}
