/*
 * Acceptance tests for the driver against the FntUserApi descriptor, on top of the inherited
 * function-definition count check. They find the "login" definition and compare its input format
 * with the format an AxisSoapServiceBuilder derives straight from the same WSDL. They also check
 * how definitions are grouped and make a real login call. Every test begins with
 * readAssetsThenFunctionDefinitions. Because login opens a session on the remote service, the call
 * test finishes by building its own Axis service and invoking logout with the session id it got
 * back.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.soap.AxisSoapOperation;
import com.renretec.linkserver.plugin.device.soap.AxisSoapService;
import com.renretec.linkserver.plugin.device.soap.AxisSoapServiceBuilder;
import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;
import com.renretec.linkserver.plugin.device.soap.services.FntUserApi;
import com.renretec.linkserver.plugin.device.soap.testDoubles.FakeSoapConnectionProperties;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(value = BlockJUnit4ClassRunner.class)
public class SoapDeviceDriverAcceptanceFntUserApiTests
        extends SoapDeviceDriverAcceptanceBasicTestCase
{
    /**
     * Exactly one definition may be named "login"; none or a duplicate fails.
     */
    @Test
    public void testHasLoginFunctionDefinition() throws Exception
    {
        List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();
        Collection<FunctionDefinition> loginFDs = CollectionUtils.select(
                functionDefinitions, new Predicate()
                {
                    @Override
                    public boolean evaluate(Object object)
                    {
                        return ((FunctionDefinition) object).getName().equals("login");
                    }
                });
        Assert.assertEquals(1, loginFDs.size());
    }

    @Test
    public void testLoginFunctionDefinitionInputFormat() throws Exception
    {
        List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();
        Collection<FunctionDefinition> loginFDs = CollectionUtils.select(
                functionDefinitions, new Predicate()
                {
                    @Override
                    public boolean evaluate(Object object)
                    {
                        return ((FunctionDefinition) object).getName().equals("login");
                    }
                });
        // Iterator.next throws NoSuchElementException when no login definition was selected, so a
        // missing login also fails this test.
        FunctionDefinition loginFD = loginFDs.iterator().next();
        TableFormat inFormat = loginFD.getInputFormat();
        // The driver's login input must hold a single field named inParam whose type code equals
        // 84.
        Assert.assertEquals(1, inFormat.getFieldCount());
        FieldFormat inParamField = inFormat.getField(0);
        Assert.assertEquals("inParam", inParamField.getName());
        Assert.assertEquals(84, inParamField.getType());

        // Builds a separate Axis service from the same WSDL URL, outside the driver, so the format
        // the driver publishes can be checked against the format the operation itself reports.
        AxisSoapServiceBuilder builder = new AxisSoapServiceBuilder(new FakeSoapConnectionProperties(getUrl()));
        // The service is looked up by the literal name "UserApiWSImplService", independent of
        // getServiceName().
        AxisSoapService service = builder.getService("UserApiWSImplService");
        AxisSoapOperation operation = service.getOperation("login");
        TableFormat innerInFormat = operation.getInputFormat();
        Assert.assertEquals(innerInFormat, inFormat);
    }

    /**
     * Passes only if no definition other than "soapRawCall" has a group equal to the service name;
     * soapRawCall is skipped whatever its group is.
     */
    @Test
    public void testFunctionDefinitionsGroup() throws Exception
    {
        List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();
        Assert.assertFalse(CollectionUtils.exists(functionDefinitions, new Predicate()
        {
            @Override
            public boolean evaluate(Object object)
            {
                FunctionDefinition fd = (FunctionDefinition) object;
                if (fd.getName().equals("soapRawCall"))
                {
                    return false;
                }
                // getServiceName here resolves to the outer test's method, and a definition with a
                // null group would throw here instead of counting as a mismatch.
                return fd.getGroup().equals(getServiceName());
            }
        }));
    }

    @Test
    public void testCallingLogin() throws Exception
    {
        List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();
        Collection<FunctionDefinition> loginFDs = CollectionUtils.select(
                functionDefinitions, new Predicate()
                {
                    @Override
                    public boolean evaluate(Object object)
                    {
                        return ((FunctionDefinition) object).getName().equals("login");
                    }
                });
        FunctionDefinition loginFD = loginFDs.iterator().next();
        TableFormat inFormat = loginFD.getInputFormat();

        // setting up login call input value

        // setting container using internal format of the table
        DataRecord inParamRecord = new DataRecord(inFormat);
        // setting inner parameter but populating it format but using defaults
        DataRecord loginInRecord = ((DataTable) inParamRecord.getFormat("inParam").getDefaultValue()).rec();
        // Fills the nested record taken from the inParam field's default table, then wraps it into
        // a table and stores it back as inParam. This gives the outer record the shape of the
        // login input format.
        loginInRecord.setValue("username", "command");
        loginInRecord.setValue("password", "PASSWORD_PLACEHOLDER");
        inParamRecord.setValue("inParam", loginInRecord.wrap());

        // calling
        DataTable resultTable = executeFunction(loginFD, inParamRecord.wrap());
        DataRecord resultRecord = resultTable.rec();
        // A successful login is expected to leave returnValue null and return one outParam record
        // that carries a non-null sessionId.
        Assert.assertNull(resultRecord.getDataTable("returnValue"));
        DataTable outParamTable = resultRecord.getDataTable("outParam");
        Assert.assertEquals(1, outParamTable.getRecordCount().intValue());
        String sessionId = outParamTable.rec().getString("sessionId");
        Assert.assertNotNull(sessionId);

        // clean up: we shouldn't leave sessions initialized
        closeInitializedSession(sessionId);
    }

    /**
     * Logs the given session out through a newly built Axis service, outside the driver, and does
     * nothing for a null id. The input is built the same way as the login input: a default nested
     * record with sessionId set, wrapped back into inParam.
     */
    private void closeInitializedSession(String initializedSessionId) throws Exception
    {
        if (initializedSessionId != null)
        {
            final FntUserApi soapWebserviceDescriptor = new FntUserApi();
            // A new FntUserApi supplies the URL, matching what getSoapDescriptor returns.
            AxisSoapServiceBuilder builder = new AxisSoapServiceBuilder(new FakeSoapConnectionProperties(soapWebserviceDescriptor.getUrl()));
            AxisSoapService service = builder.getService("UserApiWSImplService");
            AxisSoapOperation operation = service.getOperation("logout");
            TableFormat logoutInFormat = operation.getInputFormat();
            // set real values
            DataRecord logoutInParamRecord = new DataRecord(logoutInFormat);
            DataRecord logoutInRecord = ((DataTable) logoutInParamRecord.getFormat("inParam").getDefaultValue()).rec();
            logoutInRecord.setValue("sessionId", initializedSessionId);
            logoutInParamRecord.setValue("inParam", logoutInRecord.wrap());

            // The logout result is not inspected.
            operation.invoke(logoutInParamRecord.wrap());
        }
    }

    /**
     * The anonymous Predicate in testFunctionDefinitionsGroup calls this, and it delegates to
     * getSoapDescriptor().
     */
    @Override
    protected String getServiceName()
    {
        return getSoapDescriptor().getServiceName();
    }

    /**
     * Returns a new descriptor on each call, and every URL and service-name lookup in this class
     * goes through it.
     */
    @Override
    protected SoapWebserviceDescriptor getSoapDescriptor()
    {
        return new FntUserApi();
    }
}
