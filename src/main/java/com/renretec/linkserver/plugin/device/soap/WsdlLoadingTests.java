/*
 * Runs an ignored JUnit check that loads a public WSDL over the network and parses it with CXF
 * into service models. Each distinct service becomes a device asset definition keyed by its
 * qualified name. For each asset, the test creates a dynamic JAX-WS client, keeps only its SOAP
 * 1.1 bindings, and turns every binding operation into an AggreGatedSoapOperation to collect its
 * function definition. It expects exactly one service, finds the definition described as
 * "FindHalfProducts", and writes that definition's encoded output format to a file in the working
 * directory.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.datatable.encoding.KnownFormatCollector;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;
import org.apache.cxf.service.model.BindingInfo;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.apache.cxf.wsdl.WSDLManager;
import org.apache.cxf.wsdl11.WSDLServiceBuilder;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class WsdlLoadingTests
{
	/**
	 * Skipped in normal runs; running it needs network access to the WSDL and writes a file to
	 * disk.
	 */
	@Ignore
	@Test
	public void testEbay() throws WSDLException, IOException
	{
		String url = "http://developer.ebay.com/webservices/latest/ShoppingService.wsdl";
		
		Bus bus = BusFactory.getDefaultBus();
		WSDLServiceBuilder builder = new WSDLServiceBuilder(bus);
		
		String wsdlUrl = url;
		Definition definition = bus.getExtension(WSDLManager.class).getDefinition(wsdlUrl);
		List<ServiceInfo> services = builder.buildServices(definition);

		Map<String, DeviceAssetDefinition> assets = new HashMap<>();
		
		for (ServiceInfo each : services)
		{
			// QName.toString gives the "{namespace}localPart" form, which later serves as the
			// asset id.
			String assetName = each.getName().toString();
			
			// If several services share a name, the first one wins.
			if (assets.containsKey(assetName))
			{
				continue;
			}
			
			// Falls back to the asset name when the service has no documentation.
			DeviceAssetDefinition ad = new DeviceAssetDefinition(assetName, each.getDocumentation() != null ? each.getDocumentation() : assetName);
			
			assets.put(assetName, ad);
		}

		List<DeviceAssetDefinition> groups = new LinkedList<>(assets.values());
		
		Assert.assertEquals(1, groups.size());
		
		List<FunctionDefinition> definitions = new LinkedList<>();
		
		for (DeviceAssetDefinition eachGroup : groups)
		{
			// The id is the QName string, which createClient parses back with QName.valueOf.
			String groupName = eachGroup.getId();
			
			// Builds a second model of the same WSDL through a dynamic client, and its service
			// infos are what the bindings are read from.
			Client client = createClient(groupName, url);
			Endpoint endpoint = client.getEndpoint();
			List<ServiceInfo> serviceInfos = endpoint.getService().getServiceInfos();
			
			List<BindingInfo> soapBindings = new LinkedList<>();
			
			for (ServiceInfo eachServiceInfo : serviceInfos)
			{
				for (BindingInfo eachBindingInfo : eachServiceInfo.getBindings())
				{
					// This binding id is the WSDL SOAP 1.1 namespace, so SOAP 1.2 and HTTP
					// bindings are left out.
					if (eachBindingInfo.getBindingId().equals("http://schemas.xmlsoap.org/wsdl/soap/"))
					{
						soapBindings.add(eachBindingInfo);
					}
				}
			}

			for (BindingInfo eachBindingInfo : soapBindings)
			{
				for (BindingOperationInfo each : eachBindingInfo.getOperations())
				{
					AggreGatedSoapOperation operation = new AggreGatedSoapOperation(each, groupName);
					
					definitions.add(operation.asFunctionDefinition());
				}
			}
		}

		Assert.assertNotNull(definitions);
		
		FunctionDefinition fd = null;
		
		for (FunctionDefinition each : definitions)
		{
			// Matches on the description rather than the function name, and stops at the first
			// match.
			if (each.getDescription().equals("FindHalfProducts"))
			{
				fd = each;
				break;
			}
		}
		
		Assert.assertNotNull(fd);
		
		TableFormat format = fd.getOutputFormat();
		
		Assert.assertNotNull(format);

		FormatCache cache = new FormatCache();

		// Uses the classic encoding with a format cache and known-format collector, so repeated
		// nested formats can be written as references.
		ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
		settings.setFormatCache(cache);
		settings.setKnownFormatCollector(new KnownFormatCollector());

		FileUtils.writeStringToFile(new File("ffffformat-test"), format.encode(settings));
	}

	private Client createClient(String groupName, String wsdlUrl)
	{
		// Accepts the "{namespace}localPart" form, so namespace and local name are restored from
		// the id string.
		QName serviceName = QName.valueOf(groupName);
		JaxWsDynamicClientFactory factory = JaxWsDynamicClientFactory.newInstance();
		Client client = factory.createClient(wsdlUrl, serviceName);
		return client;
	}
}
