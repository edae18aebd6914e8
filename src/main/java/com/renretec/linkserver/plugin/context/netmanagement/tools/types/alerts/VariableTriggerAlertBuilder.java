/*
 * Turns an alert specification record into a server alert with one variable trigger on a device.
 * The constructors read delay, period and level from the parameters record and set the watched
 * variable and the change-mode flag. create builds an Alert, builds the trigger from the device
 * path and the subclass's expression and message, and finds or creates the user's alert context.
 * It then appends the trigger to that context's variableTriggers table. Any exception in create
 * surfaces as MonitoringEntityCreationError.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.MonitoringEntityCreationError;

public abstract class VariableTriggerAlertBuilder extends AbstractToolBuilder
{
  protected String variable;
  protected Long delay;
  protected Long period;
  protected Integer level;
  /**
   * Only a default, because subclasses can override getMonitorStateChange, which is what
   * createTrigger consults.
   */
  protected boolean monitorStateChange;
  
  public VariableTriggerAlertBuilder(DataRecord specificationDataRecord)
  {
    super(specificationDataRecord);
    
    // These field names match those that AlertSpecification appends to the parameters table; the
    // record is fetched again for each read.
    this.delay = getParametersDataRecord(specificationDataRecord).getLong("delay");
    this.period = getParametersDataRecord(specificationDataRecord).getLong("period");
    this.level = getParametersDataRecord(specificationDataRecord).getInt("level");
  }
  
  public VariableTriggerAlertBuilder(DataRecord specificationDataRecord, String subjectVariableName)
  {
    this(specificationDataRecord);
    
    setVariable(subjectVariableName);
    // The two-argument form always starts in normal mode, and the three-argument form then
    // overwrites this flag.
    this.monitorStateChange = false;
  }
  
  public VariableTriggerAlertBuilder(DataRecord specificationDataRecord, String resultVariableName, boolean monitorStateChangeBoolean)
  {
    this(specificationDataRecord, resultVariableName);
    
    this.monitorStateChange = monitorStateChangeBoolean;
  }


  private void addOrReplaceVariableTrigger(VariableTrigger trigger, AlertContext alertContext) throws MonitoringEntityCreationError
  {
    try
    {
      // Reads and writes with the server's caller controller, not the caller passed to create.
      CallerController cc = Server.getCallerController();
      
      // Read-modify-write: the table is fetched, gets one record built from the trigger bean in
      // VariableTrigger.FORMAT, and is stored back whole with setVariable.
      DataTable triggersTable = alertContext.getVariable("variableTriggers", cc);
      triggersTable.addRecord(DataTableConversion.beanToRecord(trigger, VariableTrigger.FORMAT, true, false));
      alertContext.setVariable("variableTriggers", cc, triggersTable);
    } catch (Exception ex)
    {
      // Wraps any failure, including one from the bean conversion, and names the trigger and
      // context in the message.
      throw new MonitoringEntityCreationError("Unable to add trigger " + trigger + " in " + alertContext, ex);
    }
  }

  @Override
  public Context create(DeviceContext aDeviceContext, CallerController aCallerController) throws MonitoringEntityCreationError
  {
    AlertContext alertContext = null;
    try
    {
      Alert alert = createAlert();
      VariableTrigger trigger = createTrigger(aDeviceContext);
      // A caller without a user, such as the server's own, keeps the alert under "admin".
      String username = aCallerController.getUsername();
      alertContext = getOrCreateAlertContext(alert, username != null ? username : "admin");
  
      addOrReplaceVariableTrigger(trigger, alertContext);
      
      return alertContext;
    } catch (Exception ex)
    {
      // Also wraps the MonitoringEntityCreationError thrown by the helpers, so callers see one
      // error type that names the alert and device.
      throw new MonitoringEntityCreationError("Error creating alert named " + name + " in " + aDeviceContext, ex);
    }
  }

  private Alert createAlert()
  {
    Alert alert = new Alert(name, description);
    // getMessagesAreExpressions defaults to false; subclasses may override it.
    alert.setExpressions(getMessagesAreExpressions());
    return alert;
  }

  private AlertContext createAlertContext(AlertManager anAlertManager, Alert alert, String userString) throws MonitoringEntityCreationError
  {
    try
    { 
      return anAlertManager.create(userString, alert);
    } catch (ContextException ex)
    {
      throw new MonitoringEntityCreationError("Unable to create context for " + alert, ex);
    }
  }

  private VariableTrigger createTrigger(DeviceContext aDeviceContext)
  {
    // The trigger is bound to the device context's path and to the variable set by setVariable.
    VariableTrigger trigger = new VariableTrigger(aDeviceContext.getPath(), variable, getVariableTriggerExpression(aDeviceContext));
    trigger.setMessage(getVariableTriggerMessage(aDeviceContext));
    trigger.setDelay(getDelay());
    trigger.setPeriod(getPeriod());
    trigger.setLevel(getLevel());
    // Calls the getter rather than reading the field, so an override of getMonitorStateChange
    // takes precedence, as in the traceroute change alert.
    trigger.setMode(getMonitorStateChange() ? VariableTrigger.MODE_CHANGES : VariableTrigger.MODE_NORMAL);
    return trigger;
  }

  public Long getDelay()
  {
    return delay;
  }

  public Integer getLevel()
  {
    return level;
  }

  public boolean getMessagesAreExpressions()
  {
    return false;
  }

  public boolean getMonitorStateChange()
  {
    return this.monitorStateChange;
  }

  private AlertContext getOrCreateAlertContext(Alert alert, String userString) throws MonitoringEntityCreationError
  {
    // The lookup uses the server's caller controller and the context name built from the user and
    // the alert name.
    AlertContext alertContext = (AlertContext)Server.getContextManager().get(ContextUtils.alertContextName(userString, alert.getName()), Server.getCallerController());
    
    // An existing context is reused as is, so the Alert built by create is used only when a new
    // context is made.
    if (alertContext != null)
    {
      return alertContext;
    }
    
    return createAlertContext(AlertManager.get(), alert, userString);
  }
  
  public Long getPeriod()
  {
    return period;
  }
  
  public abstract String getVariableTriggerExpression(DeviceContext aDeviceContext);
  
  public abstract String getVariableTriggerMessage(DeviceContext aDeviceContext);
  
  public void setVariable(String variableTriggerVariableString)
  {
    this.variable = variableTriggerVariableString;
  }
  
}
