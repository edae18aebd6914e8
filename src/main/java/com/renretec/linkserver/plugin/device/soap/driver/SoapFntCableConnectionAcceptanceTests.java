/*
 * Acceptance tests that check the function definitions a SOAP device driver exposes for the
 * FntCableConnection descriptor returned by getSoapDescriptor. Each test gets the definition list
 * from the base-class helper readAssetsThenFunctionDefinitions and filters it with
 * commons-collections predicates. The tests then assert on how many definitions match a name, on
 * input-format field counts and on field names and type characters. obtainFunctionDefinitionNamed
 * is the shared lookup, and it also asserts that the name is unique.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;
import com.renretec.linkserver.plugin.device.soap.services.FntCableConnection;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SoapFntCableConnectionAcceptanceTests extends SoapDeviceDriverAcceptanceBasicTestCase {

    @Test
    public void testHasGetConnectionsFunctionDefinition() throws Exception {
        List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();

        // select returns a new collection holding only the matching definitions, so asserting a
        // size of 1 checks both that getConnections exists and that it is not defined twice.
        Collection loginFDs = CollectionUtils.select(functionDefinitions, new Predicate() {

            @Override
            public boolean evaluate(Object object) {
                return ((FunctionDefinition) object).getName().equals("getConnections");
            }
        });

        Assert.assertEquals(1, loginFDs.size());
    }

    @Test
    public void testGetConnectionFunctionDefinitionInputFormat() throws Exception {
        String operationName = "getConnections";

        FunctionDefinition loginFD = obtainFunctionDefinitionNamed(operationName);
        TableFormat inFormat = loginFD.getInputFormat();

        // Eight input fields are expected, but only positions 0 and 4 are checked by name and type
        // character below.
        Assert.assertEquals(8, inFormat.getFieldCount());

        FieldFormat sessionIdField = inFormat.getField(0);
        Assert.assertEquals("sessionid", sessionIdField.getName());
        Assert.assertEquals('S', sessionIdField.getType());

        FieldFormat fromMainPortField = inFormat.getField(4);
        Assert.assertEquals("mainPort", fromMainPortField.getName());
        Assert.assertEquals('I', fromMainPortField.getType());
    }

    @Test
    public void testGetCableTypesFunctionDefinitionInputFormat() throws Exception {
        FunctionDefinition loginFD = obtainFunctionDefinitionNamed("getCableTypes");
        TableFormat inFormat = loginFD.getInputFormat();

        // Sixteen input fields are expected, and only index 2 is checked.
        Assert.assertEquals(16, inFormat.getFieldCount());

        FieldFormat bundleOnlyField = inFormat.getField(2);
        Assert.assertEquals("bundleOnly", bundleOnlyField.getName());
        Assert.assertEquals('B', bundleOnlyField.getType());
    }

    /**
     * Matches by exact, case-sensitive String.equals on the name and asserts exactly one hit
     * before taking the first element from the iterator. A missing or duplicated name therefore
     * fails with an assertion rather than a NoSuchElementException.
     */
    private FunctionDefinition obtainFunctionDefinitionNamed(final String functionNameString) throws
            ContextException, DeviceException, DisconnectionException, InterruptedException {
        List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();

        Collection targetFunctionDefinitions = CollectionUtils.select(functionDefinitions, new Predicate() {

            @Override
            public boolean evaluate(Object object) {
                // functionNameString is final so the anonymous Predicate can capture it.
                return ((FunctionDefinition) object).getName().equals(functionNameString);
            }
        });

        Assert.assertEquals(1, targetFunctionDefinitions.size());

        FunctionDefinition loginFD = (FunctionDefinition) targetFunctionDefinitions.iterator().next();

        return loginFD;
    }

    @Test
    public void testFunctionDefinitionsGroup() throws Exception {
        List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();

        // exists is true if any element satisfies the predicate, so the test passes only when no
        // definition other than soapRawCall has a group equal to getServiceName().
        Assert.assertFalse(CollectionUtils.exists(functionDefinitions, new Predicate() {

            @Override
            public boolean evaluate(Object object) {
                FunctionDefinition fd = (FunctionDefinition) object;
                if (fd.getName().equals("soapRawCall")) {
                    // soapRawCall is excluded by always answering false for it, whatever its group
                    // is.
                    return false;
                }
                return fd.getGroup().equals(getServiceName());
            }
        }));
    }

    /**
     * Hook from the base class that selects which web service descriptor these tests run against.
     */
    @Override
    protected SoapWebserviceDescriptor getSoapDescriptor() {
        return new FntCableConnection();
    }

}
