/*
 * Turns each JMX notification from the MBean it is registered on into a device event whose name is
 * fixed at construction, copying the notification into a record laid out by
 * JmxDeviceDriver.EFT_JMX; the driver creates and registers one per notification type.
 */
package com.renretec.linkserver.plugin.device.jmx;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;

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
        DataRecord data = new DataRecord(JmxDeviceDriver.EFT_JMX);
        // Values are appended in EFT_JMX field order; source and user data are stored as strings,
        // and null stays null.
        data.addDate(new Date(notification.getTimeStamp()));
        data.addString(notification.getType());
        data.addLong(notification.getSequenceNumber());
        data.addString(notification.getMessage());
        data.addString(notification.getSource() != null ? notification.getSource().toString() : null);
        data.addString(notification.getUserData() != null ? notification.getUserData().toString() : null);

        context.fireEvent(event, 2, data.wrap());
    }
}
