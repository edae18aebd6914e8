/*
 * Decodes OPC DA quality words: bits 6-7 hold the major quality, the lower six bits the substatus
 * and limit. getQualityString joins the CODES text for the value without its limit bits with the
 * LIMITS text.
 */
package com.renretec.linkserver.plugin.device.opc;

import java.util.HashMap;
import java.util.Map;

public class ItemQuality {
 
  public static final int BAD = 0;
  public static final int UNCERTAIN = 1;
  public static final int GOOD = 3;  
 
  private static final Map<Integer, String> CODES = new HashMap<>();
  private static final Map<Integer, String> LIMITS = new HashMap<>();
  
  static {
    CODES.put(0, "OPC Quality Bad/Non Specific");
    CODES.put(4, "OPC Quality Bad/Configuration Error");
    CODES.put(8, "OPC Quality Bad/Not Connected");
    CODES.put(12, "OPC Quality Bad/Device Failure");
    CODES.put(16, "OPC Quality Bad/Sensor Failure");
    CODES.put(20, "OPC Quality Bad/Last Known Value");
    CODES.put(24, "OPC Quality Bad/Comm Failure");
    CODES.put(28, "OPC Quality Bad/Out of Service");
    CODES.put(64, "OPC Quality Uncertain/Non Specific");
    CODES.put(68, "OPC Quality Uncertain/Last Usable Value");
    CODES.put(80, "OPC Quality Uncertain/Sensor Not Accurate");
    CODES.put(84, "OPC Quality Uncertain/Engineering Units Exceeded");
    CODES.put(88, "OPC Quality Uncertain/Sub Normal");
    CODES.put(192, "OPC Quality Good/Non Specific");
    CODES.put(216, "OPC Quality Good/Local Override");
    CODES.put(255, "OPC No Quality/No Value");
    
    LIMITS.put(0, "/Not Limited");
    LIMITS.put(1, "/Low Limited");
    LIMITS.put(2, "/High Limited");
    LIMITS.put(3, "/Constant");
  }
  
  public static boolean isLocalOverride(int quality) {
    // Masking with 0xfc drops the two limit bits before comparing with the Good/Local Override
    // code 216.
    return (quality & 0xfc) == 216;
  }
  
  public static int getMajorQuality(int quality) {
    // For example, 192 gives 3 (GOOD), and 68 gives 1 (UNCERTAIN).
    return (quality & 0xc0) >> 6;
  }

  public static String getQualityString(int quality) {
    // For example, 86 splits into 84 and limit 2, giving "OPC Quality Uncertain/Engineering Units
    // Exceeded/High Limited"; an unmatched code returns text containing the raw quality value.
    int unlimited = quality & 0xfc;
    int limit = quality & 3;
    if (CODES.containsKey(unlimited)) {
      String qs = CODES.get(unlimited);
      if (LIMITS.containsKey(limit)) {
        qs += LIMITS.get(limit);
      }
      return qs;
    } else {
      return "Uknnown OPC Quality: " + quality;
    }
  }
  
}
