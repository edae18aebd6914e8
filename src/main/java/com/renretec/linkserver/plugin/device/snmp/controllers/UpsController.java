/*
 * Defines the UPS device controller, passing its type key and the Lres string for "ups" to the
 * base constructor.
 */
package com.renretec.linkserver.plugin.device.snmp.controllers;

import com.renretec.linkserver.device.AbstractServerDeviceController;
import com.renretec.linkserver.plugin.device.snmp.Lres;

public class UpsController extends AbstractServerDeviceController {

  public static final String TYPE = "ups";

  public UpsController() {
    super(TYPE, Lres.get().getString("ups"));
  }
}
