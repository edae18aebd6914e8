/*
 * Reads typed values one after another out of an SNMP table index OID. A cursor into its
 * sub-identifiers is shared by all reads and advanced by each, so values must be read in the order
 * they appear in the index.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class DataInIndex {

	OID value;
	int position;

	public DataInIndex(String index) {
		value = new OID(index);
		position = 0;
	}

	public void setValueOf(Variable variable, Integer size) {
		int valueSize = size == null ? getLengthOf(variable) : size;
		OID part = getCurrentOid(valueSize);
		if (part != null && part.getValue().length != 0) {
			// Any length prefix has already been consumed, so the part is decoded with implied
			// length.
			variable.fromSubIndex(part, true);
		}
	}

	private int getLengthOf(Variable variable) {
		// At the end of the index the length is 0 and the cursor does not move, so setValueOf gets
		// an empty part and assigns nothing.
		if (position >= value.getValue().length) {
			return 0;
		}

		// Octet strings are prefixed with their length in the index
		int length = 1;
		if (variable.getSyntax() == SMIConstants.SYNTAX_OCTET_STRING) {
			length = value.get(position);
			position++;
		}
		return length;
	}

	public OID getCurrentOid(int size) {
		// Returns null without moving the cursor when fewer than size sub-identifiers remain.
		if (position + size > value.getValue().length) {
			return null;
		}
		OID part = new OID(value.getValue(), position, size);
		position += size;
		return part;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public boolean startsWith(String str) {
		return value.startsWith(new OID(str));
	}

	@Override
	public String toString() {
		return value.toString();
	}

}
