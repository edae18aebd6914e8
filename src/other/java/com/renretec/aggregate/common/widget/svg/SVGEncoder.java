package com.renretec.aggregate.common.widget.svg;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * SVGEncoder used to encode Aggregate {@link com.renretec.aggregate.common.datatable.DataTable}<br>
 * to HTML (String) representation<br>
 * Each Encoder has a field {@link #type} which holds the matching field format type.
 */
public enum SVGEncoder
{

  /**
   * Encodes a {@link java.awt.Color} as #RRGGBB hex
   */
  COLOR(String.valueOf('C'))
      {
        protected String toHTMLImpl(DataTable value) throws DataTableException
        {
          Color color = (Color) SVGUtils.beanFromTable(value);
          String result = null;
          if (color != null)
          {
            // Force a full alpha byte so the hex string always has 8 digits
            String hexColor = Integer.toHexString(color.getRGB() | 0xFF000000);
            // Drops the alpha pair and keeps lowercase hex: red 0xFFFF0000 becomes "ffff0000",
            // then "#ff0000".
            result = '#' + hexColor.substring(2, hexColor.length());
          }
          return result;
        }
      },

  FLOAT(String.valueOf('F'))
      {
        protected String toHTMLImpl(DataTable value) throws DataTableException
        {
          Float f = (Float) SVGUtils.beanFromTable(value);
          // Six decimal places with a dot separator: 1.5 gives "1.500000".
          return f != null ? String.format(Locale.ROOT, "%f", f) : null;
        }
      },

  /**
   * INTEGER and STRING use the default toString encoding.
   */
  INTEGER(String.valueOf('I')),

  STRING(String.valueOf('S'));

  private final String type;

  /**
   * Substitutes the raw value for {0}: pattern "{0}px" with "12" gives "12px". A null raw value or
   * an empty pattern returns the raw value unchanged.
   */
  public static String patternIfNeeded(String rawValue, AGGParameter parameter)
  {
    return rawValue != null && !StringUtils.isEmpty(parameter.getPattern())
        ? MessageFormat.format(parameter.getPattern(), rawValue)
        : rawValue;
  }

  SVGEncoder(String type)
  {
    this.type = type;
  }

  public String type()
  {
    return type;
  }

  /**
   * Encodes the value and applies the parameter's pattern, if any.
   *
   * @param value - value to encode to String
   * @return string representation of the data table, or null on error
   */
  public String toHTML(DataTable value, final AGGParameter parameter)
  {
    // Returns null when the table cannot be read, after logging the error.
    try
    {
      final String rawValue = toHTMLImpl(value);
      return patternIfNeeded(rawValue, parameter);
    }
    catch (DataTableException e)
    {
      Logger.getLogger("ag.widgets").error(e.getMessage(), e);
      return null;
    }
  }

  protected String toHTMLImpl(DataTable value) throws DataTableException
  {
    Object o = SVGUtils.beanFromTable(value);
    return o == null ? null : o.toString();
  }
}
