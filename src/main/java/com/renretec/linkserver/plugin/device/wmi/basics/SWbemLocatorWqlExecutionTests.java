/*
 * Unit tests that check WmiProxy.executeQuery hands its work to a mocked SWbemServices. setUp
 * builds a jMock context that uses ChaetalClassImposteriser, creates a proxy and injects the mock
 * through setServices. Each test then records one expected execQuery call and asserts that the
 * proxy returns the mock's list unchanged. connect is never called, so these tests use no live
 * host. The first test passes a parameter array straight through; the second passes a query string
 * and checks the three parameters the proxy builds from it.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemServices;

import java.util.LinkedList;
import java.util.List;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The JMock runner checks after each test that every expectation in context was met, so a test
 * fails if execQuery is never called.
 */
@RunWith(JMock.class)
public class SWbemLocatorWqlExecutionTests extends JInteropTestCase {
    
    JUnit4Mockery context;
    
    private WmiProxy proxy;
    
    SWbemServices services;
    
    @Before
    public void setUp() throws Exception {
        context = new JUnit4Mockery() {
            
            {
                setImposteriser(ChaetalClassImposteriser.INSTANCE);
            }
        };
        this.services = context.mock(SWbemServices.class, "wbemServices");
        proxy = new WmiProxy("192.168.1.124", "", "User", "<password>", "ROOT\\CIMV2", 500000);
        // From here on the proxy's queries reach the mock rather than services obtained from a
        // connection.
        proxy.setServices(services);
    }
    
    @Test
    public void testIsRedirectedToServices() throws WmiException {
        final Object[] parameters = new Object[] {};
        final List<SWbemObject> expectedResult = new LinkedList<>();
        context.checking(new Expectations() {
            
            {
                // same() matches by identity, so the proxy must pass this exact array object
                // rather than a copy. The cast only fits the matcher to execQuery's parameter
                // type.
                oneOf(services).execQuery((Object[])with(same(parameters)));will(returnValue(expectedResult));
            }
        });
        
        List<SWbemObject> actualResult = proxy.executeQuery(parameters);
        MatcherAssert.assertThat(actualResult, Matchers.is(expectedResult));
    }
    
    @Test
    public void testIsRedirectedToServicesWithCorrectlyCreatedParameters() throws WmiException {
        final List<SWbemObject> expectedResult = new LinkedList<>();
        final String requestString = "some request string";
        
        context.checking(new Expectations() {
            
            {
                // The matcher accepts only a three-element array whose first element is the
                // request string object and whose third element is a JIVariant holding 0x30.
                oneOf(services).execQuery((Object[])with(new BaseMatcher<Object[]>() {
                    
                    @Override
                    public boolean matches(Object params) {
                        if (!(params instanceof Object[])) {
                            return false;
                        }
                        
                        Object[] parameters = (Object[])params;
                        
                        if (parameters.length != 3) {
                            return false;
                        }
                        // == compares references. It passes because requestString and this literal
                        // are the same interned constant, so the proxy must forward the string
                        // object itself, not a wrapper around it.
                        if (!(parameters[0] == "some request string")) {
                            return false;
                        }
                        if (parameters[1].equals(JIVariant.OPTIONAL_PARAM())) {
                            return false;
                        }
                        
                        int flags;
                        try {
                            // If reading the variant as an int throws JIException, the call counts
                            // as no match.
                            flags = ((JIVariant)parameters[2]).getObjectAsInt();
                        } catch (JIException ex) {
                            return false;
                        }
                        
                        // 0x30 is 48, the same flag value the live execQuery test passes.
                        if (flags != 0x30) {
                            return false;
                        }
                        
                        return true;
                    }
                    
                    @Override
                    public void describeTo(Description aDescription) {
                        // jMock prints this text in the failure report when no call matched.
                        aDescription.appendText("Query Parameters");
                    }
                }));will(returnValue(expectedResult));
            }
        });
        
        List<SWbemObject> actualResult = proxy.executeQuery(requestString);
        MatcherAssert.assertThat(actualResult, Matchers.is(expectedResult));
    }
}
