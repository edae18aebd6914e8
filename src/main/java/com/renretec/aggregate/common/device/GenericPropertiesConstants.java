/*
 * Names the variable that holds a device's generic properties, together with the fields of its
 * table, so code that reads or writes that table shares one set of names.
 */
package com.renretec.aggregate.common.device;

/**
 * Names of the generic properties of a device (variable "genericProperties").
 */
public interface GenericPropertiesConstants
{
  /**
   * Name of the variable; the FIELD_ constants below name columns inside its table.
   */
  public static final String V_GENERIC_PROPERTIES = "genericProperties";
  
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_SHOW_FULL_DEVICE_DESCRIPTION = "showFullDeviceDescription";
  /**
   * Its value selects the device type, which is matched against ServerDeviceController.getType.
   */
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_SYNC_PERIOD = "syncPeriod";
  public static final String FIELD_START_SYNC_ON_SETTING_CHANGE = "startSyncOnSettingChange";
  public static final String FIELD_INTERRUPT_ON_ERROR = "interruptOnError";
  public static final String FIELD_SUSPEND = "suspend";
  public static final String FIELD_DISABLE_SYNCHRONOUS_SETTING_VALUE_RW = "disableSynchronousSettingValueRW";
  public static final String FIELD_EXTENDED_STATUS = "extendedStatus";
  public static final String FIELD_TIME_ZONE = "timeZone";
  public static final String FIELD_METADATA = "metadata";
  /**
   * Classes that implement this interface inherit these constants and can use them unqualified.
   */
  public static final String FIELD_ACTIVE_ENTITIES = "activeEntities";
  public static final String FIELD_CACHE = "cache";
  public static final String FIELD_SETTINGS_DEFAULT_QUALITY = "settingsDefaultQuality";
  public static final String FIELD_EVENT_STORAGE_PERIOD = "eventStoragePeriod";
  public static final String FIELD_DEPENDENCY = "dependency";
  public static final String FIELD_STATUS = "status";
  public static final String FIELD_COLOR = "color";
  public static final String FIELD_SYNC_QUEUE_LENGTH = "syncQueueLength";
  public static final String FIELD_LATITUDE = "latitude";
  public static final String FIELD_LONGITUDE = "longitude";
  public static final String FIELD_LOCATION_STORAGE_PERIOD = "locationStoragePeriod";
  public static final String FIELD_OFFLINE_ALERT = "offlineAlert";
  public static final String FIELD_VIRTUAL_NETWORK = "virtualNetwork";
}
