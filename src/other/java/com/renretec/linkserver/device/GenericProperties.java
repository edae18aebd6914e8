/*
 * Describes a device's generic properties as a one-record table format plus a matching bean: name,
 * description, device type, synchronization period, error and suspend flags, extended status, time
 * zone, dependency expression and offline alert. The format is built once in a static initializer,
 * with name and description validators, a time zone selection list and a type selection list
 * filled from the controllers registered in the device manager. The bean's fields follow the
 * FIELD_ constants, and one constructor starts from FORMAT while the other takes an existing
 * record.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;

public class GenericProperties extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_SYNC_PERIOD = "syncPeriod";
  public static final String FIELD_INTERRUPT_ON_ERROR = "interruptOnError";
  public static final String FIELD_SUSPEND = "suspend";
  public static final String FIELD_EXTENDED_STATUS = "extendedStatus";
  public static final String FIELD_TIME_ZONE = "timeZone";
  public static final String FIELD_DEPENDENCY = "dependency";
  public static final String FIELD_OFFLINE_ALERT = "offlineAlert";

  /**
   * Both arguments are 1, so the table always holds one record.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    // Field specs are angle-bracket strings: field name, type letter, then options such as
    // description and help text read from the resource bundles.
    FieldFormat name = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Cres.get().getString("devDeviceName") + "><H=" + Cres.get().getString("devDeviceNameHelp") + ">");
    name.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    name.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    FORMAT.addField(name);

    FieldFormat description = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("devDeviceDesc") + "><H=" + Cres.get().getString("devDeviceDescHelp") + ">");
    // Description values are checked by LimitsValidator(0, 100) and by the description syntax
    // validator.
    description.addValidator(new LimitsValidator(0, 100));
    description.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(description);

    FieldFormat type = FieldFormat.create("<" + FIELD_TYPE + "><S><D=" + Lsres.get().getString("devDeviceType") + "><H=" + Lsres.get().getString("devDeviceTypeHelp") + ">");

    // Runs when the class is first initialized, so the device manager must already be set up; each
    // registered controller is instantiated only to read its type key and display name.
    for (ServerDeviceController dc : LinkServer.getDeviceManager().getControllers())
    {
      type.addSelectionValue(dc.getType(), dc.getTypeName());
    }

    // "generic" is the type the DeviceManager constructor always registers.
    type.setDefault("generic");
    FORMAT.addField(type);

    FieldFormat ff = FieldFormat.create("<" + FIELD_SYNC_PERIOD + "><L><F=N><D=" + Lsres.get().getString("devSyncPeriod") + "><H=" + Lsres.get().getString("devSyncPeriodHelp") + "><E=" + "period" + ">");
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<" + FIELD_INTERRUPT_ON_ERROR + "><B><A=0><D=" + Lsres.get().getString("devInterruptSyncOnError") + "><H=" + Lsres.get().getString("devInterruptSyncOnErrorHelp") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_SUSPEND + "><B><A=0><D=" + Lsres.get().getString("devSuspendDevice") + "><H=" + Lsres.get().getString("devSuspendDeviceHelp") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_EXTENDED_STATUS + "><B><A=0><D=" + Lsres.get().getString("devEnableExtendedStatus") + "><H=" + Lsres.get().getString("devEnableExtendedStatusHelp") + ">"));

    ff = FieldFormat.create("<" + FIELD_TIME_ZONE + "><S><F=N><D=" + Cres.get().getString("timezone") + "><H=" + Lsres.get().getString("devTimezoneHelp") + ">");
    // The time zone list comes from TimeZones.getSelectionValues(true).
    ff.setSelectionValues(TimeZones.getSelectionValues(true));
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<" + FIELD_DEPENDENCY + "><S><D=" + Lsres.get().getString("devDependencyExpression") + "><H=" + Lsres.get().getString("devDependencyExpressionHelp") + "><E=" + "expression" + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_OFFLINE_ALERT + "><B><A=1><D=" + Lsres.get().getString("devEnableOfflineAlert") + "><H=" + Lsres.get().getString("devEnableOfflineAlertHelp") + ">"));
  }

  private String name;
  private String description;
  private String type;
  private boolean suspend;
  private boolean extendedStatus;
  private String timeZone;
  private String dependency;
  private long syncPeriod;
  private boolean interruptOnError;
  private boolean offlineAlert;

  /**
   * Starts a bean with the shared static FORMAT.
   */
  public GenericProperties()
  {
    super(FORMAT);
  }

  /**
   * Builds the bean from an existing record rather than from FORMAT.
   */
  public GenericProperties(DataRecord data)
  {
    super(data);
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public boolean isSuspend()
  {
    return suspend;
  }

  public void setSuspend(boolean suspend)
  {
    this.suspend = suspend;
  }

  public boolean isExtendedStatus()
  {
    return extendedStatus;
  }

  public void setExtendedStatus(boolean extendedStatus)
  {
    this.extendedStatus = extendedStatus;
  }

  public String getDependency()
  {
    return dependency;
  }

  public void setDependency(String dependency)
  {
    this.dependency = dependency;
  }

  public String getTimeZone()
  {
    return timeZone;
  }

  public void setTimeZone(String timeZone)
  {
    this.timeZone = timeZone;
  }

  public long getSyncPeriod()
  {
    return syncPeriod;
  }

  public void setSyncPeriod(long syncPeriod)
  {
    this.syncPeriod = syncPeriod;
  }

  public boolean isInterruptOnError()
  {
    return interruptOnError;
  }

  public void setInterruptOnError(boolean interruptOnError)
  {
    this.interruptOnError = interruptOnError;
  }

  public boolean isOfflineAlert()
  {
    return offlineAlert;
  }

  public void setOfflineAlert(boolean offlineAlert)
  {
    this.offlineAlert = offlineAlert;
  }
}
