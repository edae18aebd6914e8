/*
 * Live test that subscribes, through the connected proxy, to modification events of
 * Win32_LocalTime. It waits for one event, then checks the table format built from it and that its
 * data table contains a nested TargetInstance table.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemEventSource;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.junit.Assert;
import org.junit.Test;

public class WmiObjectAsTableTests extends WmiProxyToChaetalTestCase {
    
    public WmiObjectAsTableTests() throws Exception {
        getProxy().connect();
    }
    
    @Test
    public void testInnerObject() throws Exception {
        
        SWbemEventSource eventSource = getProxy().requestNotificationsForOf("__InstanceModificationEvent", "Win32_LocalTime");
        
        // Time limit in milliseconds. The loop calls getNextEvent repeatedly until it returns an
        // event or 3000 ms have passed.
        int interval = 3000;
        long start = System.currentTimeMillis();
        SWbemObject event = null;
        
        // We don't know how often events occur in the system, so poll for
        // the first event within a limited interval.
        
        while (System.currentTimeMillis() - start < interval) {
            event = eventSource.getNextEvent();
            if (event != null) {
                break;
            }
        }
        
        // Reached when every poll in the 3000 ms window returned null.
        if (event == null) {
            throw new AssertionError("Unexpected: no events received");
        }
        
        // Expected format in classic encoding: the fields PreviousInstance, SECURITY_DESCRIPTOR
        // (which nests a Value field), TargetInstance and TIME_CREATED, in that order.
        TableFormat expectedFormat = new TableFormat("<<PreviousInstance><T><F=NR><A=<NULL>>>"
                + "<<SECURITY_DESCRIPTOR>"
                + "<T>"
                + "<F=NR>"
                + "<A=<F=<<Value>"
                + "<I><A=0>>>>>"
                + "<<TargetInstance>"
                + "<T>" + "<F=NR><A=<NULL>>>" + "<<TIME_CREATED>" + "<L><F=NR><A=<NULL>>>", new ClassicEncodingSettings(true));
        
        // Equality requires buildTableFormat to produce the same fields in the same order.
        Assert.assertEquals(expectedFormat, event.buildTableFormat(getProxy()));
        
        DataTable expectedDataTable = new DataTable(expectedFormat);
        // One value per field, in format order. Only TIME_CREATED is filled, read from the event
        // and converted to a string.
        expectedDataTable.addRecord(new Object[] { null, null, null, event.createJIVariantProperty("TIME_CREATED").get().asString2() });
        
        // Only checks that the first record holds TargetInstance as a nested data table.
        Assert.assertNotNull(event.asDataTable(getProxy()).rec().getDataTable("TargetInstance")); // TODO
        // Test this part
    }
    
}
