package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.device.DeviceContext;

import java.util.List;

/**
 * Listener interface that allows to get results of discovery.
 */
public interface DiscoveryListener {

    /**
     * 
     * @param createdDevices
     *            The list of devices which were created successfully
     */
    void processCreatedDevices(List<DeviceContext> createdDevices, String userName);
}
