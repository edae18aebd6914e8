/*
 * Runs against the FntUserApi descriptor: the inherited check for more than one function
 * definition, plus a check that exactly one definition is named "login". Every definition is read
 * only after the assets, through readAssetsThenFunctionDefinitions.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;
import com.renretec.linkserver.plugin.device.soap.services.FntUserApi;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(value = BlockJUnit4ClassRunner.class)
public class SoapDeviceDriverAcceptanceFntFunctionDefinitionTests
        extends SoapDeviceDriverAcceptanceFunctionDefinitionsReadingTestCase
{

    @Test
    public void testHasLoginFunctionDefinition() throws Exception
    {
        List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();
        // select keeps each definition whose name equals "login"; the test needs exactly one
        // match, so both a missing login and a duplicate fail.
        Collection<FunctionDefinition> loginFDs = CollectionUtils.select(
                functionDefinitions, new Predicate()
                {
                    @Override
                    public boolean evaluate(Object object)
                    {
                        // The cast assumes every element is a FunctionDefinition, which the typed
                        // list guarantees.
                        return ((FunctionDefinition) object).getName().equals("login");
                    }
                });
        Assert.assertEquals(1, loginFDs.size());
    }

    @Override
    protected SoapWebserviceDescriptor getSoapDescriptor()
    {
        return new FntUserApi();
    }
}
