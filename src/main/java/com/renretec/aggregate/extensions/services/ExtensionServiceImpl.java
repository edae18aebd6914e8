/*
 * Initializes the extension service by turning on j-Interop automatic registration and limiting
 * org.jinterop logging to warnings and above.
 */
package com.renretec.aggregate.extensions.services;

import com.renretec.aggregate.common.services.ExtensionService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jinterop.dcom.common.JISystem;

public class ExtensionServiceImpl implements ExtensionService
{

  public void initialize()
  {
    JISystem.setAutoRegisteration(true);
    Logger.getLogger("org.jinterop").setLevel(Level.WARNING);
  }

}
