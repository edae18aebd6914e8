/*
 * Builds ASCII transliteration tables for all 65536 char values with Junidecode, keeping only the
 * high-byte pages that have at least one non-empty entry. getInstance creates the single instance
 * under a lock on its first call, and every later call returns that same instance.
 */
package com.renretec.linkserver.util.nameconverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.gcardone.junidecode.Junidecode;

/**
 * ASCII transliteration tables: the key is the high byte of a character, the value holds 256
 * transliterations indexed by its low byte ("" where there is none).
 */
public class Characters
{
  private static Characters instance;
  
  private final Map<Integer, String[]> charactersMap;
  
  private Characters()
  {
    Map<Integer, String[]> map = new HashMap<Integer, String[]>();
    
    for (int h = 0; h < 256; h++)
    {
      String[] table = new String[256];
      boolean empty = true;
      
      for (int l = 0; l < 256; l++)
      {
        // For example, h 1 and l 2 give char 0x0102, whose entry sits at index 2 of page 1.
        char c = (char) (h << 8 | l);
        // A surrogate is not a character on its own, so it gets "" instead of a lookup.
        table[l] = Character.isSurrogate(c) ? "" : Junidecode.unidecode(String.valueOf(c)).trim();
        empty &= table[l].isEmpty();
      }
      
      if (!empty)
      {
        map.put(h, table);
      }
    }
    
    // A page missing from the map has no transliteration for any of its characters.
    charactersMap = Collections.unmodifiableMap(map);
  }
  
  public static synchronized Characters getInstance()
  {
    if (instance == null)
    {
      instance = new Characters();
    }
    return instance;
  }
  
  public Map<Integer, String[]> getCharactersMap()
  {
    return charactersMap;
  }
}
