/*
 * Tests the asset reader against a mocked Axis builder that returns three AxisSoapService wrappers
 * around mocked WSDL Service objects. The test expects three assets whose ids match the services'
 * QName local parts. It also checks that the reader built with a fake builder reports that
 * builder.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.linkserver.plugin.device.soap.testDoubles.FakeSoapServiceBuilder;

import java.util.LinkedList;
import java.util.List;

import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SoapAssetReaderUnitTests extends MockTestCase {

	/**
	 * JUnit creates a new test instance per method, so each test starts from a reader holding a
	 * new fake builder.
	 */
	private final SoapAssetReader assetReader = new SoapAssetReader(new FakeSoapServiceBuilder());

	public SoapAssetReaderUnitTests() throws Exception {
	}
	
	@Test
	public void testBuildsAssetsFromServices() {
		
		// The builder is mocked as a concrete class and swapped in, replacing the fake one set at
		// construction.
		final AxisSoapServiceBuilder serviceBuilder = getMockery().mock(AxisSoapServiceBuilder.class, "soapServiceBuilder");
		assetReader.setServiceBuilder(serviceBuilder);
		
        getMockery().checking(new Expectations() {{ 
            
        	oneOf(serviceBuilder).getServices();
            Service service1 = getMockery().mock(Service.class, "service1");
            Service service2 = getMockery().mock(Service.class, "service2");
            Service service3 = getMockery().mock(Service.class, "service3");
            List<SoapService> services1 = new LinkedList<SoapService>() {{
                add(new AxisSoapService(service1, serviceBuilder));
                add(new AxisSoapService(service2, serviceBuilder));
                add(new AxisSoapService(service3, serviceBuilder));
            }};
            will(returnValue(services1));

            // Each service allows one getQName call and any number of documentation reads, which
            // return null so that no documentation text is involved.
            oneOf(service1).getQName();
            will(returnValue(new QName("service1")));
            allowing(service1).getDocumentationElement();
            will(returnValue(null));

            oneOf(service2).getQName();
            will(returnValue(new QName("service2")));
            allowing(service2).getDocumentationElement();
            will(returnValue(null));

            oneOf(service3).getQName();
            will(returnValue(new QName("service3")));
            allowing(service3).getDocumentationElement();
            will(returnValue(null));
        }});

		List<DeviceAssetDefinition> actualResult = assetReader.readAssets();
		Assert.assertEquals(3, actualResult.size());

		Assert.assertEquals("service1", actualResult.get(0).getId());
		Assert.assertEquals("service2", actualResult.get(1).getId());
		Assert.assertEquals("service3", actualResult.get(2).getId());
	}

    @Test
	public void testHasServiceBuilderByDefault() {
		SoapServiceBuilder serviceBuilder = assetReader .getServiceBuilder();
		Assert.assertNotNull(serviceBuilder);
	}
}
