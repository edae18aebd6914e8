/*
 * Builds a map from every ISO 639 language code known to the JVM to that language's English name,
 * sorted by code through the TreeMap.
 */
package com.renretec.aggregate.common.data;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Languages offered to users: language code to its name.
 */
public class Locales
{
  public static Map<String, String> getSelectionValues()
  {
    Map<String, String> res = new TreeMap<String, String>();
    for (String lang : Locale.getISOLanguages())
    {
      res.put(lang, new Locale(lang).getDisplayLanguage(Locale.ENGLISH));
    }
    return res;
  }
}
