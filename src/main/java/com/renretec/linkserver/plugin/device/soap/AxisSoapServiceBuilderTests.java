/*
 * Integration tests for the Axis-based service builder, which reads its WSDL from the address in
 * URL. They check that the builder reports exactly one service with the expected local name and
 * namespace, and that it finds that service from an asset definition carrying its name. They check
 * that every generated schema type in the parser's symbol table loads as a class, and that no
 * entries with the builder's temp prefix remain in the system temp directory.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.linkserver.plugin.device.soap.testDoubles.FakeSoapConnectionProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.axis.wsdl.symbolTable.Type;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class AxisSoapServiceBuilderTests {

	private static String URL = "http://192.168.50.50/axis/services/UserApiWS?wsdl";

	@Test
	public void testReadsFntServices() throws Exception {
		SoapServiceBuilder builder = new AxisSoapServiceBuilder(new FakeSoapConnectionProperties(URL));
		Collection<? extends SoapService> services = builder.getServices();
		
		Assert.assertEquals(1, services.size());
		SoapService service = services.iterator().next();
		Assert.assertEquals("UserApiWSImplService", service.getName().getLocalPart());
		Assert.assertEquals("http://192.168.50.50/axis/services/UserApiWS", service.getName().getNamespaceURI());
	}

	@Test
	public void testFindsServiceByAssetDefinition() throws Exception {
		SoapServiceBuilder builder = new AxisSoapServiceBuilder(new FakeSoapConnectionProperties(URL));
		SoapService service = builder.getService(new DeviceAssetDefinition("UserApiWSImplService", null));
		
		Assert.assertEquals("UserApiWSImplService", service.getName().getLocalPart());
		Assert.assertEquals("http://192.168.50.50/axis/services/UserApiWS", service.getName().getNamespaceURI());		
	}

	@Test
	public void testLoadsFntClasses() throws Exception {
		AxisSoapServiceBuilder builder = new AxisSoapServiceBuilder(new FakeSoapConnectionProperties(URL));
		List<String> unloadedTypeNames = new LinkedList<String>();

		// Only types Axis marks as generated are expected to have a loadable class, so the rest
		// are skipped.
		Collection values = builder.getParser().getSymbolTable().getTypeIndex().values();
		for( Object each : values ) {
			Type type = (Type)each;
			if( ! type.isGenerated() ) {
				continue;
			}

			// Failures are collected rather than thrown, so one assertion can report the name and
			// QName of every type that failed to load.
			try {
				builder.loadClass(type.getName());
			} catch(ClassNotFoundException ex) {
				unloadedTypeNames.add(type.getName() + " ("+type.getQName()+")");
			}
		}
		Assert.assertTrue("Unloaded types ("+unloadedTypeNames.size()+")"+": "+unloadedTypeNames, unloadedTypeNames.isEmpty());

		// This class is loaded outside the try, so a ClassNotFoundException here fails the test
		// directly.
		builder.loadClass("namespace.webservice.api.user.LoginInType");
	}

	@Test
	public void testNoTemporaryDirectoriesLeft() {
		String tempPath = System.getProperty("java.io.tmpdir");
		File tempDirFile = new File(tempPath);
		File[] files = tempDirFile.listFiles( new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("agg_axis_");
			}
		});
		// Passes only if the system temp directory holds no entry whose name starts with the
		// prefix when this runs, whatever created it.
		Assert.assertEquals(0, files.length);
	}
}
