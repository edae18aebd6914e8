/*
 * Read-only accessors that describe how a device is reached; which of them matter depends on
 * getMode(), and the serial line settings are plain ints whose meaning is not fixed here.
 */
package com.renretec.aggregate.common.communication;

/**
 * Where and how a device is reached: mode 0 is TCP (address and port), 1 is UDP, 2 is a serial
 * port (port name and line settings). The timeout is in milliseconds.
 */
public interface ConnectionProperties
{
  public int getMode();
  
  public String getAddress();
  
  public int getPort();
  
  public String getPortName();
  
  public int getBaudRate();
  
  public int getFlowControlIn();
  
  public int getFlowControlOut();
  
  public int getDatabits();
  
  public int getStopbits();
  
  public int getParity();
  
  public long getTimeout();
}
