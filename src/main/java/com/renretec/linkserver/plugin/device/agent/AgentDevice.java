/*
 * Agent device whose static type label and id are set once at class load, and whose description
 * repeats its name.
 */
package com.renretec.linkserver.plugin.device.agent;

import com.renretec.aggregate.common.protocol.AggreGateDevice;

public class AgentDevice extends AggreGateDevice
{
  
  /**
   * Assigns the inherited static type and id fields when the class loads, before any instance
   * exists.
   */
  static
  {
    type = Lres.get().getString("agent");
    id = "agent";
  }
  
  public AgentDevice(String name)
  {
    super(name);
    // The description is set to the same name passed to the superclass constructor.
    setDescription(name);
  }
}
