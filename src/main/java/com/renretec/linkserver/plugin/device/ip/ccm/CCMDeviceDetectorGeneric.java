package com.renretec.linkserver.plugin.device.ip.ccm;

/**
 * A generic {@link CCMDeviceDetector} implementation. Its test always succeeds and it creates {@link CCMDeviceGeneric}
 * devices.
 */
public class CCMDeviceDetectorGeneric implements CCMDeviceDetector {

    public static final String DEVICE_TYPE_NAME = "Generic";

    /**
     * Always true, so this detector matches every device regardless of its actual type.
     */
    @Override
    public boolean test() {
        return true;
    }

    @Override
    public CCMDevice createDevice(CCMContext ccm) {
        return new CCMDeviceGeneric(ccm, DEVICE_TYPE_NAME);
    }

    @Override
    public String getTypeName() {
        return DEVICE_TYPE_NAME;
    }
}
