package com.renretec.aggregate.extensions.services;

import com.renretec.aggregate.common.services.ExtensionService;

import java.util.logging.Level;

import org.jinterop.dcom.common.JISystem;

public class ExtensionServiceImpl implements ExtensionService
{

  public void initialize()
  {
    // Only warnings and more severe messages from j-Interop are logged.
    JISystem.getLogger().setLevel(Level.WARNING);
    JISystem.setAutoRegisteration(true);
  }

}
