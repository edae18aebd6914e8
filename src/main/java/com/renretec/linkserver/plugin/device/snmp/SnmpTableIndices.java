/*
 * Holds the INDEX list of the table entry above a MIB symbol and tells whether an SNMP entity's
 * OID names one of those indices.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.ArrayList;
import java.util.Iterator;

import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpIndex;
import net.percederberg.mibble.snmp.SnmpObjectType;

/**
 * Array-based SNMP indices wrapper
 */
public class SnmpTableIndices
{
  ArrayList indicesArray;
  
  public SnmpTableIndices(MibValueSymbol aMibValueSymbol) 
  {
    // Takes the index list from the SNMP object type of the parent returned by getRealParentOf.
    this.indicesArray = 
      ((SnmpObjectType)
        SnmpVariableUtils.getRealParentOf(
            aMibValueSymbol).getType()
            ).getIndex();
  }
  
  private boolean contains(String oidString)
  {
    Iterator iterator = indicesArray.iterator();
    while (iterator.hasNext())
    {
      Object untypedIndex = iterator.next();
      SnmpIndex index = (SnmpIndex)untypedIndex;
      String indexString = index.toString();
      
      if (oidString.equals(indexString) 
          || oidString.startsWith(indexString + '.'))
      {
        return true;
      }
    }
    
    return false;
  }
  
  public boolean contains(SnmpEntity anSnmpEntity)
  {
    return this.contains(anSnmpEntity.getOid());
  }
}
