/*
 * Holds one comma-separated item of the day-of-week field, adding to the base entry a last flag,
 * an optional count after '#', and a not-specified state. toString rebuilds the item's text, so
 * '6L' and '6#3' print back unchanged.
 */
package com.renretec.linkserver.plugin.context.jobs.cronparser;

public class DayOfWeekListEntry extends ExpressionListEntry
{

  public static final String NOT_SPECIFIED_CHARACTER = "?";
  public static final String LAST_FLAG_CHARACTER = "L";
  public static final String COUNT_CHARACTER = "#";

  private boolean last;
  private Integer count;
  private boolean notSpecified;

  public void setLast(boolean last)
  {
    this.last = last;
    this.notSpecified = false;
  }

  public void setCount(Integer count)
  {
    this.count = count;
    this.notSpecified = false;
  }

  /**
   * Clears count and last even when passed false, so calling it after setLast or setCount discards
   * those.
   */
  public void setNotSpecified(boolean notSpecified)
  {
    this.notSpecified = notSpecified;
    this.count = null;
    this.last = false;
  }

  public boolean isLast()
  {
    return last;
  }

  public Integer getCount()
  {
    return count;
  }

  public boolean isNotSpecified()
  {
    return notSpecified;
  }

  @Override
  public String toString()
  {
    if (notSpecified)
    {
      return NOT_SPECIFIED_CHARACTER;
    }

    StringBuffer s = new StringBuffer(super.toString());
    if (s.length() == 0)
    {
      return "?";
    }
    
    // A bare 'L' has no value, so the base text is '*'. That character is dropped so the item
    // prints as 'L', not '*L'.
    if (last)
    {
      if (s.toString().equals("*"))
      {
        s.deleteCharAt(0);
      }

      s.append(LAST_FLAG_CHARACTER);
    }

    if (count != null)
    {
      s.append(COUNT_CHARACTER);
      s.append(count);
    }

    return s.toString();
  }
}
