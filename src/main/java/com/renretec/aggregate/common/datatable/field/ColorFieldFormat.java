/*
 * Converts field values between java.awt.Color and hex text. Reading accepts an optional "#" or
 * "0x" prefix with six or eight hex digits, or else a decimal int. Integer objects go through
 * toColor.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

import java.awt.Color;

/**
 * Colors are written "#RRGGBB", or "#RRGGBBAA" when not opaque.
 */
public class ColorFieldFormat extends FieldFormat<Color>
{
  public ColorFieldFormat(String name)
  {
    super(name);
  }
  
  @Override
  public char getType()
  {
    return COLOR_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return Color.class;
  }
  
  @Override
  public Color getNotNullDefault()
  {
    return Color.BLACK;
  }
  
  @Override
  public String valueToString(Color value)
  {
    if (value == null)
    {
      return null;
    }
    String s = String.format("#%02X%02X%02X", value.getRed(), value.getGreen(), value.getBlue());
    if (value.getAlpha() != 255)
    {
      // Alpha is appended last, so red at alpha 128 becomes "#FF000080".
      s += String.format("%02X", value.getAlpha());
    }
    return s;
  }
  
  @Override
  public Color valueFromString(String value)
  {
    if (value == null)
    {
      return null;
    }
    String v = value.trim();
    if (v.startsWith("#"))
    {
      v = v.substring(1);
    }
    else if (v.startsWith("0x") || v.startsWith("0X"))
    {
      v = v.substring(2);
    }
    try
    {
      if (v.length() == 6)
      {
        return new Color(Integer.parseInt(v, 16));
      }
      if (v.length() == 8)
      {
        long rgba = Long.parseLong(v, 16);
        // Eight digits are read as RRGGBBAA, so "FF000080" gives red 255, green 0, blue 0 and
        // alpha 128. A long is used because such values exceed the int range.
        return new Color((int) (rgba >> 24) & 0xFF, (int) (rgba >> 16) & 0xFF, (int) (rgba >> 8) & 0xFF, (int) rgba & 0xFF);
      }
      // Any other length is read as a decimal int of the whole trimmed input, so "16711680" gives
      // opaque red. A prefixed text of the wrong length fails here and is reported as an illegal
      // color.
      return toColor(Integer.parseInt(value.trim()));
    }
    catch (NumberFormatException ex)
    {
      throw new IllegalArgumentException("Illegal color: " + value);
    }
  }
  
  /**
   * An int without alpha bits is an opaque RGB value.
   */
  public static Color toColor(int value)
  {
    // The alpha flag is set only when the top byte is non-zero, so 0x00FF0000 gives opaque red
    // while 0x80FF0000 keeps alpha 128.
    return new Color(value, (value >>> 24) != 0);
  }
  
  @Override
  protected Color convertValue(Object value)
  {
    if (value == null || value instanceof Color)
    {
      return (Color) value;
    }
    if (value instanceof Number)
    {
      return toColor(((Number) value).intValue());
    }
    return valueFromString(value.toString());
  }
}
