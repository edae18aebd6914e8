/*
 * Defines the router device controller, giving the base class a fixed type key, a display name
 * read from Lres, and an icon.
 */
package com.renretec.linkserver.plugin.device.snmp.controllers;

import com.renretec.linkserver.device.AbstractServerDeviceController;
import com.renretec.linkserver.plugin.device.snmp.Lres;

public class RouterController extends AbstractServerDeviceController
{
  public static final String TYPE = "router";

  public RouterController()
  {
    super(TYPE, Lres.get().getString("router"));
  }

  @Override
  public String getDeviceIconId()
  {
    // The icon file is router1.svg, not the type key.
    return "router1.svg";
  }
}
