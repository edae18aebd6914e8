/*
 * A single shared instance keeps one counter per base name. makeUniqueName increments it under the
 * instance lock, so concurrent callers never receive the same name. Counters only grow; nothing
 * resets them.
 */
package com.renretec.aggregate.client.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes frame keys that are unique within the client by numbering the uses of each base name.
 */
public class UniqueFrameNameMaker
{
  private static final UniqueFrameNameMaker INSTANCE = new UniqueFrameNameMaker();
  
  private final Map<String, Integer> counters = new HashMap<String, Integer>();
  
  public static UniqueFrameNameMaker getInstance()
  {
    return INSTANCE;
  }
  
  /**
   * The base name followed by the next number for it, e.g. devicebrowser1, devicebrowser2.
   */
  public synchronized String makeUniqueName(String base)
  {
    Integer n = counters.get(base);
    // The first use of a base gives 1, so "editor" yields editor1, then editor2 on the next call.
    n = n == null ? 1 : n + 1;
    counters.put(base, n);
    return base + n;
  }
}
