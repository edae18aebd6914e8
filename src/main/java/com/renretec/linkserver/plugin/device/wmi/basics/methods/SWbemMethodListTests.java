/*
 * Checks that WMI reports the expected set of method names for Win32_Printer and Win32_Process.
 * The printer list is read both from the class definition and from an instance, and both must give
 * the same set. Results are compared as sets against the two constant sets at the bottom of the
 * class.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class SWbemMethodListTests extends SWbemMethodTestCase
{
    public SWbemMethodListTests () throws Exception 
    {
    }
    

    @Test
    public void testWin32_Printer_Class () throws Exception
    {
        // The meta_class query yields the class definition, and the next test gets the same names
        // from an instance instead.
        WmiObject object = (WmiObject) getProxy().executeQuery("select * from meta_class WHERE __this ISA \"Win32_Printer\"").get(0);
        Collection<String> actualMethodNames = object.getMethodNames();

        // Wrapping the result in a HashSet makes the check ignore order and duplicates, and it
        // then needs an exact match with no extra or missing names.
        Assert.assertEquals(METHODS_WIN32_PRINTER, new HashSet<String>(actualMethodNames));
    }    

    @Test
    public void testWin32_Printer_Instance () throws Exception
    {
        // get(0) needs at least one Win32_Printer instance on the target machine.
        WmiObject object = (WmiObject) getProxy().executeQuery("SELECT * FROM Win32_Printer").get(0);
        Collection<String> actualMethodNames = object.getMethodNames();

        Assert.assertEquals(METHODS_WIN32_PRINTER, new HashSet<String>(actualMethodNames));
    }

    @Test
    public void testWin32_Process_Instance () throws Exception
    {
        WmiObject instance = (WmiObject) getProxy().executeQuery("SELECT * FROM Win32_Process").get(0);
        Collection<String> actualMethods = instance.getMethodNames();

        Assert.assertEquals(METHODS_WIN32_PROCESS, new HashSet<String>(actualMethods));
    }
    
    /**
     * Double-brace initialisation fills an anonymous HashSet subclass, and its equals is still the
     * plain set comparison.
     */
    public static final Set<String> METHODS_WIN32_PROCESS = new HashSet<String>() {{
        add("AttachDebugger");
        add("Create");
        add("GetOwner");
        add("GetOwnerSid");
        add("SetPriority");
        add("Terminate");
    }};

    public static final Set<String> METHODS_WIN32_PRINTER = new HashSet<String>() {{
        add("AddPrinterConnection");
        add("CancelAllJobs");
        add("GetSecurityDescriptor");
        add("Pause");
        add("PrintTestPage");
        add("RenamePrinter");
        add("Reset");
        add("Resume");
        add("SetDefaultPrinter");
        add("SetPowerState");
        add("SetSecurityDescriptor");
    }};
}
