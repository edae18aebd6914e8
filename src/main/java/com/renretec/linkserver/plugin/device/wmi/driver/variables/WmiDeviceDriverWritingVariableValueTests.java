/*
 * Integration tests that write single Win32_Printer properties through the driver and read them
 * back. Each test reads the live table, clones it, changes one field of record 0, and writes the
 * clone together with the table it came from. It then re-reads to confirm the change, and writes
 * the starting value back the same way. The tests assume the printer starts with Comment null,
 * Priority 1 and WorkOffline false. A failure between the two writes leaves the printer changed,
 * which breaks the precondition on the next run.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;
import com.renretec.linkserver.plugin.device.wmi.utilities.ChangeFinder;

import org.junit.Assert;
import org.junit.Test;

public class WmiDeviceDriverWritingVariableValueTests extends WmiDeviceDriverMockTestCase {
    /**
     * JUnit creates a new instance for each test method, so this definition is fetched again
     * before every test.
     */
    private VariableDefinition definition;

    public WmiDeviceDriverWritingVariableValueTests() throws Exception {
        definition = fetchAndCheckVariableDefinition("Win32_Printer");
    }

    @Test
    public void testString_Win32_Printer_Comment() throws ContextException, DeviceException, DisconnectionException {
        DataTable originalValue = getDriver().readVariableValue(definition);

        // Precondition: the printer's Comment must be null before the test starts.
        Assert.assertEquals(null, originalValue.getRecord(0).getString("Comment"));

        // The clone is changed while originalValue stays untouched, so the driver gets both the
        // new table and the unchanged one it was derived from.
        DataTable newValue = originalValue.clone();
        DataRecord newRecord = newValue.getRecord(0);

        Assert.assertEquals(null, newRecord.getString("Comment"));
        newRecord.setValue("Comment", "WMI - Test Writing Variable Value");

        getDriver().writeVariableValue(definition, newValue, originalValue);

        DataTable actualValue = getDriver().readVariableValue(definition);

        Assert.assertEquals("WMI - Test Writing Variable Value", actualValue.getRecord(0).getString("Comment"));

        DataTable newNewValue = actualValue.clone();
        DataRecord newNewRecord = newNewValue.getRecord(0);
        Assert.assertEquals("WMI - Test Writing Variable Value", newNewRecord.getString("Comment"));

        // Writing null back restores the printer's starting state for later runs.
        newNewRecord.setValue("Comment", null);
        getDriver().writeVariableValue(definition, newNewValue, actualValue);

        DataTable finalValue = getDriver().readVariableValue(definition);
        Assert.assertEquals(null, finalValue.getRecord(0).getString("Comment"));
    }

    @Test
    public void testUInt32_Win32_Printer_Priority() throws ContextException, DeviceException, DisconnectionException {
        final String propertyName = "Priority";
        final int initialValue = 1;
        final int newValue = 2;

        DataTable originalTable = getDriver().readVariableValue(definition);
        // The cast to long makes the call bind to assertEquals(long, long), so the expected int
        // and the Integer from getInt are compared as numbers. The starting Priority must be 1.
        Assert.assertEquals(initialValue, (long)originalTable.getRecord(0).getInt(propertyName));

        DataTable newTable = originalTable.clone();
        DataRecord newRecord = newTable.getRecord(0);
        Assert.assertEquals(initialValue, (long)newRecord.getInt(propertyName));
        // The field is set to 2, so the write sends one changed integer property.
        newRecord.setValue(propertyName, newValue);
        getDriver().writeVariableValue(definition, newTable, originalTable);

        DataTable changedTable = getDriver().readVariableValue(definition);
        Assert.assertEquals(newValue, (long)changedTable.getRecord(0).getInt(propertyName));

        DataTable newNewTable = changedTable.clone();
        DataRecord newNewRecord = newNewTable.getRecord(0);
        Assert.assertEquals(newValue, (long)newNewRecord.getInt(propertyName));
        // Writing 1 back is the restore step. Without it the precondition at the start of this
        // test fails on the next run.
        newNewRecord.setValue(propertyName, initialValue);
        getDriver().writeVariableValue(definition, newNewTable, changedTable);

        DataTable finalTable = getDriver().readVariableValue(definition);
        Assert.assertEquals(initialValue, (long)finalTable.getRecord(0).getInt(propertyName));
    }

    @Test
    public void testBoolean_Win32_Printer_WorkOffline() throws ContextException, DeviceException, DisconnectionException {
        final String propertyName = "WorkOffline";
        final boolean initialValue = false;
        final boolean newValue = true;

        DataTable originalTable = getDriver().readVariableValue(definition);
        // booleanValue() unboxes the stored Boolean. A null WorkOffline would throw here instead
        // of failing the assertion.
        Assert.assertEquals(initialValue, originalTable.getRecord(0).getBoolean(propertyName).booleanValue());

        DataTable newTable = originalTable.clone();
        DataRecord newRecord = newTable.getRecord(0);
        Assert.assertEquals(initialValue, newRecord.getBoolean(propertyName).booleanValue());
        newRecord.setValue(propertyName, newValue);
        getDriver().writeVariableValue(definition, newTable, originalTable);

        DataTable changedTable = getDriver().readVariableValue(definition);
        Assert.assertEquals(newValue, changedTable.getRecord(0).getBoolean(propertyName).booleanValue());

        DataTable newNewTable = changedTable.clone();
        DataRecord newNewRecord = newNewTable.getRecord(0);
        Assert.assertEquals(newValue, newNewRecord.getBoolean(propertyName).booleanValue());
        newNewRecord.setValue(propertyName, initialValue);
        getDriver().writeVariableValue(definition, newNewTable, changedTable);

        DataTable finalTable = getDriver().readVariableValue(definition);
        Assert.assertEquals(initialValue, finalTable.getRecord(0).getBoolean(propertyName).booleanValue());
    }

    @Test
    public void testWritesIfOldValueIsNull() throws ContextException, DeviceException, DisconnectionException {
        DataTable originalValue = getDriver().readVariableValue(definition);

        Assert.assertEquals(null, originalValue.getRecord(0).getString("Comment"));

        DataTable newValue = originalValue.clone();
        DataRecord newRecord = newValue.getRecord(0);

        Assert.assertEquals(null, newRecord.getString("Comment"));
        newRecord.setValue("Comment", "WMI - Test Writing Variable Value");

        // Old value is null. The driver must still apply the new Comment, which the read below
        // confirms.
        getDriver().writeVariableValue(definition, newValue, null);

        DataTable actualValue = getDriver().readVariableValue(definition);

        Assert.assertEquals("WMI - Test Writing Variable Value", actualValue.getRecord(0).getString("Comment"));

        DataTable newNewValue = actualValue.clone();
        DataRecord newNewRecord = newNewValue.getRecord(0);
        Assert.assertEquals("WMI - Test Writing Variable Value", newNewRecord.getString("Comment"));

        newNewRecord.setValue("Comment", null);
        getDriver().writeVariableValue(definition, newNewValue, actualValue);

        DataTable finalValue = getDriver().readVariableValue(definition);
        Assert.assertEquals(null, finalValue.getRecord(0).getString("Comment"));
    }

    @Test
    public void testHasChangeFinderByDefault() {
        // This compares exact classes, so a subclass of ChangeFinder installed by default would
        // fail the test.
        Assert.assertEquals(ChangeFinder.class, getDriver().getService().getChangeFinder().getClass());
    }
}
