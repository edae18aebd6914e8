/*
 * Variable builder that resolves a host name or address text to an IP address and stores the
 * address's raw bytes in a variable that accepts a byte array.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.snmp4j.smi.AssignableFromByteArray;
import org.snmp4j.smi.Variable;

final class IpHostToOctetStringSnmpVariableBuilder extends SmiSyntaxSnmpVariableBuilder {

	IpHostToOctetStringSnmpVariableBuilder(String anId, String aDescription, Integer aSyntax) {
		super(anId, aDescription, aSyntax);
	}

	@Override
	public void setVariableValue(Variable aVariable, String aValue) throws SnmpVariableCreationException {
		InetAddress address;
		try {
			// Literal addresses are parsed directly, while names may need a DNS lookup; a failure
			// to resolve is rethrown as SnmpVariableCreationException with the input text.
			address = InetAddress.getByName(aValue);
		} catch (UnknownHostException ex) {
			throw new SnmpVariableCreationException("Unable to get address from " + aValue, ex);
		}

		AssignableFromByteArray assignable = (AssignableFromByteArray) aVariable;
		if (assignable == null) {
			throw new SnmpVariableCreationException("Variables with syntax " + syntax + " are not byte-array assignable");
		}
		// The byte count is 4 for an IPv4 address and 16 for an IPv6 address.
		assignable.setValue(address.getAddress());
	}

}
