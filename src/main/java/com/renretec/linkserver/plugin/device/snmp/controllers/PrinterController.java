/*
 * Defines the printer device controller, giving the base class a fixed type key, a display name
 * read from Lres, and an icon.
 */
package com.renretec.linkserver.plugin.device.snmp.controllers;

import com.renretec.linkserver.device.AbstractServerDeviceController;
import com.renretec.linkserver.plugin.device.snmp.Lres;

public class PrinterController extends AbstractServerDeviceController
{
  public static final String TYPE = "printer";

  public PrinterController()
  {
    super(TYPE, Lres.get().getString("printer"));
  }

  @Override
  public String getDeviceIconId()
  {
    // Icon file name handed to the base class.
    return "printer.svg";
  }

}
