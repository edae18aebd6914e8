/*
 * Runs an endless loop against one fixed host after a single connect(). Each pass lists root
 * classes, loads each default asset class by name, fetches all services and printers, then finds
 * the printer named test and calls its Pause and Resume methods with their in-parameter objects. A
 * 10 ms sleep separates passes; the connection is never closed, and any exception ends the
 * program.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

public class WmiSandbox
{

	public static void main(String... args) throws Exception
	{
		WmiProxy proxy = new WmiProxy("192.168.1.122", "", "wmi-user", "PASSWORD", "ROOT\\CIMV2", 500000);
		proxy.connect();
		while (true)
		{
			proxy.requestRootClasses();
			for (String each : WmiService.ENABLED_BY_DEFAULT_ASSETS)
			{
				// requestClass throws unless exactly one class matches, so a missing asset class
				// stops the loop.
				proxy.requestClass(each);
			}
			proxy.requestAllInstancesOf("Win32_Service");
			proxy.requestAllInstancesOf("Win32_Printer");
			WmiObject testPrinter = proxy.requestFirstInstanceOfWhere("Win32_Printer", "Name = \"test\"");
			SWbemMethod methodPause = testPrinter.getMethod("Pause");
			proxy.executeMethod(testPrinter.getPath(), "Pause", methodPause.getInParameters(), null);
			SWbemMethod methodResume = testPrinter.getMethod("Resume");
			proxy.executeMethod(testPrinter.getPath(), "Resume", methodResume.getInParameters(), null);
			Thread.sleep(10);
		}
	}

}
