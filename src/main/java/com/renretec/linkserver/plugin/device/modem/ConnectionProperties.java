/*
 * Adds nothing to the default connection properties: the no-argument constructor keeps their
 * defaults and the other fills them from a DataRecord.
 */
package com.renretec.linkserver.plugin.device.modem;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.communication.DefaultConnectionProperties;

/**
 * The modem's connection properties: the common TCP, UDP or serial settings of FORMAT.
 */
public class ConnectionProperties extends DefaultConnectionProperties
{
  public ConnectionProperties()
  {
    super();
  }
  
  public ConnectionProperties(DataRecord data)
  {
    super(data);
  }
}
