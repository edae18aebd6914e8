/*
 * Chooses a CXF or Axis service builder from the useCxf flag. A ContextException from reading that
 * flag becomes WsdlProcessingError, while errors from the builder constructors propagate as they
 * are.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.ContextException;

public class ServiceBuilderFactory {

	public SoapServiceBuilder instantiate(SoapDriverConnectionProperties connectionProperties)
			throws WsdlProcessingError {
		try {
			return connectionProperties.useCxf() ?
					new CxfSoapServiceBuilder( connectionProperties ) :
					new AxisSoapServiceBuilder( connectionProperties );
		} catch( ContextException ex ) {
			throw new WsdlProcessingError(ex);
		}
	}

}
