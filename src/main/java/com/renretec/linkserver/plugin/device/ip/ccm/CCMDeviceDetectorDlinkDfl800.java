package com.renretec.linkserver.plugin.device.ip.ccm;

/**
 * A device detector which provides detectors of D-Link DFL-800 devices. Otherwise same as {@link CCMDeviceDetectorGeneric}
 */
@SuppressWarnings("unused")
public class CCMDeviceDetectorDlinkDfl800 implements CCMDeviceDetector {

    public static final String DEVICE_TYPE_NAME = "D-Link DFL-800";

    /**
     * Unconditionally true; this detector cannot tell a DFL-800 from other devices on its own.
     */
    @Override
    public boolean test() {
        return true;
    }

    @Override
    public CCMDevice createDevice(CCMContext ccm) {
        return new CCMDeviceDlinkDfl800(ccm, DEVICE_TYPE_NAME);
    }

    @Override
    public String getTypeName() {
        return DEVICE_TYPE_NAME;
    }
}
