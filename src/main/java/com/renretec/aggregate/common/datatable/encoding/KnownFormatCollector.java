/*
 * Per-peer bookkeeping in one synchronized map from format ID to a marked flag, where presence
 * alone means known.
 */
package com.renretec.aggregate.common.datatable.encoding;

import java.util.HashMap;
import java.util.Map;

/**
 * The format IDs a peer has received. A format is sent as its bare ID only once it is known and
 * marked, i.e. the peer confirmed it has learnt it.
 */
public class KnownFormatCollector
{
  private final Map<Integer, Boolean> formats = new HashMap<Integer, Boolean>();
  
  public synchronized boolean isKnown(Integer id)
  {
    // A null ID is never known.
    return id != null && formats.containsKey(id);
  }
  
  public synchronized boolean isMarked(Integer id)
  {
    Boolean marked = id != null ? formats.get(id) : null;
    return marked != null && marked;
  }
  
  public synchronized void makeKnown(Integer id, boolean marked)
  {
    Boolean old = formats.get(id);
    // Marking is sticky: makeKnown(5, true) followed by makeKnown(5, false) leaves 5 marked.
    formats.put(id, marked || (old != null && old));
  }
  
  public synchronized void markAll()
  {
    for (Map.Entry<Integer, Boolean> en : formats.entrySet())
    {
      en.setValue(Boolean.TRUE);
    }
  }
}
