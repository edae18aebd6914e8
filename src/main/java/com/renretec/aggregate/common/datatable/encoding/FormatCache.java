/*
 * Shared registry that gives each distinct format one integer ID, kept in two maps that every
 * mutating method updates together. The text from encode is the key, so formats that encode alike
 * share an ID. All direct map access is synchronized, and resolve combines the synchronized get
 * and put for formats that arrive from a peer.
 */
package com.renretec.aggregate.common.datatable.encoding;

import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers the formats exchanged with peers: each distinct format (by its text) gets one ID.
 */
public class FormatCache
{
  private final String name;
  private final Map<Integer, TableFormat> byId = new HashMap<Integer, TableFormat>();
  private final Map<String, Integer> byText = new HashMap<String, Integer>();
  /**
   * Local IDs start at 1, and put raises this past any ID a peer gives: put(7, f) moves it to 8.
   */
  private int nextId = 1;
  
  public FormatCache()
  {
    this(null);
  }
  
  public FormatCache(String name)
  {
    this.name = name;
  }
  
  public String getName()
  {
    return name;
  }
  
  public synchronized TableFormat get(int id)
  {
    return byId.get(id);
  }
  
  /**
   * The ID of an equal format already cached, else caches this one.
   */
  public synchronized Integer addIfNotExists(TableFormat format)
  {
    Integer id = byText.get(format.encode());
    // add repeats the lookup, so both methods return the existing ID for an equal format.
    return id != null ? id : add(format);
  }
  
  public synchronized Integer add(TableFormat format)
  {
    String text = format.encode();
    Integer existing = byText.get(text);
    if (existing != null)
    {
      return existing;
    }
    Integer id = nextId++;
    put(id, format);
    return id;
  }
  
  /**
   * Caches a format under an ID given by a peer.
   */
  public synchronized void put(int id, TableFormat format)
  {
    byId.put(id, format);
    // Putting an already cached format text under a new ID moves the text key to that ID, while
    // the old ID still maps to its format.
    byText.put(format.encode(), id);
    if (id >= nextId)
    {
      nextId = id + 1;
    }
  }
  
  /**
   * A format a peer sent: one sent with its ID is cached under it, a bare ID is taken from the cache.
   */
  public TableFormat resolve(TableFormat format)
  {
    Integer id = format.getId();
    if (id == null)
    {
      return format;
    }
    // An ID with no fields is read as a bare reference, so a format whose field list really is
    // empty is looked up as well.
    if (format.getFieldCount() == 0)
    {
      TableFormat cached = get(id);
      if (cached == null)
      {
        throw new IllegalStateException("Format with ID " + id + " is not in cache");
      }
      return cached;
    }
    put(id, format);
    return format;
  }
  
  /**
   * The cached format equal to this one, or the format itself when none is cached.
   */
  public synchronized TableFormat getCachedVersion(TableFormat format)
  {
    Integer id = byText.get(format.encode());
    return id != null ? byId.get(id) : format;
  }
  
  public synchronized Integer getId(TableFormat format)
  {
    return byText.get(format.encode());
  }
  
  public synchronized int size()
  {
    return byId.size();
  }
  
  public synchronized void clear()
  {
    // nextId is not reset, so IDs handed out after clearing continue from the previous counter.
    byId.clear();
    byText.clear();
  }
}
