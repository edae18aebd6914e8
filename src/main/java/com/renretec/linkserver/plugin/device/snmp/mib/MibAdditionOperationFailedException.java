/*
 * Checked exception type carrying nothing beyond what Exception provides.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

public class MibAdditionOperationFailedException extends Exception
{
}
