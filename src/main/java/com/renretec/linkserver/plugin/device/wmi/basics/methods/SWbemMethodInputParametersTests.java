/*
 * Inspects the in-parameter objects of WMI methods, reached either through a meta_class query or
 * through requestClass. The tests check parameter count, path and class name, conversion to a
 * DataTable, and the ordering of parameters by their ID qualifier. Every parameter object here is
 * the __PARAMETERS class that WMI builds for a method's inputs.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemProperty;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class SWbemMethodInputParametersTests extends SWbemMethodTestCase
{
    public SWbemMethodInputParametersTests () throws Exception
    {}
    
    @Test
    public void testSetPowerState_Win32_Printer () throws Exception
    {
        // A meta_class ISA query returns class definitions, not instances, and get(0) takes the
        // first match.
        WmiObject printerClass = (WmiObject) getProxy().executeQuery("select * from meta_class WHERE __this ISA \"Win32_Printer\"").get(0);
        
        SWbemMethod method = printerClass.getMethod("SetPowerState");
        WmiObject inParameters = method.getInParameters();
        
        Assert.assertEquals(2, inParameters.getProperties().getCount());
        // The full path carries the server name and the ROOT\CIMV2 namespace before the class
        // name, while the relative path holds only the class name.
        Assert.assertEquals("\\\\W7MQAMD64FRE00\\ROOT\\CIMV2:__PARAMETERS", inParameters.getPath().getPathProperty());
        Assert.assertEquals("__PARAMETERS", inParameters.getPath().getRelativePath());
        Assert.assertEquals("__PARAMETERS", inParameters.getClassName());

        DataTable table = inParameters.asDataTable(getProxy());
        Assert.assertNotNull(table);
    }

    @Test
    public void testPause_Win32_Printer () throws Exception
    {
        WmiObject printerClass = getProxy().requestClass("Win32_Printer");
        
        SWbemMethod method = printerClass.getMethod("Pause");
        WmiObject inParameters = method.getInParameters();
        // Pause takes no inputs, so the property set is a null wrapper rather than an empty
        // collection.
        Assert.assertTrue(inParameters.getProperties().isNull());
        
        DataTable table = inParameters.asDataTable(getProxy());
        Assert.assertNotNull(table);
        // Even with no properties the conversion still returns a table, and that table has zero
        // fields.
        Assert.assertEquals(0, table.getFieldCount());
    }
    
    @Test
    public void testParametesOrder () throws Exception
    {
        WmiObject sampleClass = getProxy().requestClass("Win32_Share");
        SWbemMethod method = sampleClass.getMethod("Create");
        WmiObject inParameters = method.getInParameters();
        
        // The order comes from each parameter's ID qualifier, which gives the method's argument
        // order, not the order the properties are listed in.
        List<SWbemProperty> orderedParameters = inParameters.propertiesOrderedByIdQualifier();
        List<String> orderedParameterNames = new LinkedList<String>();
        for (SWbemProperty each : orderedParameters)
            orderedParameterNames.add(each.getName());
        
        // The double-brace anonymous LinkedList compares equal by element order, so a change in
        // the ordering fails the test.
        Assert.assertEquals(new LinkedList<String>() {{
            add("Path"); add("Name"); add("Type"); add("MaximumAllowed"); add("Description"); add("Password"); add("Access");
        }}, orderedParameterNames);
    }    
}
