// Stand-in for the BaseType class of the BACnet4J stack (not served by any registry): the common
// base of the primitive and constructed values.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

public abstract class BaseType extends Encodable
{
  private static final long serialVersionUID = 1L;
}
