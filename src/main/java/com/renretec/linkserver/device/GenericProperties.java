/*
 * Builds the settings format for a device and a bean whose properties carry the same values. The
 * static block runs once, when the class loads, and fills FORMAT field by field. Each field's
 * definition string joins tag text with labels and help looked up in Cres or Lsres. Validators,
 * selection values and defaults are then attached, and the field is added. After the last field,
 * bindings tie the editor options of the expression fields, and the enabled state of the managed
 * entity groups, to field values. Both constructors hand the shared FORMAT to AggreGateBean, and
 * the getters and setters use the same names as the format fields.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.GenericPropertiesConstants;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

public class GenericProperties extends AggreGateBean implements GenericPropertiesConstants
{
  /**
   * One format object is shared by every instance and is filled only by the static block below, so
   * adding, removing or reordering a field or binding must happen there.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The label and help strings are joined into the definition once, at class load, so the
    // resulting definition text stays fixed for the life of FORMAT.
    FieldFormat name = FieldFormat.create("<name><S><F=C><D=" + Cres.get().getString("devDeviceName") + "><H=" + Cres.get().getString("devDeviceNameHelp") + ">");
    name.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    name.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    FORMAT.addField(name);
    
    FieldFormat description = FieldFormat.create("<description><S><F=C><D=" + Cres.get().getString("devDeviceDesc") + "><H=" + Cres.get().getString("devDeviceDescHelp") + ">");
    description.addValidator(new LimitsValidator(0, 100));
    description.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(description);
    
    FORMAT.addField(FieldFormat.create("<showFullDeviceDescription><B><A=0><F=A><D=" + Cres.get().getString("devDeviceDescShowFull") + "><H=" + Cres.get().getString("devDeviceDescShowFullHelp") + ">"));
    
    // Unlike name and description, type takes its texts from Lsres, and its choices come from the
    // registered device controllers rather than from the definition string.
    FieldFormat type = FieldFormat.create("<type><S><D=" + Lsres.get().getString("devDeviceType") + "><H=" + Lsres.get().getString("devDeviceTypeHelp") + ">");
    
    // The device manager is read during class initialization. If it is null at that moment, type
    // gets no selection values at all. Because the static block runs only once, controllers
    // registered later are never added to FORMAT.
    DeviceManager deviceManager = Server.getDeviceManager();
    if (deviceManager != null)
    {
      // Each controller adds its type as the stored value and its type name as the label shown for
      // it.
      for (ServerDeviceController dc : deviceManager.getControllers())
        type.addSelectionValue(dc.getType(), dc.getTypeName());
    }
    
    // The default is set whether or not any controllers were found, so "generic" applies even when
    // type has no selection values.
    type.setDefault("generic");
    
    FORMAT.addField(type);
    
    // The nested tag carries the numbers 1 and Long.MAX_VALUE written out as decimal text. Unlike
    // the boolean fields around it, syncPeriod has no A= tag.
    FieldFormat ff = FieldFormat.create("<syncPeriod><L><D=" + Lsres.get().getString("devSyncPeriod") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + "><H=" + Lsres.get().getString("devSyncPeriodHelp")
        + "><E=period><V=<L=1 " + Long.MAX_VALUE + ">>");
    
    FORMAT.addField(ff);
    
    FORMAT.addField(FieldFormat.create("<startSyncOnSettingChange><B><A=true><F=A><D=" + Lsres.get().getString("devStartSyncOnSettingChange") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + "><H="
        + Lsres.get().getString("devStartSyncOnSettingChangeHelp") + ">"));
    
    FORMAT.addField(FieldFormat.create("<interruptOnError><B><A=0><F=A><D=" + Lsres.get().getString("devInterruptSyncOnError") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + "><H="
        + Lsres.get().getString("devInterruptSyncOnErrorHelp") + ">"));
    
    FORMAT.addField(FieldFormat.create("<suspend><B><A=0><D=" + Lsres.get().getString("devSuspendDevice") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + "><H=" + Lsres.get().getString("devSuspendDeviceHelp") + ">"));
    
    FORMAT.addField(FieldFormat.create("<disableSynchronousSettingValueRW><B><A=0><F=A><D=" + Lsres.get().getString("devDisableSynchronousSettingValueRW") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + "><H="
        + Lsres.get().getString("devDisableSynchronousSettingValueRWHelp") + ">"));
    
    FORMAT.addField(FieldFormat.create("<extendedStatus><B><A=0><F=A><D=" + Lsres.get().getString("devEnableExtendedStatus") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + "><H="
        + Lsres.get().getString("devEnableExtendedStatusHelp") + ">"));
    
    // timeZone takes its label from Cres but its group and help from Lsres. Its choices come from
    // TimeZones rather than being listed in the string.
    ff = FieldFormat.create("<timeZone><S><F=N><D=" + Cres.get().getString("timezone") + "><G=" + Lsres.get().getString("devHelpGrpLocation") + "><H=" + Lsres.get().getString("devTimezoneHelp") + ">");
    ff.setSelectionValues(TimeZones.getSelectionValues(true));
    FORMAT.addField(ff);
    
    // metadata stores the integers 0, 1 and 2 for the None, Normal and Full labels. The getter
    // returns the raw int, so callers compare against these numbers.
    ff = FieldFormat.create("<metadata><I><A=1><D=" + Lsres.get().getString("devMetadataMode") + "><G=" + Lsres.get().getString("devHelpGrpMetaData") + "><H=" + Lsres.get().getString("devMetadataModeHelp") + ">");
    ff.addSelectionValue(Integer.valueOf(0), Lsres.get().getString("devMetadataModeNone"));
    ff.addSelectionValue(Integer.valueOf(1), Lsres.get().getString("devMetadataModeNormal"));
    ff.addSelectionValue(Integer.valueOf(2), Lsres.get().getString("devMetadataModeFull"));
    FORMAT.addField(ff);
    
    // The value 1, labelled devActiveEntitiesSelected, is the one the three managed-group bindings
    // at the end of the block test for; 0 is labelled devActiveEntitiesAll.
    ff = FieldFormat.create("<activeEntities><I><A=0><D=" + Lsres.get().getString("devActiveEntities") + "><G=" + Lsres.get().getString("devHelpGrpMetaData") + "><H=" + Lsres.get().getString("devActiveEntitiesHelp") + ">");
    ff.addSelectionValue(Integer.valueOf(0), Lsres.get().getString("devActiveEntitiesAll"));
    ff.addSelectionValue(Integer.valueOf(1), Lsres.get().getString("devActiveEntitiesSelected"));
    FORMAT.addField(ff);
    
    // cache stores 0 for the database label and 1 for the memory label.
    ff = FieldFormat.create("<cache><I><A=0><D=" + Lsres.get().getString("devCacheMode") + "><G=" + Lsres.get().getString("devHelpGrpMetaData") + "><H=" + Lsres.get().getString("devCacheModeHelp") + ">");
    ff.addSelectionValue(Integer.valueOf(0), Lsres.get().getString("devCacheModeDatabase"));
    ff.addSelectionValue(Integer.valueOf(1), Lsres.get().getString("devCacheModeMemory"));
    FORMAT.addField(ff);
    
    // The A= value is taken from DefaultDeviceContext.DEFAULT_SETTINGS_DEFAULT_QUALITY rather than
    // written as a literal. Like syncQueueLength, this field has no H= help text.
    FORMAT.addField(FieldFormat.create("<settingsDefaultQuality><I><F=A><A=" + DefaultDeviceContext.DEFAULT_SETTINGS_DEFAULT_QUALITY + "><D=" + Lsres.get().getString("devSettingsDefaultQuality") + "><G=" + Lsres.get().getString("devHelpGrpMetaData") + ">"));
    
    // It uses the same period editor options (3, 8) as locationStoragePeriod. Its getter turns a
    // null value into 0.
    ff = FieldFormat.create("<eventStoragePeriod><L><F=N><A=604800000><D=" + Lsres.get().getString("devEventStoragePeriod") + "><G=" + Lsres.get().getString("devHelpGrpEventsStoragePeriod") + "><H="
        + Lsres.get().getString("devEventStoragePeriodHelp") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(3, 8) + ">");
    
    FORMAT.addField(ff);
    
    // dependency, status, color, latitude and longitude are the five fields with an expression
    // editor. Each one gets an options binding after all fields have been added.
    FORMAT.addField(FieldFormat.create("<dependency><S><F=A,N><D=" + Lsres.get().getString("devDependencyExpression") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + "><H=" + Lsres.get().getString("devDependencyExpressionHelp")
        + "><E=expression>"));
    
    FORMAT.addField(FieldFormat.create("<status><S><F=A,N><D=" + Lsres.get().getString("devStatusExpression") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + "><H=" + Lsres.get().getString("devStatusExpressionHelp")
        + "><E=expression>"));
    
    FORMAT.addField(FieldFormat.create("<color><S><F=A,N><D=" + Lsres.get().getString("devColorExpression") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + "><H=" + Lsres.get().getString("devColorExpressionHelp")
        + "><E=expression>"));
    
    FORMAT.addField(FieldFormat.create("<syncQueueLength><I><F=A><A=500000><D=" + Lsres.get().getString("devSyncQueueLength") + "><G=" + Lsres.get().getString("devHelpGrpSynchronization") + ">"));
    
    FORMAT.addField(FieldFormat.create("<latitude><S><F=N><D=" + Lsres.get().getString("devLatitudeExpression") + "><G=" + Lsres.get().getString("devHelpGrpLocation") + "><H=" + Lsres.get().getString("devLatitudeExpressionHelp") + "><E=expression>"));
    
    FORMAT.addField(FieldFormat.create("<longitude><S><F=N><D=" + Lsres.get().getString("devLongitudeExpression") + "><G=" + Lsres.get().getString("devHelpGrpLocation") + "><H=" + Lsres.get().getString("devLongitudeExpressionHelp") + "><E=expression>"));
    
    // Unlike eventStoragePeriod, this definition has no A= value, and its getter returns the
    // stored Long unchanged, including null.
    ff = FieldFormat.create("<locationStoragePeriod><L><F=N><D=" + Lsres.get().getString("devLocationStoragePeriod") + "><G=" + Lsres.get().getString("devHelpGrpLocation") + "><H=" + Lsres.get().getString("devLocationStoragePeriodHelp") + "><E="
        + "period><O=" + LongFieldFormat.encodePeriodEditorOptions(3, 8) + ">");
    FORMAT.addField(ff);
    
    FORMAT.addField(FieldFormat.create("<offlineAlert><B><A=1><F=A><D=" + Lsres.get().getString("devEnableOfflineAlert") + "><H=" + Lsres.get().getString("devEnableOfflineAlertHelp") + ">"));
    
    // The selection is written inline through the S= tag, with its label from Cres, instead of
    // through addSelectionValue.
    ff = FieldFormat.create("<virtualNetwork><S><F=A,E><D=" + Lsres.get().getString("devVirtualNetwork") + "><H=" + Lsres.get().getString("devHelpVirtualNetwork") + "><S=<" + Cres.get().getString("none") + "=>>");
    FORMAT.addField(ff);
    
    // Each ref names a field and a property joined by '#', and exp is the expression bound to that
    // property. All five expression fields receive the same options expression.
    String ref = "dependency#options";
    String exp = "expressionEditorOptions({.:})";
    FORMAT.addBinding(ref, exp);
    
    ref = "status#options";
    exp = "expressionEditorOptions({.:})";
    FORMAT.addBinding(ref, exp);
    
    ref = "color#options";
    exp = "expressionEditorOptions({.:})";
    FORMAT.addBinding(ref, exp);
    
    ref = "latitude#options";
    exp = "expressionEditorOptions({.:})";
    FORMAT.addBinding(ref, exp);
    
    ref = "longitude#options";
    exp = "expressionEditorOptions({.:})";
    FORMAT.addBinding(ref, exp);
    
    // Managed entity groups are editable only when selected entities are active
    
    ref = "managedVariables$#enabled";
    // The 1 here matches the activeEntities selection value labelled devActiveEntitiesSelected.
    // The managedVariables$, managedFunctions$ and managedEvents$ targets are not among the fields
    // added above.
    exp = "{activeEntities} == 1";
    FORMAT.addBinding(ref, exp);
    
    ref = "managedFunctions$#enabled";
    exp = "{activeEntities} == 1";
    FORMAT.addBinding(ref, exp);
    
    ref = "managedEvents$#enabled";
    exp = "{activeEntities} == 1";
    FORMAT.addBinding(ref, exp);
  }
  
  /**
   * Each property below has the same name as a FORMAT field.
   */
  private String name;
  private String description;
  private boolean showFullDeviceDescription;
  private String type;
  private boolean suspend;
  private boolean disableSynchronousSettingValueRW;
  private boolean extendedStatus;
  private String timeZone;
  
  /**
   * Holds one of the selection values 0, 1 or 2 listed for the metadata field.
   */
  private int metadata;
  /**
   * Either 0 or 1; 1 is the value the managed-group bindings test for.
   */
  private int activeEntities;
  /**
   * Either 0 (database) or 1 (memory), following the cache field's selection values.
   */
  private int cache;
  private String dependency;
  private long syncPeriod;
  private boolean startSyncOnSettingChange;
  private boolean interruptOnError;
  private String status;
  private String color;
  
  /**
   * syncQueueLength and settingsDefaultQuality are primitive, so they read as 0 until set.
   */
  private int syncQueueLength;
  private int settingsDefaultQuality;
  
  /**
   * Boxed so it can hold null; getEventStoragePeriod reports null as 0.
   */
  private Long eventStoragePeriod;
  
  private String latitude;
  private String longitude;
  /**
   * Boxed and may be null; unlike eventStoragePeriod, its getter passes null through.
   */
  private Long locationStoragePeriod;
  
  private boolean offlineAlert;
  
  private String virtualNetwork;
  
  /**
   * The bean is bound to the shared FORMAT and no data record is given.
   */
  public GenericProperties()
  {
    super(FORMAT);
  }
  
  /**
   * The record is handed to AggreGateBean together with the same shared FORMAT.
   */
  public GenericProperties(DataRecord data)
  {
    super(FORMAT, data);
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
  
  public boolean isShowFullDeviceDescription()
  {
    return showFullDeviceDescription;
  }
  
  public void setShowFullDeviceDescription(boolean showFullDeviceDescription)
  {
    this.showFullDeviceDescription = showFullDeviceDescription;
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
  
  public boolean isDisableSynchronousSettingValueRW()
  {
    return disableSynchronousSettingValueRW;
  }
  
  public void setDisableSynchronousSettingValueRW(boolean disableSynchronousSettingValueRW)
  {
    this.disableSynchronousSettingValueRW = disableSynchronousSettingValueRW;
  }
  
  public boolean isExtendedStatus()
  {
    return extendedStatus;
  }
  
  public void setExtendedStatus(boolean extendedStatus)
  {
    this.extendedStatus = extendedStatus;
  }
  
  /**
   * A null period comes back as 0, so callers can unbox without a check; a bean whose period was
   * never set reports 0 here. Each call creates a new Long, so compare results with equals rather
   * than ==.
   */
  public Long getEventStoragePeriod()
  {
    if (eventStoragePeriod == null)
      return new Long(0L);
    return eventStoragePeriod;
  }
  
  public void setEventStoragePeriod(Long eventStoragePeriod)
  {
    this.eventStoragePeriod = eventStoragePeriod;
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
  
  public int getMetadata()
  {
    return metadata;
  }
  
  public void setMetadata(int metadata)
  {
    this.metadata = metadata;
  }
  
  public int getActiveEntities()
  {
    return activeEntities;
  }
  
  public void setActiveEntities(int activeEntities)
  {
    this.activeEntities = activeEntities;
  }
  
  public int getCache()
  {
    return cache;
  }
  
  public void setCache(int cache)
  {
    this.cache = cache;
  }
  
  public long getSyncPeriod()
  {
    return syncPeriod;
  }
  
  public void setSyncPeriod(long syncPeriod)
  {
    this.syncPeriod = syncPeriod;
  }
  
  public boolean isStartSyncOnSettingChange()
  {
    return startSyncOnSettingChange;
  }
  
  public void setStartSyncOnSettingChange(boolean startSyncOnSettingChange)
  {
    this.startSyncOnSettingChange = startSyncOnSettingChange;
  }
  
  public boolean isInterruptOnError()
  {
    return interruptOnError;
  }
  
  public void setInterruptOnError(boolean interruptOnError)
  {
    this.interruptOnError = interruptOnError;
  }
  
  public String getStatus()
  {
    return status;
  }
  
  public void setStatus(String status)
  {
    this.status = status;
  }
  
  public String getColor()
  {
    return color;
  }
  
  public void setColor(String color)
  {
    this.color = color;
  }
  
  public String getLatitude()
  {
    return latitude;
  }
  
  public void setLatitude(String latitude)
  {
    this.latitude = latitude;
  }
  
  public String getLongitude()
  {
    return longitude;
  }
  
  public void setLongitude(String longitude)
  {
    this.longitude = longitude;
  }
  
  public Long getLocationStoragePeriod()
  {
    return locationStoragePeriod;
  }
  
  public void setLocationStoragePeriod(Long locationStoragePeriod)
  {
    this.locationStoragePeriod = locationStoragePeriod;
  }
  
  public boolean isOfflineAlert()
  {
    return offlineAlert;
  }
  
  public void setOfflineAlert(boolean offlineAlert)
  {
    this.offlineAlert = offlineAlert;
  }
  
  public String getVirtualNetwork()
  {
    return virtualNetwork;
  }
  
  public void setVirtualNetwork(String virtualNetwork)
  {
    this.virtualNetwork = virtualNetwork;
  }
  
  public int getSyncQueueLength()
  {
    return syncQueueLength;
  }
  
  public void setSyncQueueLength(int syncQueueLength)
  {
    this.syncQueueLength = syncQueueLength;
  }
  
  public int getSettingsDefaultQuality()
  {
    return settingsDefaultQuality;
  }
  
  /**
   * The parameter name differs from the property name, but the value is stored in
   * settingsDefaultQuality.
   */
  public void setSettingsDefaultQuality(int defaultQualityValue)
  {
    this.settingsDefaultQuality = defaultQualityValue;
  }
}
