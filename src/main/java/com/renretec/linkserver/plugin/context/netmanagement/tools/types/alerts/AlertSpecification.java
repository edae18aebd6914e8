/*
 * Base for tool specifications that produce alerts. It stores a default period, delay and level
 * plus a change-monitoring flag. It builds the full default parameters table by taking the
 * subclass's specific parameters and appending period, delay and level fields copied from
 * VariableTrigger's format. VariableTriggerAlertBuilder later reads those three fields by the same
 * names.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;

public abstract class AlertSpecification extends AbstractNetworkManagementToolSpecification
{
  /**
   * Boxed, but the constructors fill these from primitives, so they are never null unless a
   * subclass assigns null.
   */
  protected Long defaultPeriod;
  protected Long defaultDelay;
  protected Integer defaultLevel;
  /**
   * When true, the delay field is hidden in the parameters table. The five-argument constructor
   * sets it false.
   */
  protected boolean monitorStateChanges;

  public AlertSpecification(String nameString, String descriptionString, long defaultPeriodLong, long defaultDelayLong, int defaultLevelInt, boolean monitorChanges)
  {
    super(nameString, descriptionString, ToolSpecificationRegistry.ALERT);
    this.defaultDelay = defaultDelayLong;
    this.defaultPeriod = defaultPeriodLong;
    this.defaultLevel = defaultLevelInt;
    this.monitorStateChanges = monitorChanges;
  }
  
  public AlertSpecification(String nameString, String descriptionString, long defaultPeriodLong, long defaultDelayLong, int defaultLevelInt)
  {
    this(nameString, descriptionString, defaultPeriodLong, defaultDelayLong, defaultLevelInt, false);
  }

  public Long getDefaultDelay()
  {
    return defaultDelay;
  }

  public Integer getDefaultLevel()
  {
    return defaultLevel;
  }

  @Override
  public DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    DataTable specificParameters = getDefaultSpecificParameters(aDeviceContext, aCallerController);
    
    // Works on clones, so the defaults and the hidden flag set below go onto copies and not onto
    // the subclass's format or VariableTrigger.FORMAT itself.
    TableFormat newFormat = specificParameters.getFormat().clone();
    
    newFormat.addField(VariableTrigger.FORMAT.getField("period").clone().setDefault(getDefaultPeriod()));
    newFormat.addField(VariableTrigger.FORMAT.getField("delay").clone().setDefault(getDefaultDelay()));
    newFormat.getField("delay").setHidden(monitorStateChanges);
    newFormat.addField(VariableTrigger.FORMAT.getField("level").clone().setDefault(getDefaultLevel()));
    
    DataTable newParameters = new DataTable(newFormat);
    
    // The new table lists the specific fields first, then period, delay and level, and the copy
    // carries over the specific table's values.
    DataTableReplication.copy(specificParameters, newParameters);
    
    return newParameters;
  }
  
  public Long getDefaultPeriod()
  {
    return defaultPeriod;
  }
  
  public abstract DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController);
}
