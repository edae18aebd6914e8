/*
 * Calls methods on one WMI Win32_Directory instance, found by its full name, through the base
 * class's receiver. One test asks for an effective permission on the directory. The other test
 * renames the directory and then renames it back, checking each step with a fresh WQL lookup.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.junit.Assert;
import org.junit.Test;

public class SWbemDirectoryMethodCallingTests extends SWbemMethodCallingTestCase
{
    /**
     * Each backslash is doubled inside the Java literal, so the WQL string literal gets escaped
     * separators, for example Name = "c:\\Test\\WmiTest".
     */
    private static final String TEST_DIRECTORY_PATH = "c:\\\\Test\\\\";
    private static final String TEST_DIRECTORY_NAME = "WmiTest";
    private static final int FILE_APPEND_DATA_ADD_SUBDIRECTORY = 0x2;
    
    public SWbemDirectoryMethodCallingTests () throws Exception
    {}
    
    @Override
    protected void obtainReceiver () throws WmiException, JIException
    {
        // The base constructor calls this method, so the receiver is looked up once per test
        // instance, before any test method runs.
        receiver = getProxy().requestInstanceOfWhere("Win32_Directory", "Name = \"" + TEST_DIRECTORY_PATH + TEST_DIRECTORY_NAME + "\"");
    }

    @Test
    public void testPermissions () throws Exception
    {
        // The permission flag goes in as a single variant argument, and the first element of the
        // result array holds the boolean answer.
        WmiVariant[] result = receiver.callMethodA("GetEffectivePermission", new Object [] {JIVariant.makeVariant(FILE_APPEND_DATA_ADD_SUBDIRECTORY)});
        Assert.assertTrue(result[0].asBoolean());
    }
    
    @Test
    public void testRenaming () throws Exception
    {
        // The first result element is the method's return code, and the test expects 0 from each
        // rename.
        WmiVariant[] result = receiver.callMethodA("Rename", new Object[] {new JIString(TEST_DIRECTORY_PATH + TEST_DIRECTORY_NAME + "Renamed")});

        Assert.assertEquals(0, result[0].asInt());
        // The renamed directory is looked up again by its new name, because receiver still
        // describes the old path.
        WmiObject newDirectory = getProxy().requestInstanceOfWhere("Win32_Directory", "Name = \"" + TEST_DIRECTORY_PATH + TEST_DIRECTORY_NAME + "Renamed\"");
        Assert.assertNotNull(newDirectory);
        
        // The directory gets its original name back, so later runs and other tests still find the
        // receiver by its fixed name.
        result = newDirectory.callMethodA("Rename", new Object[] {new JIString(TEST_DIRECTORY_PATH + TEST_DIRECTORY_NAME)});

        Assert.assertEquals(0, result[0].asInt());
        WmiObject oldDirectory = getProxy().requestInstanceOfWhere("Win32_Directory", "Name = \"" + TEST_DIRECTORY_PATH + TEST_DIRECTORY_NAME + "\"");
        Assert.assertNotNull(oldDirectory);
    }    
}
