/*
 * Base for acceptance tests that only require the driver to produce several function definitions
 * once assets are read; subclasses only choose the descriptor.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.aggregate.common.context.FunctionDefinition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(value = BlockJUnit4ClassRunner.class)
public abstract class SoapDeviceDriverAcceptanceBasicTestCase extends SoapDeviceDriverAcceptanceTestCase
{

    @Test
    public void testReadingFunctionDefinitions() throws Exception
    {

        List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();
        Assert.assertNotNull(functionDefinitions);
        // The count must be strictly greater than one, so a single definition fails just as an
        // empty list does.
        Assert.assertTrue(functionDefinitions.size() > 1);
    }
}
