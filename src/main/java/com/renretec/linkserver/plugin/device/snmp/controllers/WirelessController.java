/*
 * Defines the wireless device controller, passing its type key and the Lres string for "wireless"
 * to the base constructor, and supplies a fixed icon id.
 */
package com.renretec.linkserver.plugin.device.snmp.controllers;

import com.renretec.linkserver.device.AbstractServerDeviceController;
import com.renretec.linkserver.plugin.device.snmp.Lres;

/**
 * The controller for wireless devices
 */

public class WirelessController extends AbstractServerDeviceController {

    public static final String TYPE = "wireless";

    public WirelessController() {
        super(TYPE, Lres.get().getString("wireless"));
    }

    /**
     * Returns a constant SVG file name, independent of any instance state.
     */
    public String getDeviceIconId() {
        return "access_point.svg";
    }

}
