/*
 * Calls state-changing methods on a test printer through WmiProxy.executeMethod. The receiver is
 * found by name with the static helpers, which other tests can share. Pause and Resume are checked
 * by reading PrinterStatus before and after each call. Rename is checked by looking the printer up
 * under its new name. Each test puts the printer back into its starting state, so the tests can
 * run in any order.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.junit.Assert;
import org.junit.Test;

public class SWbemPrinterMethodCallingTests extends SWbemMethodCallingTestCase
{
    /**
     * The tests below assume a printer with this name exists and starts in the
     * PRINTER_STATE_PENDING_DELETION status.
     */
    public static final String TEST_PRINTER_NAME = "test";
    public static final int PRINTER_STATE_PENDING_DELETION = 3;
    public static final int PRINTER_STATE_PAUSED = 1;
    
    
    public static WmiObject obtainTestPrinter (WmiProxy aWmiProxy) throws WmiException
    {
        return obtainPrinter(TEST_PRINTER_NAME, aWmiProxy);
    }

    public static WmiObject obtainPrinter (String nameString, WmiProxy aWmiProxy) throws WmiException
    {
        // The name is put into a WQL string literal without escaping, so it must not contain a
        // double quote.
        return aWmiProxy.requestFirstInstanceOfWhere("Win32_Printer", "Name = \"" + nameString + "\"");
    }


    public SWbemPrinterMethodCallingTests () throws Exception
    {}
    
    @Override
    public void obtainReceiver () throws WmiException, JIException
    {
        receiver = obtainTestPrinter(getProxy());
    }
    
    @Test
    public void testPauseAndResume () throws Exception
    {
        // Check that test printer is in pending deletion state
        Assert.assertEquals(PRINTER_STATE_PENDING_DELETION, (int) receiver.createIntegerProperty("PrinterStatus").get());
        
        // executeMethod is given the instance path and the method's default in-parameters, with
        // null for the out-parameters because nothing is read back.
        SWbemMethod methodPause = receiver.getMethod("Pause");
        getProxy().executeMethod(receiver.getPath(), "Pause", methodPause.getInParameters(), null);
        // The receiver is fetched again so that PrinterStatus reflects the state after Pause.
        obtainReceiver();
        Assert.assertEquals(PRINTER_STATE_PAUSED, (int) receiver.createIntegerProperty("PrinterStatus").get());
        
        SWbemMethod methodResume = receiver.getMethod("Resume");
        getProxy().executeMethod(receiver.getPath(), "Resume", methodResume.getInParameters(), null);
        obtainReceiver();
        // After Resume the status must be back to the starting value, which leaves the printer
        // ready for the next run.
        Assert.assertEquals(PRINTER_STATE_PENDING_DELETION, (int) receiver.createIntegerProperty("PrinterStatus").get());
    }
    
    @Test
    public void testRename () throws Exception
    {
        String oldName = TEST_PRINTER_NAME;
        Assert.assertEquals(oldName, receiver.createStringProperty("Name").get());
        String newName = oldName + "New";
        
        SWbemMethod methodRename = receiver.getMethod("RenamePrinter");
        WmiObject inParameters = methodRename.getInParameters();
        // Change new printer name
        inParameters.getSWbemProperty("NewPrinterName").setValue(new WmiVariant(JIVariant.makeVariant(newName)));
        // Perform renaming
        getProxy().executeMethod(receiver.getPath(), "RenamePrinter", inParameters, methodRename.getOutParameters());
        // Check that printer is renamed
        WmiObject renamedPrinter = obtainPrinter(newName, getProxy());
        // The printer is looked up again under the new name, and its Name property must match that
        // name.
        Assert.assertEquals(newName, renamedPrinter.createStringProperty("Name").get());
        
        // Restore old name
        inParameters.getSWbemProperty("NewPrinterName").setValue(new WmiVariant(JIVariant.makeVariant(oldName)));
        // The rename back is sent to the renamed printer's path, because the old path no longer
        // names an instance, and it reuses the same in-parameter object with the old name.
        getProxy().executeMethod(renamedPrinter.getPath(), "RenamePrinter", inParameters, methodRename.getOutParameters());
        WmiObject restoredPrinter = obtainPrinter(oldName, getProxy());
        // Looking the printer up by its old name confirms it was restored, so later tests still
        // find it.
        Assert.assertEquals(oldName, restoredPrinter.createStringProperty("Name").get());
    }    
}
