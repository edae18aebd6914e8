/*
 * String constants for discovery, ping and the ip device type.
 */
package com.renretec.linkserver.plugin.context.netmanagement.helpers;

public class NetworkManagementConstants {

    public static final String A_DISCOVERY = "discovery";

    public static final String V_PING = "ping";

    public static final String IP_DEVICE_TYPE = "ip";
    
}
