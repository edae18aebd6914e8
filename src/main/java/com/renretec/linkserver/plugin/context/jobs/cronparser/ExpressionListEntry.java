/*
 * Holds one item of a cron field list: a single value, a range up to endValue, and an optional
 * increment. A null value stands for '*', and toString writes the item back in cron syntax.
 */
package com.renretec.linkserver.plugin.context.jobs.cronparser;

public class ExpressionListEntry
{

  public static final String ALL_CHARACTER = "*";
  public static final String LIST_CHARACTER = ",";
  public static final String RANGE_CHARACTER = "-";
  public static final String INCREMENT_CHARACTER = "/";

  private Integer value;
  private Integer endValue;
  private Integer increment;

  public Integer getValue()
  {
    return this.value;
  }

  public Integer getEndValue()
  {
    return this.endValue;
  }

  public boolean isRange()
  {
    return endValue != null;
  }

  public Integer getIncrement()
  {
    return this.increment;
  }

  /**
   * Both setters reject an end that is not strictly above the start. So '5-5' or '7-3' fail when
   * setEndValue runs after setValue, which is the order parseEntry uses.
   */
  public void setValue(Integer value)
  {
    if (endValue != null && value != null && endValue <= value)
    {
      throw new IllegalArgumentException("value is >= endValue");
    }

    this.value = value;
  }

  public void setEndValue(Integer endValue)
  {
    if (endValue != null && value != null && endValue <= value)
    {
      throw new IllegalArgumentException("endValue is <= value");
    }

    this.endValue = endValue;
  }

  public void setIncrement(Integer increment)
  {
    this.increment = increment;
  }

  @Override
  public String toString()
  {
    // With no value, endValue and increment are not printed at all.
    if (this.value == null)
    {
      return ALL_CHARACTER;
    }

    StringBuffer s = new StringBuffer();
    s.append(value);

    if (endValue != null)
    {
      s.append(RANGE_CHARACTER);
      s.append(endValue);
    }

    // For example, value 0 with increment 5 gives '0/5', and value 0 with endValue 5 instead gives
    // '0-5'.
    if (increment != null)
    {
      s.append(INCREMENT_CHARACTER);
      s.append(increment);
    }

    return s.toString();
  }
}
