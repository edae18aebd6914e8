/*
 * Publishes or withdraws DNS host records for a device server, one for its external IP and one for
 * its internal IP, and reports each result as an event on the device server's context. Both public
 * wrappers funnel into updateDeviceServer, which does nothing unless DDNS is enabled in the server
 * config and the device server has its register-in-DNS flag set.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.util.Dns;

public class DdnsUtils
{
	public static void registerDeviceServer(DeviceServer ds, String externalIp, String internalIp)
	{
		updateDeviceServer(ds, externalIp, internalIp, true);
	}
	
	public static void unregisterDeviceServer(DeviceServer ds, String externalIp, String internalIp)
	{
		updateDeviceServer(ds, externalIp, internalIp, false);
	}
	
	public static void updateDeviceServer(DeviceServer ds, String externalIp, String internalIp, boolean add)
	{
		if(!Server.getConfig().isDdnsEnabled() || !ds.isRegisterindns())
		{
			return;
		}
		
		try
		{
			// Both hostnames are built before any DNS call, and notice events fire only after both
			// updates return, so if the internal update fails the external record stays changed
			// and no notice is sent for it.
			String extHostname = processHostPattern(Server.getConfig().getDdnsHostPatternForExtIp(), ds);
			String intHostname = processHostPattern(Server.getConfig().getDdnsHostPatternForIntIp(), ds);
			
			Dns.updateHost(extHostname, externalIp, add);
			Dns.updateHost(intHostname, internalIp, add);
			
			fireInfoEventOnUpdate(ds, add, extHostname + "." + Server.getConfig().getDdnsZone());
			fireInfoEventOnUpdate(ds, add, intHostname + "." + Server.getConfig().getDdnsZone());
		}
		catch(Exception ex)
		{
			// Failures are not thrown to the caller; they become a WARNING event carrying the
			// cause's message, plus a log entry with the stack trace.
			String msg = Cres.get().getString("error") + " " + (add ? "registering" : "unregistering") + " " + "Device Server in DNS";
			
			EventHelper.fireInfoEvent(ContextUtils.deviceServerContextPath(ds.getOwner(), ds.getName()), EventLevel.WARNING, msg + ": " + ex.getMessage());
			
			Log.DNS.warn(msg, ex);
		}
	}
	
	public static String fireInfoEventOnUpdate(DeviceServer ds, boolean add, String hostname)
	{
		String msg = (add ? "Registered" : "Unregistered") + " Device Server in DNS as " + hostname;
		
		EventHelper.fireInfoEvent(ContextUtils.deviceServerContextPath(ds.getOwner(), ds.getName()), EventLevel.NOTICE, msg);
		
		return msg;
	}
	
	public static String processHostPattern(String pattern, DeviceServer ds)
	{
		// This is literal text replacement, not a regex, and $o is replaced first: the pattern
		// "$n-$o" with owner "own" and name "d1" gives "d1-own".
		String hostname = pattern.replace("$o", ds.getOwner());
		hostname = hostname.replace("$n", ds.getName());
		
		return hostname;
	}
}
