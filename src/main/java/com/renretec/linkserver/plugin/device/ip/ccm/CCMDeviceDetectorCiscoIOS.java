package com.renretec.linkserver.plugin.device.ip.ccm;

/**
 * A device detector which provides detectors of Cisco IOS devices. Its test always succeeds.
 */
@SuppressWarnings("unused")
public class CCMDeviceDetectorCiscoIOS implements CCMDeviceDetector {

    public static final String DEVICE_TYPE_NAME = "Cisco IOS";

    /**
     * Always true, so a detector consulted before this one must reject a device for this one to be
     * reached.
     */
    @Override
    public boolean test() {
        return true;
    }

    @Override
    public CCMDevice createDevice(CCMContext ccm) {
        return new CCMDeviceCiscoIOS(ccm, DEVICE_TYPE_NAME);
    }

    @Override
    public String getTypeName() {
        return DEVICE_TYPE_NAME;
    }

}
