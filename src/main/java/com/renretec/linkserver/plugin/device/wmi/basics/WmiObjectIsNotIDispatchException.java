/*
 * Signals that a WMI value could not be cast to IDispatch; the message embeds the value's string
 * form.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

public class WmiObjectIsNotIDispatchException extends WmiException
{

	public WmiObjectIsNotIDispatchException(Object wmiObject)
	{
		super("Unable to cast " + wmiObject + " to IDispatch");
	}
	
}
