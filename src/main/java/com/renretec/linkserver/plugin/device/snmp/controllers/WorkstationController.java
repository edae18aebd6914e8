/*
 * Defines the workstation device controller, giving the base class a fixed type key, a display
 * name read from Lres, and an icon.
 */
package com.renretec.linkserver.plugin.device.snmp.controllers;

import com.renretec.linkserver.device.AbstractServerDeviceController;
import com.renretec.linkserver.plugin.device.snmp.Lres;

public class WorkstationController extends AbstractServerDeviceController
{
  public static final String TYPE = "workstation";

  public WorkstationController()
  {
    super(TYPE, Lres.get().getString("workstation"));
  }

  @Override
  public String getDeviceIconId()
  {
    // The icon file is pc.svg, not the type key.
    return "pc.svg";
  }
}
