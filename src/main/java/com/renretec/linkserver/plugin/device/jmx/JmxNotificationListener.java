/*
 * Turns JMX notifications into events of one event name fired on a DeviceContext. Each
 * notification becomes one EFT_JMX record holding the timestamp, type, sequence number, message,
 * source text and user data converted to a table, and it is fired at INFO level. If the context
 * has no definition for the event, the notification is ignored. Any exception is logged rather
 * than propagated to the caller.
 */
package com.renretec.linkserver.plugin.device.jmx;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConstruction;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventLevel;

import java.util.Date;

import javax.management.Notification;
import javax.management.NotificationListener;

public class JmxNotificationListener implements NotificationListener
{

  private final DeviceContext context;
  private final String event;

  public JmxNotificationListener(DeviceContext context, String event)
  {
    this.context = context;
    this.event = event;
  }

  @Override
  public void handleNotification(Notification notification, Object handback)
  {
    try
    {
      // Checked for each notification; nothing is built when the event is undefined.
      if (context.getEventDefinition(event) == null)
        return;

      // Values are appended by position, so this order must match the field order of EFT_JMX.
      DataRecord data = new DataRecord(JmxDeviceDriver.EFT_JMX);
      data.addDate(new Date(notification.getTimeStamp()));
      data.addString(notification.getType());
      data.addLong(notification.getSequenceNumber());
      data.addString(notification.getMessage());
      // A null source gives a null field instead of an exception.
      data.addString(notification.getSource() != null ? notification.getSource().toString() : null);
      Object userObject = notification.getUserData();
      DataTable userData;
      // Null user data stays null, composite and tabular values go through FormatConverter, and
      // anything else goes through generic construction, whose exceptions are caught below.
      if (userObject == null)
        userData = null;
      else if (FormatConverter.isComposite(userObject.getClass()))
        userData = FormatConverter.compositeValueToTable(userObject);
      else if (FormatConverter.isTabular(userObject.getClass()))
        userData = FormatConverter.tabularValueToTable(userObject);
      else
        userData = DataTableConstruction.constructTable(userObject);
      data.addDataTable(userData);

      // The record is wrapped into a one-record table as the event data.
      context.fireEvent(event, EventLevel.INFO, data.wrap());

    } catch (Exception ex)
    {
      JmxDeviceDriver.LOG.error("Error firing JMX notification event", ex);
    }
  }
}
