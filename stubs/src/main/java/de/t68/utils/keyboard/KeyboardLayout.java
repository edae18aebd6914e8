// Stand-in for an on-screen keyboard component: the keys of one language, row by row, plain and shifted.
package de.t68.utils.keyboard;

import java.util.Locale;

public class KeyboardLayout
{
  private final String name;
  private final Locale locale;
  private final String[] rows;
  private final String[] shiftedRows;

  public KeyboardLayout(String name, Locale locale, String[] rows, String[] shiftedRows)
  {
    this.name = name;
    this.locale = locale;
    this.rows = rows;
    this.shiftedRows = shiftedRows;
  }

  public String getName()
  {
    return name;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public String[] getRows()
  {
    return rows;
  }

  public String[] getShiftedRows()
  {
    return shiftedRows;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
