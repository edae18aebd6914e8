package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.device.DeviceContext;

import java.util.Date;

/**
 * Contains methods and fields describing outage (connection problems) for the service. Used for firing outage events.
 */

public class ServiceOutage
{

    // Service to gather data from and to fire events in.
    protected Service service;

    protected DeviceContext context;

    // Human readable reason why outage occurred.
    protected String reason;

    // When outage started.
    protected Long start;

    // When last outage started.
    private Long lastStart;

    public static final String E_OUTAGE = "outage";

    public ServiceOutage(Service aService, DeviceContext aDeviceContext)
    {
        service = aService;
        context = aDeviceContext;
    }

    public String getReason()
    {
        return reason;
    }

    public long getStart()
    {
        // Throws NullPointerException when no outage is running, because start is then null.
        return start;
    }

    public void stop()
    {
        start = null;
        lastStart = null;
        reason = null;
    }

    public void stopAndNotify()
    {
        // The event must fire before stop, since stop clears start.
        fireEventIfNeeded();
        stop();
    }

    public boolean isStarted()
    {
        if (start != null)
        {
            return true;
        }
        return false;
    }

    public void start(String reasonString)
    {
        if (start != null)
        {
            stopAndNotify();
        }

        lastStart = System.currentTimeMillis();

        start = lastStart;
        reason = reasonString;

    }

    /**
     * Fires outage event if an outage is in progress.
     */
    public void fireEventIfNeeded()
    {
        if (start == null)
        {
            return;
        }

        Long duration = System.currentTimeMillis() - start;
        // Whole seconds, truncated: 1999 ms gives 1 and 999 ms gives 0.
        duration = duration / 1000;

        if (duration == 0)
        {
            // Skip outages shorter than a second.
            return;
        }

        // duration is in seconds here, so level 3 needs more than 1,800,000 s, about 20.8 days.
        int level = (duration > 1800000) ? 3 : 2;

        // Event data: service description, start time, duration in seconds and reason.
        context.fireEvent(E_OUTAGE, level, new Object[] {service.getDescription(),
                new Date(start), duration, reason});
    }

    public Long getLastStart()
    {
        return lastStart;
    }
}
