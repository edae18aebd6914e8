/*
 * Holds the codes as int constants.
 */
package com.renretec.aggregate.common.util;

/**
 * Quality codes of values read from devices, as OPC defines them: the two top bits of the low
 * byte tell bad (00), uncertain (01) or good (11), the next four bits the reason.
 */
public class Quality
{
  /**
   * These are bad codes (top bits 00), with reasons 1, 2 and 3 in bits 2 to 5.
   */
  public static final int BAD_CONFIGURATION_ERROR = 0x04;
  public static final int BAD_NOT_CONNECTED = 0x08;
  public static final int BAD_DEVICE_FAILURE = 0x0C;
  
  /**
   * The top bits are 11, with reason 0.
   */
  public static final int GOOD_NON_SPECIFIC = 0xC0;
}
