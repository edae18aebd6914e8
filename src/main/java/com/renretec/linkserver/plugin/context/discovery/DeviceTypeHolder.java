/*
 * Picks a device type for a host from the services considered so far. The type of the
 * highest-priority service wins. Priority must be strictly greater to win, so on a tie the earlier
 * service keeps its type. Services with priority 0 or below never displace the starting "generic".
 * For example, priorities 2 then 2 keep the first type.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;

public class DeviceTypeHolder
{
    private Integer priority = 0;
    private String deviceType = "generic";

    public void consider(DiscoverableServiceDefinition serviceDescription, String host)
    {
        // The priority is unboxed for the comparison, so a null priority would throw
        // NullPointerException.
        Integer p = serviceDescription.priority();
        if (p > priority)
        {
            priority = serviceDescription.priority();
            deviceType = serviceDescription.deviceType(host);
        }
    }

    public String getResult()
    {
        return deviceType;
    }
}
