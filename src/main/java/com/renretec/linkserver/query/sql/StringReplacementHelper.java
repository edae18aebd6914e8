/*
 * Collects substring replacements, given as offsets into the original string, and applies them all
 * in one pass, shifting later offsets by the length change of earlier ones; overlapping ranges are
 * refused.
 */
package com.renretec.linkserver.query.sql;

import java.util.TreeSet;

class StringReplacementHelper
{
  private TreeSet<Replacement> replacements = new TreeSet<Replacement>();
  
  /**
   * Ranges that only share a boundary index also count as intersecting: adding (3,5) after (1,3)
   * is rejected.
   */
  public void addReplacement(int start, int end, String with)
  {
    Replacement newReplacement = new Replacement(start, end, with);
    for (Replacement r : replacements)
    {
      if (newReplacement.intersects(r))
      {
        throw new IllegalArgumentException(
            new StringBuilder().append("Replacement ").append(newReplacement).append(" intersects with ")
                .append(r).toString());
      }
    }
    replacements.add(newReplacement);
  }
  
  /**
   * Replacements are applied in ascending start order, and shift holds the net length change so
   * far. Example: with s = abcdef, (1,3)->X and (4,5)->YY, the first gives aXdef and shift -1,
   * then the second uses 3..4 and gives aXdYYf.
   */
  public String replace(String s)
  {
    int shift = 0;
    for (Replacement r : replacements)
    {
      int beg = shift + r.start;
      int end = shift + r.end;
      String begStr = s.substring(0, beg);
      String endStr = s.substring(end);
      s = new StringBuilder().append(begStr).append(r.replacement).append(endStr).toString();
      shift += -(end - beg) + r.replacement.length();
    }
    
    return s;
  }
  
  private class Replacement implements Comparable
  {
    int start;
    int end;
    String replacement;
    
    public Replacement(int start, int end, String with)
    {
      if (end <= start)
      {
        throw new IllegalArgumentException(new StringBuilder().append(end).append("<=").append(start)
            .toString());
      }
      this.start = start;
      this.end = end;
      this.replacement = with;
    }
    
    public boolean intersects(Replacement r)
    {
      if (((start >= r.start) && (start <= r.end)) || ((end >= r.start) && (end <= r.end))
          || ((r.start >= start) && (r.start <= end)))
        return true;
      return false;
    }
    
    public boolean equals(Object o)
    {
      Replacement r = (Replacement)o;
      if ((start == r.start) && (end == r.end))
        return true;
      return false;
    }
    
    public int compareTo(Object o)
    {
      Replacement r = (Replacement)o;
      // Because ordering uses start alone, the TreeSet treats two replacements with the same start
      // as one element.
      return start - r.start;
    }
    
    public String toString()
    {
      return new StringBuilder().append(replacement).append("(").append(start).append(", ").append(end)
          .append(")").toString();
    }
  }
}
