/*
 * Holds fixed host addresses for network tests as string constants, one per device name, plus one
 * web server host name. The class has no state or behavior.
 */
package com.renretec.aggregate.common.tests;

public class NetworkTestingEnvironment
	{
	public static final String IP_GATEWAY = "192.168.1.1";
	public static final String IP_ROUTER1 = "192.168.1.3";
	public static final String IP_ROUTER2 = "192.168.1.4";
	public static final String IP_THERMOMETER = "192.168.1.213";
	public static final String IP_RED_LAPTOP = "192.168.1.124";
	public static final String IP_CHAETAL = "192.168.1.100";
	public static final String IP_CISCO_EMULATOR = "10.0.0.1";
	public static final String IP_CISCO_REAL = "192.168.1.201";
	public static final String IP_WINDOWS2008 = "192.168.1.69";
	public static final String IP_MANDRIVA = "192.168.1.163";
	public static final String IP_DANIIL = "192.168.1.223";
	public static final String IP_EM202 = "192.168.1.21";
	public static final String IP_VOID1 = "192.168.1.219";
	public static final String IP_VOID2 = "192.168.1.135";
	public static final String IP_VOID3 = "192.168.1.133";
	/**
	 * Unlike the other constants, this is a host name rather than a numeric address, so using it
	 * needs name resolution.
	 */
	public static final String ADDRESS_RENRETEC_WEBSERVER = "www.webserver.example";
	}
