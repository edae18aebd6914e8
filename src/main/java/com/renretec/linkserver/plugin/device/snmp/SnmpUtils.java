/*
 * Helpers for the SNMP device plugin. They read a table variable from a remote agent through a
 * fresh SnmpDeviceProxy, turning any failure into a DeviceException. They pick table or child
 * entities out of entity collections and create SNMPv3 local engine IDs from a name. They also
 * render a PDU's variable bindings as a two-column string table, labelling each OID from the MIB
 * directory. Every bindings table shares the static BINDINGS_TABLE_FORMAT, which is built once
 * when the class loads.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.MibValueSymbol;

import org.snmp4j.PDU;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

public class SnmpUtils {

	public static final String BINDINGS_VARIABLE = "variable";
	public static final String BINDINGS_VALUE = "value";

	final static TableFormat BINDINGS_TABLE_FORMAT = new TableFormat();

	static {

		// Each field's description text comes from the Cres resource lookup, so the column titles
		// follow whatever strings that lookup returns.
		FieldFormat variableF = FieldFormat.create("<" + BINDINGS_VARIABLE + "><S><D=" + Cres.get().getString("variable") + ">");
		FieldFormat valueF = FieldFormat.create("<" + BINDINGS_VALUE + "><S><D=" + Cres.get().getString("value") + ">");
		BINDINGS_TABLE_FORMAT.addField(variableF);
		BINDINGS_TABLE_FORMAT.addField(valueF);
		BINDINGS_TABLE_FORMAT.setNamingExpression("{env/full}");
	}
	
    public static DataTable obtainTableVariableViaSNMP(String targetAddress, DataRecord connProps, String tableOid) throws DeviceException {
    	try {
    		// A new proxy is built for every call; exceptions from its construction as well as
    		// from the read are wrapped in DeviceException.
    		SnmpDeviceProxy proxy = new SnmpDeviceProxy(targetAddress, connProps, false);
        return proxy.obtainTableVariable(tableOid);
    	} catch (Exception ex) {
    		throw new DeviceException(ex);
    	}
    }
    
    /**
     * Returns the first entity in list order whose isTable() is true, or null when the list is
     * empty or holds no table.
     */
    public static SnmpEntity getTableVariable(List<SnmpEntity> vars) {
    	
    	for (SnmpEntity entity : vars) {
    		if (entity.isTable()) return entity;
    	}
    	
    	return null;
    }
    
    public static List<SnmpEntity> selectFields(Collection<SnmpEntity> storedVars, SnmpEntity anSnmpEntity) {
			// Starts from a copy of every stored entity and removes the ones that are not
			// children, so the result keeps input order. anSnmpEntity must have a symbol, and
			// entities with a null parent name are always dropped.
			List<SnmpEntity> onlyFields = new LinkedList(storedVars);
   		for (SnmpEntity sv : storedVars) {
				if ((sv.getParentName() == null) || (!sv.getParentName().equals(anSnmpEntity.getSymbol().getName()))) {
					onlyFields.remove(sv);
					continue;
				}
				
			}    	
    		return onlyFields;
    }	

    static DataTable getVariableBindingsDataTable(PDU pdu) {

    	DataTable vbs = new DataTable(BINDINGS_TABLE_FORMAT);
    	
		for (Object o : pdu.getVariableBindings()) {

			VariableBinding vb = (VariableBinding) o;
			DataRecord dr = vbs.addRecord();
			// The symbol is looked up by the exact OID string. When no symbol matches, the label
			// falls back to the directory's exact variable name for that OID.
			MibValueSymbol symbol = MIBDirectory.getMibDirectory().findEqualSymbolByOid(vb.getOid().toString());
			String description = symbol != null ? MIBDirectory.getMibDirectory().extractDescription(symbol) : MIBDirectory.getMibDirectory().getVariableNameExact(vb.getOid().toString());
			dr.setValue(BINDINGS_VARIABLE, description);
			Object value = SnmpVariableUtils.readFieldValue(new SnmpEntity(vb), null);
			dr.setValue(BINDINGS_VALUE, value.toString());
		}
		
		return vbs;
    }

	/**
	 * Delegates to SNMP4J's MPv3.createLocalEngineID, which derives the engine ID bytes from the
	 * given name.
	 */
	public static byte[] createLocalEngineId(OctetString engineNameOctetString) {
		return MPv3.createLocalEngineID(engineNameOctetString);
	}
	
	public static byte[] createLocalEngineId(String engineNameString) {
		return createLocalEngineId(new OctetString(engineNameString));
	}
	
}
