/*
 * Holds the OIDs collected from loaded MIBs, each a KnownOid listing the MIBs that declare it, in
 * OID order, plus a per-MIB index of OIDs. Callers add OID and MIB pairs, then call build to prune
 * OIDs and fill the per-MIB index. They then walk the map in order with first, removeFirst or
 * removeOidsEqualOrLessThan. The per-MIB index is filled only by build, so includesMib and
 * removeMibAndItsOids see only MIBs recorded there.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.linkserver.plugin.device.snmp.mib.MibDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.snmp4j.smi.OID;

public class OidRepository
{
  /**
   * A TreeMap, so firstKey and iteration follow OID.compareTo order.
   */
  private SortedMap<OID, KnownOid> oids;
  private Map<String, SortedSet<OID>> oidsByMibName = new HashMap();

  public OidRepository()
  {
    this.oids = new TreeMap();
  }

  /**
   * A repeated OID gets the MIB merged into its existing KnownOid, and the put just stores the
   * same instance again.
   */
  public void add(OID anOid, MibDefinition aMib) {
    KnownOid knownOid = this.oids.containsKey(anOid) ? this.oids.get(anOid) : new KnownOid(anOid);


    knownOid.addMib(aMib);




    add(knownOid);
  }

  /**
   * Creates and registers an empty set on first use of a MIB name.
   */
  private SortedSet<OID> getOids(String mibName)
  {
    if (this.oidsByMibName.containsKey(mibName)) {
      return (SortedSet)this.oidsByMibName.get(mibName);
    }
    TreeSet newOids = new TreeSet();
    this.oidsByMibName.put(mibName, newOids);
    return newOids;
  }

  private void add(KnownOid anKnownOid) {
    this.oids.put(anKnownOid.getOid(), anKnownOid);
  }

  public boolean isEmpty() {
    return this.oids.isEmpty();
  }

  /**
   * TreeMap.firstKey throws NoSuchElementException on an empty map, so check isEmpty first.
   */
  public KnownOid first() {
    return this.oids.get(this.oids.firstKey());
  }

  public KnownOid removeFirst() {
    KnownOid first = first();
    this.oids.remove(first.getOid());
    return first;
  }

  public KnownOid get(OID anOid) {
    return this.oids.get(anOid);
  }

  /**
   * Drops the index entry first, then strips the MIB from each recorded OID and deletes an OID
   * once no MIB is left on it. OIDs already removed are skipped, and an unrecorded MIB changes
   * nothing else.
   */
  public void removeMibAndItsOids(String mibName) {
    SortedSet<OID> oidsToRemove = (SortedSet)this.oidsByMibName.get(mibName);

    removeMib(mibName);

    if (oidsToRemove == null) {
      return;
    }
    for (OID each : oidsToRemove) {
      KnownOid oid = this.oids.get(each);
      if (oid == null)
      {


        continue;
      }
      oid.removeMib(mibName);

      if (oid.isUseful()) {
        continue;
      }
      this.oids.remove(each);
    }
  }

  public SortedSet<OID> removeMib(String mibName)
  {
    return (SortedSet)this.oidsByMibName.remove(mibName);
  }

  public Iterator<OID> oidsIterator() {
    return this.oids.keySet().iterator();
  }

  public boolean includesMib(String mibName) {
    return this.oidsByMibName.containsKey(mibName);
  }

  /**
   * Walks the OIDs in order and compares each one's MIB names with those of the one before. An OID
   * whose MIBs are all covered is dropped; otherwise it is recorded under each of its MIBs. For
   * A{m1}, B{m1}, C{m1,m2}, B is dropped and C is recorded under m1 and m2; the first OID is kept
   * but not indexed.
   */
  public void build() {
    Iterator oidItr = this.oids.values().iterator();
    if (!oidItr.hasNext()) {
      return;
    }
    Set currentMibs = new HashSet(((KnownOid)oidItr.next()).getMibNames());
    List<KnownOid> oidsToRemove = new LinkedList();

    while (oidItr.hasNext()) {
      KnownOid oid = (KnownOid)oidItr.next();
      Set<String> newMibs = oid.getMibNames();
      if (currentMibs.containsAll(newMibs))
      {
        oidsToRemove.add(oid);
      } else
      {
        for (String mibName : newMibs) {
          getOids(mibName).add(oid.getOid());
        }
      }
      currentMibs = newMibs;
    }

    // Removal waits until iteration ends, because removing from the TreeMap while iterating its
    // values would throw ConcurrentModificationException.
    for (KnownOid oid : oidsToRemove)
      this.oids.remove(oid.getOid());
  }

  public int size()
  {
    return this.oids.size();
  }

  /**
   * Ascending order lets the loop stop at the first greater OID; removal is deferred for the same
   * reason as in build.
   */
  public void removeOidsEqualOrLessThan(KnownOid anOid) {
    List<KnownOid> oidsToRemove = new LinkedList();
    for (KnownOid eachOid : this.oids.values()) {
      if (!eachOid.isEqualOrLessThan(anOid))
        break;
      oidsToRemove.add(eachOid);
    }

    for (KnownOid eachOid : oidsToRemove)
      remove(eachOid);
  }

  private void remove(KnownOid anOid)
  {
    this.oids.remove(anOid.getOid());
  }
}
