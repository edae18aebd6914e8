/*
 * Keeps a static, lazily built registry of variable builders keyed by id, in registration order.
 * The first call to getRegisteredBuilders fills it: one builder per SMI syntax listed in a
 * properties resource, then an IP-address builder derived from the OctetString builder.
 * getSyntaxSelectionValues maps each registered id to its description for selection lists. Calling
 * initializeRegisteredBuilders again discards the old map and rebuilds it.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Variable;

public class SnmpVariableBuilderRepository {

	public static String OctetStringID = "org.snmp4j.smi.OctetString";
	protected static Map<String,SnmpVariableBuilder> registeredBuilders;

	public static void registerBuilder(SnmpVariableBuilder anSnmpVariableBuilder) {
		// A builder whose id is already registered replaces the earlier one but keeps its position
		// in the map.
		getRegisteredBuilders().put(anSnmpVariableBuilder.getId(), anSnmpVariableBuilder);
	}

	public static SnmpVariableBuilder createForSyntaxNamed(String syntax) {
		// Returns null when no builder has that id. SMI syntax ids are full class names such as
		// the value of OctetStringID.
		return getRegisteredBuilders().get(syntax);
	}

	public static Map<String, SnmpVariableBuilder> getRegisteredBuilders() {
		if (registeredBuilders == null) initializeRegisteredBuilders();
		return registeredBuilders;
	}

	public static void initializeRegisteredBuilders() {

		// The map is assigned before anything is added, so the registerBuilder calls below see a
		// non-null map and do not start initialization again.
		registeredBuilders = new LinkedHashMap();
		
		addSmiSyntaxes();
		addCustomBuilders();
	}
	
	public static void addCustomBuilders() {
	  // Depends on addSmiSyntaxes having registered the OctetString builder under its class name.
	  // The new builder's id is that name followed by "-IP Address".
	  SmiSyntaxSnmpVariableBuilder octetStringBuilder = (SmiSyntaxSnmpVariableBuilder) registeredBuilders.get(OctetStringID);
	  registerBuilder(new IpHostToOctetStringSnmpVariableBuilder(octetStringBuilder.getId()+"-IP Address", "IP address as OctetString", octetStringBuilder.getSyntax()));
	}
	
	public static void addSmiSyntaxes() {
		
		// The resource name can be overridden by this system property. A relative name is resolved
		// next to the Variable class's package.
		String syntaxes = System.getProperty("org.snmp4j.smisyntaxes", "smisyntaxes.properties");

		InputStream is = Variable.class.getResourceAsStream(syntaxes);
		if (is == null) {
			Logger.getLogger("ag.device.snmp").warn("Could not read '" + syntaxes + "' from classpath!");
			return;
		}

		Properties props = new Properties();
		try {

			props.load(is);
			Enumeration names = props.propertyNames();

			while (names.hasMoreElements()) {

				// Each key must be a numeric syntax tag and each value a class name; a non-numeric
				// key throws NumberFormatException, which is not caught here.
				String id = (String) names.nextElement();
				String className = props.getProperty(id);

				try {

					Class classObject = Class.forName(className);
					registerBuilder(new SmiSyntaxSnmpVariableBuilder(
							classObject.getName(), classObject.getSimpleName(),
							new Integer(id)));
				}
				catch (ClassNotFoundException ex) {
					// A class that cannot be loaded is logged and skipped, and the remaining
					// entries are still registered.
					Logger.getLogger("ag.device.snmp").warn("Could not read '" + syntaxes + "': " + ex.getMessage());
				}

			}

		}
		catch (IOException iox) {
			Logger.getLogger("ag.device.snmp").warn("Could not read '" + syntaxes + "': " + iox.getMessage());
		}
		finally {
			try {
				// The stream is closed whether loading succeeded or not.
				is.close();
			}
			catch (IOException ex) {
				Logger.getLogger("ag.device.snmp").warn(ex);
			}
		}
	}
	
  public static Map<String, String> getSyntaxSelectionValues() {
    
    Map<String, String> selectionValues = new LinkedHashMap();
    
    for (Map.Entry<String, SnmpVariableBuilder> each : getRegisteredBuilders().entrySet()) {
      selectionValues.put(each.getKey(), each.getValue().getDescription());
    }
    
    return selectionValues;
  }
	

}
