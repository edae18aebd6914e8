/*
 * Declares one factory method that builds an AggreGateDeviceController for a given
 * AggreGateDevice.
 */
package com.renretec.aggregate.client.device;

import com.renretec.aggregate.common.protocol.AggreGateDevice;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;

public interface DeviceControllerFactory {
    
    public AggreGateDeviceController createDeviceController(AggreGateDevice device);
    
}
