/*
 * Builds a new map on each call from device type keys to display names looked up in Lres. Because
 * it is a LinkedHashMap, callers iterate the entries in the order they are inserted below.
 */
package com.renretec.linkserver.plugin.context.netmanagement.helpers;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceTypeHelper {

    public static Map<Object, String> getDeviceTypes() {
        Map<Object, String> types = new LinkedHashMap<>();
        types.put("bsu", Lres.get().getString("baseStationUnitDT"));
        types.put("linux", Lres.get().getString("linuxMachineDT"));
        types.put("server", Lres.get().getString("serverDT"));
        types.put("su", Lres.get().getString("subscriberUnitDT"));
        types.put("windows", Lres.get().getString("windowsMachineDT"));
        types.put("workstation", Lres.get().getString("workstationDT"));
        
        return types;
    }
    
}
