/*
 * Pairs an SNMP4J OID with the MIB definitions that declare it. The definitions are keyed by MIB
 * name, so adding another definition with the same name replaces the earlier one. An instance
 * stays useful while at least one MIB remains, and its ordering helpers all go through
 * OID.compareTo, comparing against either another KnownOid or a raw OID.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.linkserver.plugin.device.snmp.mib.MibDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.snmp4j.smi.OID;

public class KnownOid
{
  private OID oid;
  /**
   * Keyed by MibDefinition.getName(); getMibs and getMibNames return the HashMap's live views, so
   * later addMib or removeMib calls show through them.
   */
  private Map<String, MibDefinition> mibs;

  private KnownOid()
  {
    this.mibs = new HashMap();
  }

  public KnownOid(OID anOid)
  {
    this();

    this.oid = anOid;
  }

  public OID getOid()
  {
    return this.oid;
  }

  public String asString() {
    return this.oid.toString();
  }

  public String toString() {
    String mibsList = "";
    for (MibDefinition each : this.mibs.values()) {
      mibsList = mibsList + each.getName() + " ";
    }
    // Names are space-joined in HashMap order, e.g. MIBs A and B give "KnownOid(1.3.6 [A B ])"
    // with a trailing space.
    return "KnownOid(" + this.oid.toString() + " [" + mibsList + "]" + ")";
  }

  public boolean isUseful()
  {
    return !this.mibs.isEmpty();
  }

  public void removeMib(String mibName) {
    this.mibs.remove(mibName);
  }

  public void addMib(MibDefinition aMib) {
    this.mibs.put(aMib.getName(), aMib);
  }

  public Collection<MibDefinition> getMibs() {
    return this.mibs.values();
  }

  public Set<String> getMibNames() {
    return this.mibs.keySet();
  }

  public boolean isEqualOrLessThan(KnownOid anOid) {
    return compareTo(anOid) <= 0;
  }

  public boolean isGreatrThan(KnownOid anOid) {
    return compareTo(anOid) > 0;
  }

  public boolean isGreaterThan(OID anOid) {
    return compareTo(anOid) > 0;
  }

  private int compareTo(KnownOid anOid) {
    return compareTo(anOid.getOid());
  }

  private int compareTo(OID anOid) {
    return this.oid.compareTo(anOid);
  }
}
