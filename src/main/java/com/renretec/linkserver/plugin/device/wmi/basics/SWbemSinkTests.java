/*
 * Live tests of the COM object behind an SWbemSink created on the test proxy. They check which
 * interface IDs queryInterface accepts or rejects. They also call the connection point container
 * with the sink-events interface ID and expect a connection point back.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemSink;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIFlags;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JICallBuilder;
import org.junit.Assert;
import org.junit.Test;

public class SWbemSinkTests extends WmiProxyToChaetalTestCase {
    
    private SWbemSink sink;
    
    public SWbemSinkTests() throws Exception {
        super();
        sink = new SWbemSink(getProxy());
    }
    
    @Test
    public void testCreation() throws Exception {
        Assert.assertNotNull(sink);
    }
    
    @Test
    public void testSupportsIConnectionPointContainer() throws Exception {
        // The interface ID queried here is that of IConnectionPointContainer. The test passes as
        // long as queryInterface returns an object.
        IJIComObject connectionPointContainer = sink.getSource().asComObject().queryInterface("B196B284-BAB4-101A-B69C-00AA00341D07");
        Assert.assertNotNull(connectionPointContainer);
    }
    
    @Test(expected = JIException.class)
    public void testDoesNotSupportIWbemObjectSink() throws Exception {
        // TODO: add an assistent converting exeptions to more understandable
        // for example the expected behaviour of this method should be
        // "DoesNotSupportIWbemObjectSink"
        sink.getSource().asComObject().queryInterface(SWbemObjectSink.CLS_ID);
    }
    
    /**
     * The test passes only if queryInterface rejects this interface ID with a JIException.
     */
    @Test(expected = JIException.class)
    public void testSupportsIWbemSinkEvents() throws Exception {
        sink.getSource().asComObject().queryInterface(SWbemServicesTests.ISWBEM_SINK_EVENTS_IID);
    }
    
    @Test
    public void testHasConnectionPointForISWbemSinkEvents() throws Exception {
        IJIComObject connectionPointContainer = sink.getSource().asComObject().queryInterface("B196B284-BAB4-101A-B69C-00AA00341D07");
        // Builds a raw DCOM call on the container with opnum 1. It takes the sink-events interface
        // ID as input and one COM object as output. Element 0 of the result array is that output
        // object.
        JICallBuilder cb = new JICallBuilder(true);
        cb.setOpnum(1);
        cb.addInParamAsUUID(SWbemServicesTests.ISWBEM_SINK_EVENTS_IID, JIFlags.FLAG_NULL);
        cb.addOutParamAsObject(IJIComObject.class, JIFlags.FLAG_NULL);
        IJIComObject connectionPoint = (IJIComObject)connectionPointContainer.call(cb)[0];
        Assert.assertNotNull(connectionPoint);
    }
    
}
