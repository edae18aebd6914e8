/*
 * Reads SOAP driver settings from the device context's connectionProperties variable. Each getter
 * fetches that record again through the context manager's caller controller. This means no value
 * is cached, so any change to the variable shows up on the next call.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;

public class RealSoapDriverConnectionProperties implements SoapDriverConnectionProperties {

	private DeviceContext deviceContext;

	public RealSoapDriverConnectionProperties(DeviceContext aDeviceContext) {
		setDeviceContext(aDeviceContext);
	}

    @Override
    public void setDeviceContext(DeviceContext aDeviceContext) {
        deviceContext = aDeviceContext;
    }

    @Override
	public DataRecord getDataRecord() throws ContextException {
		return deviceContext.getVariable("connectionProperties", deviceContext.getContextManager().getCallerController()).rec();
	}
	
	@Override
	public String getWsdlUrl() throws ContextException {
		return getDataRecord().getString("wsdlUrl");
	}

    @Override
    public long getInvocationTimeout() throws ContextException {
        Long value = getDataRecord().getLong("invocationTimeout");
        // A missing invocationTimeout falls back to SoapDeviceDriver.DEFAULT_INVOCATION_TIMEOUT.
        return value != null ? value : SoapDeviceDriver.DEFAULT_INVOCATION_TIMEOUT;
    }
    
	@Override
	public boolean useCxf() throws ContextException {
		return getDataRecord().getBoolean("useCXF");
	}
}
