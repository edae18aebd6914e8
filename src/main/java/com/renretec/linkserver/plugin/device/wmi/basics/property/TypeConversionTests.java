/*
 * Converts WMI property values into Java types through property wrappers. StringProperty,
 * IntegerProperty and ArrayProperty (with a per-element converter) are read from single instances,
 * and VariantProperty returns the raw variant. setUp connects the proxy before each test. Two
 * scans walk every class's array properties: one collects the runtime class of each array, and one
 * collects the classes of the array elements, comparing both sets with the expected ones.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.property;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxyToChaetalTestCase;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemProperty;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.values.ArrayProperty;
import com.renretec.linkserver.plugin.device.wmi.values.IntegerProperty;
import com.renretec.linkserver.plugin.device.wmi.values.StringProperty;
import com.renretec.linkserver.plugin.device.wmi.values.VariantProperty;
import com.renretec.linkserver.plugin.device.wmi.values.WmiObjectConverter;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedByte;
import org.jinterop.dcom.core.JIVariant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TypeConversionTests extends WmiProxyToChaetalTestCase {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts with a connected proxy.
		getProxy().connect();
	}
	
	@Test
	public void testUInt64() throws Exception {
		WmiObject object = getProxy().requestInstanceOfWhere("Win32_Process", "Handle=0");
		// The uint64 value is read as a string and parsed into a long; the expected 24*1024 is
		// 24576.
		String stringValue = new StringProperty(object, "WorkingSetSize").get();
		long value = new Long(stringValue);
		Assert.assertEquals(24*1024, value);
	}
	
	@Test
	public void testUInt64_1() throws Exception {
		WmiObject object = getProxy().requestInstanceOfWhere("Win32_PhysicalMemory", "Tag=\"Physical Memory 0\"");
		// 2147483648 is one more than Integer.MAX_VALUE, so the string form keeps the value intact
		// where an int could not hold it.
		String stringValue = new StringProperty(object, "Capacity").get();
		Assert.assertEquals("2147483648", stringValue);
	}
	
	@Test
	public void testUInt32() throws Exception {
		WmiObject object = getProxy().requestFirstInstanceOf("Win32_LocalTime");
		Integer value = new IntegerProperty(object, "Year").get();
		Assert.assertEquals(2011, value.longValue());
	}
	
	@Test
	public void testArrayOfUInt32() throws Exception {
		WmiObject object = getProxy().requestFirstInstanceOf("Win32_DiskDrive");
		// The converter runs once per array element, turning each variant into an Integer through
		// asInt; the first three elements are then checked.
		List<Integer> value = new ArrayProperty<Integer>(object, "Capabilities",new WmiObjectConverter<Integer>() {

			@Override
			public Integer convertFrom(WmiVariant variant)
					throws WmiException {
				return variant.asInt();
			}
			
		}).get();
		Assert.assertEquals(3, value.get(0).longValue());
		Assert.assertEquals(4, value.get(1).longValue());
		Assert.assertEquals(10, value.get(2).longValue());
	}
	
	@Test
	public void testArrayOfString() throws Exception {
		WmiObject object = getProxy().requestFirstInstanceOf("Win32_DiskDrive");
		List<String> actualResult = new ArrayProperty<String>(object, "CapabilityDescriptions", new WmiObjectConverter<String>() {

			@Override
			public String convertFrom(WmiVariant variant)
					throws WmiException {
				return variant.asString2();
			}
			
		}).get();
		// The expected list is an anonymous LinkedList; List.equals compares element by element,
		// so the order must match as well as the contents.
		Assert.assertEquals(new LinkedList<String>() {{
			add("Random Access");
			add("Supports Writing");
			add("SMART Notification");
			}}, actualResult);
	}
	
	public void testAllArrayElementsAreJIVariants() throws Exception {
		// A set keeps each distinct array class once, however many properties share it.
		Set<Class> arrayClasses = new HashSet<Class>();
		List<SWbemObject> classes = getProxy().requestAllClasses();
		
		for (WmiObject eachClass : classes) {
			// These two classes are skipped by name before their properties are examined.
			if (eachClass.getClassName().equals("Win32_NTLogEvent") || eachClass.getClassName().equals("Win32_TokenGroups")) continue;
			List<SWbemProperty> properties = eachClass.getProperties().asList();
			for (SWbemProperty eachProperty : properties) {
				if (!eachProperty.isArray()) continue;
				Logger.getLogger("ag.device.wmi").warn("Found " + eachProperty.getName() + "(" + eachProperty.getCimTypeName() + ")" + " in " + eachClass.getClassName());
				String className = eachClass.getClassName();
				List<SWbemObject> instances = 
							getProxy().requestAllInstancesOf(className);
				for (WmiObject eachInstance : instances) {
					WmiVariant value = 
							new VariantProperty(eachInstance, eachProperty.getName()).get();
					
					// A null array means this instance's value is not an array at runtime, so it
					// adds nothing to the set.
					JIArray aJIArray = value.asArray();
					if (aJIArray == null) continue;
					
					Class clazz = aJIArray.getArrayClass();
					arrayClasses.add(clazz);
					
				}	
			}
		}
		
		HashSet<Class> expectedClasses = new HashSet<Class>() 
		{
			{
				add(JIVariant.class);
			}
		};
		// The scan must find exactly one array class, JIVariant, across all sampled values.
		Assert.assertEquals(expectedClasses, arrayClasses);
	}
	
	public void testArrayElementTypes() throws Exception {
		Set<Class> elementClasses = new HashSet<Class>();
		List<SWbemObject> classes = getProxy().requestAllClasses();
		
		for (WmiObject eachClass : classes) {
			List<SWbemProperty> properties = eachClass.getProperties().asList();
			for (SWbemProperty eachProperty : properties) {
				if (!eachProperty.isArray()) continue;
				Logger.getLogger("ag.device.wmi").warn("Found " + eachProperty.getName() + "(" + eachProperty.getCimTypeName() + ")" + " in " + eachClass.getClassName());
				String className = eachClass.getClassName();
				List<SWbemObject> instances = 
							getProxy().requestAllInstancesOf(className);
				// Only the first instance of each class is sampled, which keeps the scan to one
				// query result per array property.
				if (instances.isEmpty()) continue;
				WmiObject eachInstance = instances.get(0);
				
				WmiVariant value = 
						new VariantProperty(eachInstance, eachProperty.getName()).get();
				
				JIArray aJIArray = value.asArray();
				if (aJIArray == null) continue;
				
				// The cast relies on the arrays holding JIVariant elements, which is the result
				// the previous scan checks.
				JIVariant[] array = (JIVariant[]) aJIArray.getArrayInstance();

				for (int i = 0; i < array.length; i++) {
					JIVariant variant = array[i];
					// Records the runtime class of the object each variant wraps, not the
					// variant's own class.
					Class clazz = variant.getObject().getClass(); 
					elementClasses.add(clazz);
					Logger.getLogger("ag.device.wmi").warn("----- Added: " + clazz);
				}
			}
		}
		
		
		HashSet<Class> expectedClasses = new HashSet<Class>() 
		{
			{
				add(JIString.class);
				add(JIUnsignedByte.class);
				add(Integer.class);
			}
		};;
		
		// Set equality requires exactly these three element classes: no more and no fewer.
		Assert.assertEquals(expectedClasses, elementClasses);
	}
}
