// Stand-in for the Primitive class of the BACnet4J stack (not served by any registry): the base of
// the BACnet application data types (null, boolean, numbers, strings, dates, enumerations).
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.constructed.BaseType;

public abstract class Primitive extends BaseType
{
  private static final long serialVersionUID = 1L;
}
