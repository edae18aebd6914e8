/*
 * Stub connection properties for tests: only the WSDL URL passed to the constructor is real, and
 * every other method returns a fixed empty value or does nothing.
 */
package com.renretec.linkserver.plugin.device.soap.testDoubles;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.device.soap.SoapDriverConnectionProperties;

public class FakeSoapConnectionProperties implements SoapDriverConnectionProperties {

    private final String wsdlUrl;

    public FakeSoapConnectionProperties(String url) {
        this.wsdlUrl = url;
    }

    @Override
    public String getWsdlUrl() {
        return wsdlUrl;
    }

    @Override
    public DataRecord getDataRecord() throws ContextException {
        return null;
    }

    @Override
    public void setDeviceContext(DeviceContext deviceContext) {

    }

    @Override
    public long getInvocationTimeout() {
        return 0;
    }

    @Override
    public boolean useCxf() {
        return false;
    }
}
