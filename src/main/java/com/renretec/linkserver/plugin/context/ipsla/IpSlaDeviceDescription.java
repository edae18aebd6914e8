/*
 * Identifies a device either by a DeviceContext or by a bare address. getAddress prefers an
 * explicit address, falls back to the context's address and returns null when neither was given.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.device.DeviceContext;

public class IpSlaDeviceDescription {
    private DeviceContext context = null;
    private String address = null;

    public IpSlaDeviceDescription(DeviceContext context) {
        this.context = context;
    }

    public IpSlaDeviceDescription(String address) {
        this.address = address;
    }

    public DeviceContext getContext() {
        return context;
    }

    public String getAddress() {
        if (address != null) {
            return address;
        }
        if (context != null) {
            return context.getAddress();
        }
        return null;
    }
}
