/*
 * Holds one OID and value pair for an SNMP write, and builds one from an entity, a row index
 * string and a field name. The build method searches the entity first and then its augmented
 * entity, and returns null when no OID can be resolved.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.smi.Variable;

public class SnmpWriteItem
{
    String oid;
    Variable value;
    
    public SnmpWriteItem(String oidString, Variable valueVariable)
    {
        this.oid = oidString;
        this.value = valueVariable;
    }

    public String getOid()
    {
        return oid;
    }

    public Variable getValue()
    {
        return value;
    }
    
    public static SnmpWriteItem build(SnmpEntity oldEntity, String indexString, String fieldName, Object value, SnmpService service) {
        // Obtained up front so that both the cell lookup and the symbol fallback can search it.
        SnmpEntity augmentedEntity = oldEntity.obtainOrCreateAugmentedEntity(service);
        
        SnmpEntity entity = oldEntity.getAnyCellNamed(fieldName);
        
        if(entity == null && augmentedEntity != null){
            entity = augmentedEntity.getAnyCellNamed(fieldName);
        }
        
        // No existing cell was found, so fall back to the field's MIB symbol and wrap it in a new
        // entity.
        if (entity == null) {
            MibValueSymbolFacade fieldSymbol = oldEntity.getFieldSymbolNamed(fieldName);
            if (fieldSymbol == null && augmentedEntity != null) {
                fieldSymbol = augmentedEntity.getFieldSymbolNamed(fieldName);
            }
            if (fieldSymbol != null) {
                entity = new SnmpEntity(fieldSymbol);
            }
        }

        if(entity == null)
            return null;
        
        String basicOid = entity.getOidButIndex();
        
        if(basicOid == null)
            return null;
        
        String fullOid = basicOid + "." + indexString;
                
        // The raw value is converted into a Variable according to the resolved entity's syntax.
        return new SnmpWriteItem(fullOid, SnmpVariableUtils.getNewVariableValue(entity.getSyntax(), value));
    }
}
