/*
 * Checks that the factory returns the builder class matching the useCxf flag. Connection
 * properties are jMock mocks, and real builders are constructed, so the WeatherNdfdXml WSDL URL is
 * actually processed. Each expectation allows exactly one call, so any further read of the flag or
 * the URL fails as unexpected.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.linkserver.plugin.device.soap.services.WeatherNdfdXml;

import junit.framework.Assert;

import org.jmock.Expectations;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class ServiceBuilderFactoryUnitTests extends MockTestCase {

	private final ServiceBuilderFactory factory = new ServiceBuilderFactory();

	@Test
	public void testCreatesAxisServiceBuilderIfConnectionPropertiesDoNotUseCxf() throws Exception {
		final SoapDriverConnectionProperties connectionProperties = getMockery().mock(SoapDriverConnectionProperties.class, "connectionProperties");
		getMockery().checking(new Expectations() {{
			oneOf(connectionProperties).useCxf();
			will( returnValue(false) );

			// The builder constructors read the WSDL URL, so this call must be expected or the
			// mock rejects it.
			oneOf(connectionProperties).getWsdlUrl();
			will( returnValue(new WeatherNdfdXml().getUrl()) );
		}});
		
		SoapServiceBuilder builder = factory.instantiate(connectionProperties);
		Assert.assertEquals(AxisSoapServiceBuilder.class, builder.getClass());
	}

	@Test
	public void testCreatesCxfServiceBuilderIfConnectionPropertiesUseCxf() throws Exception {
		final SoapDriverConnectionProperties connectionProperties = getMockery().mock(SoapDriverConnectionProperties.class, "connectionProperties");
		getMockery().checking(new Expectations() {{
			oneOf(connectionProperties).useCxf();
			will( returnValue(true) );

			oneOf(connectionProperties).getWsdlUrl();
			will( returnValue(new WeatherNdfdXml().getUrl()) );
		}});
		
		SoapServiceBuilder builder = factory.instantiate(connectionProperties);
		Assert.assertEquals(CxfSoapServiceBuilder.class, builder.getClass());
	}

}
