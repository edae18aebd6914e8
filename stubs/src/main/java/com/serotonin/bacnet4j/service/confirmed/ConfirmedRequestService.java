// Stand-in for the ConfirmedRequestService class of the BACnet4J stack (not served by any
// registry): a request a device must answer; its parameters are the fields of each subclass.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.type.constructed.BaseType;

/**
 * Unlike in BACnet4J, this stub declares no handle method, so a request cannot be served here.
 */
public abstract class ConfirmedRequestService extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  /**
   * The number of the BACnet confirmed service.
   */
  public abstract byte getChoiceId();
}
