// Stand-in for the Month enumeration of the BACnet4J stack (not served by any registry): the month
// of a BACnet date, with the special values for odd, even and unspecified months.
package com.serotonin.bacnet4j.enums;

public enum Month
{
  JANUARY(1), FEBRUARY(2), MARCH(3), APRIL(4), MAY(5), JUNE(6), JULY(7), AUGUST(8), SEPTEMBER(9), OCTOBER(10), NOVEMBER(11), DECEMBER(12), ODD_MONTHS(13), EVEN_MONTHS(14), UNSPECIFIED(255);
  
  private final byte id;
  
  Month(int id)
  {
    this.id = (byte) id;
  }
  
  public byte getId()
  {
    return id;
  }
  
  /**
   * The month of the id; an unknown id gives UNSPECIFIED.
   */
  public static Month valueOf(byte id)
  {
    for (Month m : values())
    {
      if (m.id == id)
      {
        return m;
      }
    }
    return UNSPECIFIED;
  }
  
  /**
   * The month of a java.util.Calendar month (0 for January).
   */
  public static Month valueOfCalendarMonth(int calendarMonth)
  {
    return valueOf((byte) (calendarMonth + 1));
  }
}
