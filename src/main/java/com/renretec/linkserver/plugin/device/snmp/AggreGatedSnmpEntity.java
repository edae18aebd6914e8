/*
 * Holds an OID, a display name and a table flag for one SNMP entity; instances are built from a
 * data record through readFrom, and the private setters leave the fields read-only once built.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;

public class AggreGatedSnmpEntity {

    private String oid;

    private Boolean isTable;

    private String name;

    /**
     * Reads the oid, name and isTable fields by those exact names from the record.
     */
    public static AggreGatedSnmpEntity readFrom(DataRecord aDataRecord) {
        String oid = aDataRecord.getString("oid");
        AggreGatedSnmpEntity entity = new AggreGatedSnmpEntity(oid);
        entity.setName(aDataRecord.getString("name"));
        entity.setIsTable(aDataRecord.getBoolean("isTable"));
        return entity;
    }

    private void setIsTable(Boolean aBoolean) {
        isTable = aBoolean;
    }

    private void setName(String aName) {
        name = aName;
    }

    public AggreGatedSnmpEntity(String anOid) {
        setOid(anOid);
    }

    private void setOid(String anOid) {
        oid = anOid;
    }

    public String getOid() {
        return oid;
    }

    /**
     * Returns the boxed flag, so unboxing it in a condition fails when the entity came from the
     * public constructor and the flag was never set.
     */
    public Boolean isTable() {
        return isTable;
    }

    public String getName() {
        return name;
    }
}
