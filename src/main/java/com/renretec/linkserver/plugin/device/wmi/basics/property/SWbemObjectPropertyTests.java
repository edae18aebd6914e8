/*
 * Reads WMI classes and instances and inspects their property metadata: property counts and order,
 * key properties, object-path keys, the CIM type, array and readonly flags, and the formatted
 * object id. Each test stores the fetched object in the inherited sWbemObject field and then
 * asserts against it. One scan walks every class definition and all of its instances looking for
 * non-null properties of CIM object type.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.property;

import com.renretec.linkserver.plugin.device.wmi.basics.SWbemObjectTestCase;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemNamedValueSet;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObjectPath;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemProperty;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemSet;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.values.SWbemNamedValue;
import com.renretec.linkserver.plugin.device.wmi.values.VariantProperty;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class SWbemObjectPropertyTests extends SWbemObjectTestCase {

	public SWbemObjectPropertyTests() throws Exception {
		super();
	}
	@Test
	public void testListOfProperties() throws Exception {
		this.sWbemObject = getProxy().requestFirstInstanceOf("Win32_ComputerSystem");
		SWbemSet properties = this.sWbemObject.getProperties();
		int count = properties.getCount();
		// getCount and asList must agree, both at 58, and the list order puts AdminPasswordStatus
		// first.
		Assert.assertEquals(58, count);
		List<SWbemProperty> list = properties.asList();
		Assert.assertEquals(58, list.size());
		Assert.assertEquals("AdminPasswordStatus", list.get(0).getName());
	}

	@Test
	public void testSingleProperty() throws Exception {
		// Asking only for Name limits the returned property set to one entry.
		this.sWbemObject = getProxy().requestFirstInstanceOfWithProperties("Win32_ComputerSystem", "Name");
		SWbemSet properties = this.sWbemObject.getProperties();
		int count = properties.getCount();
		Assert.assertEquals(1, count);	
	}
	
	@Test
	public void testListOfKeyProperties() throws Exception {
		// Querying meta_class with ISA returns the Win32_Process class definition itself, whose
		// single key property is Handle.
		this.sWbemObject = getProxy().requestFirstInstanceOfWhereWithProperties("meta_class", "__this ISA \"Win32_Process\"", "*");
		List<SWbemProperty> keyProperties = this.sWbemObject.getKeyProperties();
		Assert.assertEquals(1, keyProperties.size());
		Assert.assertEquals("Handle", keyProperties.get(0).getName());
	}

	@Test
	public void testWin32ProcessKeys() throws Exception {
		this.sWbemObject = getProxy().requestFirstInstanceOf("Win32_Process");
		SWbemObjectPath path = this.sWbemObject.getPath();
		// Keys here come from the object path, not the property set; the same single key is then
		// checked through both asList and asMap.
		SWbemNamedValueSet<String> keySet = path.getKeys();
		List<SWbemNamedValue> keysList = keySet.asList();
		Assert.assertEquals(1, keysList.size());
		SWbemNamedValue key = keysList.get(0);
		Assert.assertEquals("Handle", key.getName());
		WmiVariant value = key.getValue();
		Assert.assertEquals(8, value.getType()); // VT_BSTR
		// The key value comes back as the string "0", the Handle of the first process returned.
		Assert.assertEquals("0", value.asString2());
		Map<String, String> keysMap = keySet.asMap();
		Assert.assertEquals(1, keysMap.size());
		Assert.assertEquals("0", keysMap.get("Handle"));
	}
	
	
	@Test
	public void testClassPropertyInClass() throws Exception {
		this.sWbemObject = getProxy().requestClass("Win32_LocalTime");
		SWbemObjectPath path = this.sWbemObject.getPath();
		Assert.assertEquals("Win32_LocalTime", path.getClassName());
	}
	
	
	/**
	 * The test passes only if no instance of any class holds a non-null value in a property of CIM
	 * object type.
	 */
	public void testNoObjectTypeProperties() throws Exception {
		boolean found = false;
		List<SWbemObject> allMetaClasses = getProxy().executeQuery("select * from meta_class");							
		for (WmiObject eachObject : allMetaClasses) {
			List<SWbemProperty> properties = eachObject.getProperties().asList();
			for (SWbemProperty eachProperty : properties) {
				
				int type = eachProperty.getCimType();
				// 13 = CIM object type
				if (type != 13) continue;
				
				String className = eachObject.getPath().getClassName();
				
				List<SWbemObject> instances = 
							getProxy().requestAllInstancesOf(className);
				// Classes without instances cannot hold a value, so the instance query is skipped
				// for them.
				if (instances.size() == 0) continue;
				for (WmiObject eachInstance : instances) {
					WmiVariant jiVariant = new VariantProperty(eachInstance, eachProperty.getName())
					.get();
					// A null variant means the property is declared but unset, which does not
					// count as found.
					if (jiVariant.isNull()) continue;
					found = true;
					Logger.getLogger("ag.device.wmi").warn(className + "." + eachProperty.getName());
				}
			}
		}
		Assert.assertFalse(found);
	}
	
	@Test
	public void testDetectingArray() throws Exception {
		this.sWbemObject = getProxy().requestClass("Win32_DiskDrive");
		// Array-ness is read from the class definition, so no instance is needed.
		Assert.assertTrue(this.sWbemObject.getSWbemProperty("Capabilities").isArray());
		Assert.assertTrue(this.sWbemObject.getSWbemProperty("CapabilityDescriptions").isArray());
		Assert.assertFalse(this.sWbemObject.getSWbemProperty("Caption").isArray());
	}
	
	@Test
	public void testObjectId() throws Exception {
		this.sWbemObject = getProxy().requestFirstInstanceOf("Win32_Printer");
		// getId is expected to give ClassName.Key="value" for the first printer.
		Assert.assertEquals("Win32_Printer.DeviceID=\"test\"", this.sWbemObject.getId());
	}
	
	@Test
	public void testReadonlyWorksForClasses() throws Exception {
		// The same class is requested twice so that each property check starts from its own
		// fetched object.
		Assert.assertTrue(getProxy().requestClass("Win32_Printer").getSWbemProperty("Caption").isReadonly());
		Assert.assertFalse(getProxy().requestClass("Win32_Printer").getSWbemProperty("Comment").isReadonly());
	}
	
	@Test
	public void testReadonlyDoesNoWorkForInstances() throws Exception {
		// On an instance, Comment reports readonly, whereas the same property on the class
		// definition does not.
		Assert.assertTrue(getProxy().requestFirstInstanceOf("Win32_Printer").getSWbemProperty("Comment").isReadonly());
	}
	

}
