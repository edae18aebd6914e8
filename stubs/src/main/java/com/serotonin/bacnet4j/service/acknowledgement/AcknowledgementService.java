// Stand-in for the AcknowledgementService class of the BACnet4J stack (not served by any registry):
// the answer of a device to a confirmed request.
package com.serotonin.bacnet4j.service.acknowledgement;

import com.serotonin.bacnet4j.type.constructed.BaseType;

public abstract class AcknowledgementService extends BaseType
{
  private static final long serialVersionUID = 1L;
}
