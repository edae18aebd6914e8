/*
 * Shared constants: an executor key name, plus a core thread count and a keep-alive value.
 */
package com.renretec.linkserver.plugin.context.mobile;

public interface MobileApplicationContext
{
	
	public static final String MOBILE_EXECUTOR = "MOBILE_EXECUTOR";
	public static final int VNC_WEB_THREADS_CORE = 50;
	public static final long VNC_WEB_THREADS_KEEPALIVE = 20;
	
	
	
}
