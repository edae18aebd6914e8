/*
 * Maps a number to an English country name; both come from the sorted list of ISO codes the
 * platform returns.
 */
package com.renretec.aggregate.common.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Countries offered to users: a number (the position of the ISO code in alphabetical order) to the
 * country's name.
 */
public class Countries
{
  public static Map<Integer, String> getSelectionValues()
  {
    Map<Integer, String> res = new LinkedHashMap<Integer, String>();
    String[] codes = Locale.getISOCountries();
    // Sorted in both methods, so a number from getSelectionValues names the same code in getCode;
    // number 0 is always the alphabetically first code.
    Arrays.sort(codes);
    for (int i = 0; i < codes.length; i++)
    {
      res.put(i, new Locale("", codes[i]).getDisplayCountry(Locale.ENGLISH));
    }
    return res;
  }
  
  public static String getCode(int country)
  {
    String[] codes = Locale.getISOCountries();
    Arrays.sort(codes);
    // A negative or too large number gives null.
    return country >= 0 && country < codes.length ? codes[country] : null;
  }
}
