/*
 * Holds one fixed priority number per service type. Each constant takes the current INDEX and then
 * decrements it, so the values run -1 (PING), -2 (TCP) and so on down to -20 (WMI). Because of
 * this, inserting or reordering a line shifts the values of every constant below it.
 * DEFAULT_PRIORITY, at 0, is higher than all of them.
 */
package com.renretec.linkserver.device.service;

public class ServicePriorityHelper
{

	public static int DEFAULT_PRIORITY = 0;

	private static int INDEX = -1;

	public final static int PING = INDEX--;
	public final static int TCP = INDEX--;
	public final static int UDP = INDEX--;
	public final static int HTTP = INDEX--;
	public final static int FTP = INDEX--;
	public final static int DNS = INDEX--;

	public final static int EMAIL_IMAP = INDEX--;
	public final static int EMAIL_POP3 = INDEX--;
	public final static int EMAIL_SMTP = INDEX--;
	public final static int EMAIL_ROUNDTRIP = INDEX--;

	public final static int SSH = INDEX--;
	public final static int TRACEROUTE = INDEX--;
	public final static int DHCP = INDEX--;
	public final static int LDAP = INDEX--;
	public final static int RADIUS = INDEX--;

	public final static int SAMBA = INDEX--;
	public final static int COAP = INDEX--;
	public final static int SMIS = INDEX--;
	public final static int SNMP = INDEX--;

	public final static int WMI = INDEX--;

}
