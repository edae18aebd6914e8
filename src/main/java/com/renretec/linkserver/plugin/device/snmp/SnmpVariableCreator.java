/*
 * Maps SMI syntax tag numbers to SnmpVariableType objects and delegates string-to-Variable
 * conversion to the type chosen by tag. getSelectionValues turns the same map into tag-to-label
 * pairs for a selection list. The map is static and shared by every instance.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.linkserver.plugin.device.snmp.types.SnmpCounter32;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpCounter64;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpGauge32;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpInteger32;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpIpAddress;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpNull;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpOID;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpOctetString;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpOpaque;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpTimeTicks;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpUnsignedInteger32;
import com.renretec.linkserver.plugin.device.snmp.types.SnmpVariableType;

import java.util.HashMap;
import java.util.Map;

import org.snmp4j.smi.Variable;

public class SnmpVariableCreator {

	// Keys are SMI syntax tags; Gauge32 and Unsigned32 share tag 66
	private static HashMap<Integer, SnmpVariableType> snmpTypes = new HashMap<Integer, SnmpVariableType>() {
		{
			put(65, new SnmpCounter32());
			put(70, new SnmpCounter64());
			put(66, new SnmpGauge32());
			put(2, new SnmpInteger32());
			put(64, new SnmpIpAddress());
			put(5, new SnmpNull());
			put(4, new SnmpOctetString());
			put(6, new SnmpOID());
			put(68, new SnmpOpaque());
			// This second put for tag 66 replaces the Gauge32 entry, so tag 66 resolves to
			// SnmpUnsignedInteger32 and the map holds ten entries.
			put(66, new SnmpUnsignedInteger32());
			put(67, new SnmpTimeTicks());
		}
	};

	/**
	 * An unknown tag yields a null type from getType, and the call on it then throws
	 * NullPointerException.
	 */
	public Variable create(Integer smiVariableTypeConstant, String aString) throws UnsupportedOperationException {

		return create(getType(smiVariableTypeConstant), aString);
	}

	private SnmpVariableType getType(Integer smiVariableTypeConstant) {
		return getSnmpTypesAssociations().get(smiVariableTypeConstant);
	}

	public Variable create(SnmpVariableType aSnmpVariableType, String aString) throws UnsupportedOperationException {
		return aSnmpVariableType.createFrom(aString);
	}

	/**
	 * Returns the shared map itself, so any change a caller makes affects every later lookup.
	 */
	public static HashMap<Integer, SnmpVariableType> getSnmpTypesAssociations() {
		return snmpTypes;
	}

	public static Map<Integer, String> getSelectionValues() {
	  
	  // A HashMap, so the order of the selection values is not defined.
	  HashMap<Integer, String> types = new HashMap();
	  
	  for (Map.Entry<Integer, SnmpVariableType> each : getSnmpTypesAssociations().entrySet()) {
      types.put(each.getKey(), each.getValue().asString());
    }
		
		return types;
	}
		
}
