/*
 * Shared names for the IP plugin: variable names for ping and services, the plugin identifier, and
 * the outage name with its four field names.
 */
package com.renretec.linkserver.plugin.device.ip;

public class NetworkManagementConstantsForIp {
    
    public static final String V_PING = "ping";
    public static final String V_SERVICES = "services";
    
    public static final String IP_PLUGIN_ID = "com.renretec.linkserver.plugin.device.ip";
    
    public static final String E_OUTAGE = "outage";
    
    public static final String EF_OUTAGE_SERVICE = "service";
    public static final String EF_OUTAGE_START = "start";
    public static final String EF_OUTAGE_DURATION = "duration";
    public static final String EF_OUTAGE_REASON = "reason";
}
