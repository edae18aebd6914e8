/*
 * Single-method callback that implementers supply to receive a shutdown notification.
 */
package com.renretec.aggregate.client.gui;

public interface ShutdownListener
{
  public void shutdown();
}
