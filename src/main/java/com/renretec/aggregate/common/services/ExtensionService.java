package com.renretec.aggregate.common.services;

/**
 * The extensions (third party protocol libraries), where they are installed: found through
 * ServiceHelper.
 */
public interface ExtensionService
{
  /**
   * Sets up the extensions; called once logging has started.
   */
  void initialize();
}
