/*
 * Defines an alert tool for an LDAP service that checks whether the printed query result contains
 * a user-given key string. isSupported looks up the service by the literal id 'ldap', and
 * getDefaultSpecificParameters declares one string field. createBuilder reads that field from the
 * 'parameters' table, then builds a trigger expression over the ldap service's result variable and
 * a message that names the key. False is passed explicitly as the builder's third argument.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ldap;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.text.MessageFormat;

public class LdapResultAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  private final static String NAME = "ldapResultAlert";
  private final static String DESCRIPTION = Lres.get().getString("alertLdapResult");

  private final static long DEFAULT_PERIOD = 5 * 60 * 1000L;
  private final static long DEFAULT_DELAY = 1;
  private final static int DEFAULT_LEVEL = 3;

  /**
   * Static final here, unlike the field-name constants in the HTTP alerts; the parameter table and
   * createBuilder both key on it.
   */
  private static final String FIELD_KEY_STRING = "keyString";

  public LdapResultAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }

  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    // The id 'ldap' is repeated in createBuilder and must match it there.
    Service service = ServiceAccessHelpers.getService("ldap", aContext);
    if (service != null && service.isEnabled())
    {
      return true;
    }

    return false;
  }

  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    TableFormat tableFormat = new TableFormat(1,1);
    // Type code 'S', with no default value passed.
    tableFormat.addField(FieldFormat.create(FIELD_KEY_STRING, 'S', Lres.get().getString("alertSshKeyString")));

    return new DataTable(tableFormat, true);
  }

  @Override
  public ToolBuilder createBuilder(final DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // Read once and captured by the anonymous builder below, so both the expression and the
    // message use this value.
    final String keyString = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_KEY_STRING);

    // Looked up by the same 'ldap' id as in isSupported; the trigger watches this service's result
    // variable.
    Service service = ServiceAccessHelpers.getService("ldap", aDeviceContext);

    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName(), false)
    {
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        // The result table is printed as one string using the '{ldapQueryResultString}' field,
        // then searched for the key. The key sits inside single quotes with backslashes and quotes
        // escaped; e.g. key "admin" gives ...,'admin').
        return "contains(print({ldapResult},'{ldapQueryResultString}',''), '" + ExpressionUtils.escapeStringLiteral(keyString) + "')";
      }

      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        // The unescaped key fills placeholder {0} of the localized message, while the expression
        // carries the escaped form.
        return MessageFormat.format(Lres.get().getString("alertLdapResultContains"), keyString);
      }
    };
  }
}
