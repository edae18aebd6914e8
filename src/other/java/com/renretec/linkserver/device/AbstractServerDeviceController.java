/*
 * Base device controller that keeps its type identifiers and the device context passed to install.
 * Its uninstall, start and stop hooks are empty, and it supplies no icon; subclasses override
 * these.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.ServerDeviceController;

public abstract class AbstractServerDeviceController implements ServerDeviceController {
  private String type;
  private String typeName;

  private DeviceContext deviceContext;

  public AbstractServerDeviceController(String type, String typeName) {
    this.type = type;
    this.typeName = typeName;
  }

  @Override
  public void install(DeviceContext deviceContext) throws ContextException {
    this.deviceContext = deviceContext;
  }

  @Override
  public void uninstall() throws ContextException {
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getTypeName() {
    return typeName;
  }

  @Override
  public String getDeviceIconId() {
    return null;
  }

  /**
   * Null until install has been called.
   */
  protected DeviceContext getDeviceContext() {
    return deviceContext;
  }

  /**
   * Derived from the type, so type "snmp" yields the group name "snmpGroup".
   */
  public String getGroupName() {
    return getType() + "Group";
  }
}
