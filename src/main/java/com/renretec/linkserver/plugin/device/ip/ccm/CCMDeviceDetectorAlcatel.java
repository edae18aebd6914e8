package com.renretec.linkserver.plugin.device.ip.ccm;

/**
 * A device detector which provides detectors of Alcatel devices. Its test always succeeds, same as {@link CCMDeviceDetectorGeneric}.
 */
@SuppressWarnings("unused")
public class CCMDeviceDetectorAlcatel implements CCMDeviceDetector {

    public static final String DEVICE_TYPE_NAME = "Alcatel";

    /**
     * Always true, so this detector accepts any device and the choice of type depends on how
     * detectors are ordered or selected elsewhere.
     */
    @Override
    public boolean test() {
        return true;
    }

    @Override
    public CCMDevice createDevice(CCMContext ccm) {
        return new CCMDeviceAlcatel(ccm, DEVICE_TYPE_NAME);
    }

    @Override
    public String getTypeName() {
        return DEVICE_TYPE_NAME;
    }
}
