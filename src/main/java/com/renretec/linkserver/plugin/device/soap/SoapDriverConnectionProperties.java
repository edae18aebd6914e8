/*
 * Contract through which the driver reads its settings: bind to a device context, then fetch the
 * record, WSDL URL, timeout or CXF flag.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;

public interface SoapDriverConnectionProperties {
	void setDeviceContext(DeviceContext aDeviceContext);

	DataRecord getDataRecord() throws ContextException;

	String getWsdlUrl() throws ContextException;

	long getInvocationTimeout() throws ContextException;

	boolean useCxf() throws ContextException;
}
