package com.renretec.linkserver.plugin.context.queries.sql;

import java.util.TreeSet;

/**
 * Applies several non-overlapping substring replacements, all given in source-string positions, in
 * a single pass.
 */
public class StringReplacementHelper
{

  /**
   * Sorted by start so replace can walk left to right and keep a running length offset.
   */
  private final TreeSet<StringReplacementHelper.Replacement> replacements = new TreeSet();

  /**
   * Creates and adds a replacement to the internal list. Replacement points are
   * always considered to be in the source string, not in the string with the
   * previously applied replacements.
   *
   * @param start Starting position to replace.
   * @param end Ending position to replace.
   * @param with String, with which the substring between start and end will be
   * replaced.
   */
  public void addReplacement(int start, int end, String with)
  {
    StringReplacementHelper.Replacement newReplacement = new StringReplacementHelper.Replacement(start, end, with);
    for (StringReplacementHelper.Replacement r : replacements)
    {
      if (newReplacement.intersects(r))
      {
        // Bounds are inclusive here, so ranges that only touch, such as (0,5) and (5,8), also
        // count as intersecting.
        throw new IllegalArgumentException("Replacement " + newReplacement + " intersects with " + r);
      }
    }
    replacements.add(newReplacement);
  }

  /**
   * shift holds the total length change so far. Example: replacing (2,4) with "xyz" in "abcdef"
   * gives "abxyzef" and shift 1, so a later (5,6) is applied at (6,7).
   */
  public String replace(String s)
  {
    int shift = 0;
    for (StringReplacementHelper.Replacement r : replacements)
    {
      int beg = shift + r.start;
      int end = shift + r.end;
      String begStr = s.substring(0, beg);
      String endStr = s.substring(end);
      s = begStr + r.replacement + endStr;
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
        throw new IllegalArgumentException(end + "<=" + start);
      }
      this.start = start;
      this.end = end;
      this.replacement = with;
    }

    public boolean intersects(StringReplacementHelper.Replacement r)
    {
      // Uses inclusive bounds on both ends, which is stricter than the end-exclusive substring
      // used in replace.
      return start <= r.end && end >= r.start;
    }

    @Override
    public boolean equals(Object o)
    {
      StringReplacementHelper.Replacement r = (StringReplacementHelper.Replacement) o;
      return start == r.start && end == r.end;
    }

    @Override
    public int compareTo(Object o)
    {
      StringReplacementHelper.Replacement r = (StringReplacementHelper.Replacement) o;
      // Ordering looks only at start; since overlapping or touching ranges are rejected first, no
      // two stored entries share a start.
      return start - r.start;
    }

    @Override
    public String toString()
    {
      return replacement + "(" + start + ", " + end + ")";
    }
  }
}
