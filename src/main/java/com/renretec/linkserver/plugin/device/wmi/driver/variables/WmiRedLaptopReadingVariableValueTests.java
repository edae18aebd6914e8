/*
 * Reads Win32_Processor from one fixed remote machine through the driver and logs how long the
 * read took. It expects exactly one record back. The proxy override decides which host, account
 * and namespace every test in the class uses.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class WmiRedLaptopReadingVariableValueTests extends WmiDeviceDriverMockTestCase {

    public WmiRedLaptopReadingVariableValueTests() throws Exception {
        super();
    }

    @Override
    protected WmiProxy createProxy() {
        // Overrides the base-class proxy factory, so the driver connects to this host, account and
        // ROOT\CIMV2 namespace instead of whatever the base class builds.
        return new WmiProxy("192.168.1.124", "", "User", "<password>", "ROOT\\CIMV2", 500000);
    }

    @Test
    public void test_Win32_Processor() throws Exception {
        // Wall-clock timing of the read alone. It is logged at warn level on the "ag.device.wmi"
        // logger.
        long start = System.currentTimeMillis();
        DataTable actualResult = readValueOf("Win32_Processor");
        long finish = System.currentTimeMillis();
        Logger.getLogger("ag.device.wmi").warn("Request execution time: " + (finish - start) + " milliseconds");

        Assert.assertNotNull(actualResult);
        // Exactly one row is expected, so a machine that reports more than one processor instance
        // fails this test.
        Assert.assertEquals(1, actualResult.getRecordCount().intValue());
    }

    protected DataTable readValueOf(String className) throws Exception {
        // Builds the definition directly with a null format instead of fetching it from the driver
        // first, so the read works from the class name alone.
        VariableDefinition definition = new VariableDefinition(className, null, true, true, "", "remote|WMI Classes");
        DataTable actualResult = getDriver().readVariableValue(definition);
        return actualResult;
    }
}
