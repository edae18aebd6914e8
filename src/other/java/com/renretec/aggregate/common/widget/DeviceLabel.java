/*
 * A bean describing a text label driven by an expression, with font, color, evaluation period and
 * horizontal and vertical alignment. Its static block builds a one-record table format with one
 * field per property. The fields carry localized descriptions, selection lists for the two
 * alignments, and defaults. The font default depends on the fonts installed on the machine running
 * that block. Instances are built from the format or from a data record, and clone replaces the
 * copy's font through FCFont.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceLabel extends AggreGateBean implements Cloneable, PublicCloneable
{
  public static String V_EXPRESSION = "expression";
  public static String V_FONT = "font";
  public static String V_FOREGROUND = "foreground";
  public static String V_PERIOD = "period";
  public static String V_VALIGNMENT = "verticalAlignment";
  public static String V_HALIGNMENT = "horizontalAlignment";
  
  /**
   * Vertical codes 0 to 4 and horizontal codes 5 to 7 share one numbering, so each alignment field
   * offers only its own subset as selection values.
   */
  public static int TOP = 0;
  public static int TOP_OVERLAP = 1;
  public static int MIDDLE = 2;
  public static int BOTTOM_OVERLAP = 3;
  public static int BOTTOM = 4;
  public static int LEFT = 5;
  public static int CENTER = 6;
  public static int RIGHT = 7;
  
  private String expression;
  private Font font;
  private long period;
  private int horizontalAlignment;
  private int verticalAlignment;
  private Color foreground;
  
  /**
   * Shared, mutable static format of exactly one record, filled once by the static block below.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FieldFormat exprF = FieldFormat.create(V_EXPRESSION, 'S');
    exprF.setDescription(Cres.get().getString("expression"));
    exprF.setEditor("expression");
    // The expression field is not nullable, while the font field further down explicitly allows
    // null.
    exprF.setNullable(false);
    
    Map<Integer, String> valSV = new HashMap();
    valSV.put(TOP, Cres.get().getString("wTop"));
    valSV.put(TOP_OVERLAP, Cres.get().getString("wTopOverlap"));
    valSV.put(MIDDLE, Cres.get().getString("wMiddle"));
    valSV.put(BOTTOM_OVERLAP, Cres.get().getString("wBottomOverlap"));
    valSV.put(BOTTOM, Cres.get().getString("wBottom"));
    
    FieldFormat valF = FieldFormat.create(V_VALIGNMENT, 'I');
    valF.setDescription(Cres.get().getString("wVerticalAlignment"));
    valF.setSelectionValues(valSV);
    valF.setDefault(TOP);
    
    Map<Integer, String> halSV = new HashMap();
    halSV.put(LEFT, Cres.get().getString("wLeft"));
    halSV.put(RIGHT, Cres.get().getString("wRight"));
    halSV.put(CENTER, Cres.get().getString("wCenter"));
    
    FieldFormat halF = FieldFormat.create(V_HALIGNMENT, 'I');
    halF.setDescription(Cres.get().getString("wHorizontalAlignment"));
    halF.setSelectionValues(halSV);
    halF.setDefault(LEFT);
    
    FieldFormat fontF = FieldFormat.create(V_FONT, 'T');
    fontF.setDescription(Cres.get().getString("font"));
    fontF.setNullable(true);
    // The default font record keeps its initial values unless an installed family matches verdana.
    // In that case it is marked custom, given that family's own spelling and set to size 9, and
    // the loop stops at the first match.
    DataTable defFont = new DataTable(FCFont.FORMAT, 1);
    for (String fontName : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
    {
      // Lowercasing with Locale.ENGLISH keeps the match independent of the default locale, where
      // rules such as the Turkish dotted i could make it fail.
      if (fontName.toLowerCase(Locale.ENGLISH).equals("verdana"))
      {
        defFont.rec().setValue("custom", true);
        defFont.rec().setValue("name", fontName);
        defFont.rec().setValue("size", 9);
        break;
      }
    }

    fontF.setDefault(defFont);
    
    FieldFormat foregF = FieldFormat.create(V_FOREGROUND, 'C');
    foregF.setDescription(Cres.get().getString("wForeground"));
    foregF.setDefault(Color.BLACK);
    
    // Long field defaulting to 30000, which the validator limits to the range 1 through
    // Long.MAX_VALUE, so zero and negative periods are rejected.
    FieldFormat perF = FieldFormat.create(V_PERIOD, 'L');
    perF.setDescription(Cres.get().getString("wEvaluationPeriod"));
    perF.setDefault(30000L);
    perF.addValidator(new LimitsValidator(1L, Long.MAX_VALUE));
    perF.setEditor("period");
    
    FORMAT.addField(exprF);
    FORMAT.addField(valF);
    FORMAT.addField(halF);
    FORMAT.addField(fontF);
    FORMAT.addField(foregF);
    FORMAT.addField(perF);
  }
  
  public DeviceLabel()
  {
    super(FORMAT);
  }
  
  /**
   * Builds from the shared format first, then assigns the expression directly to the field.
   */
  public DeviceLabel(String expression)
  {
    this();
    
    this.expression = expression;
  }
  
  public DeviceLabel(DataRecord data)
  {
    super(data);
  }
  
  public Color getForeground()
  {
    return foreground;
  }
  
  public void setForeground(Color foreground)
  {
    this.foreground = foreground;
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    this.expression = expression;
  }
  
  public Font getFont()
  {
    return font;
  }
  
  public void setFont(Font font)
  {
    this.font = font;
  }
  
  public long getPeriod()
  {
    return period;
  }
  
  public void setPeriod(long period)
  {
    this.period = period;
  }
  
  public int getHorizontalAlignment()
  {
    return horizontalAlignment;
  }
  
  public void setHorizontalAlignment(int horizontalAlignment)
  {
    this.horizontalAlignment = horizontalAlignment;
  }
  
  public int getVerticalAlignment()
  {
    return verticalAlignment;
  }
  
  public void setVerticalAlignment(int verticalAlignment)
  {
    this.verticalAlignment = verticalAlignment;
  }
  
  /**
   * Copies through super.clone, then gives the copy the font returned by FCFont.clone(font, true)
   * instead of the original reference. A CloneNotSupportedException is rethrown as an unchecked
   * IllegalStateException.
   */
  @Override
  public DeviceLabel clone()
  {
    try
    {
      DeviceLabel clone = (DeviceLabel) super.clone();
      clone.font = (Font) new FCFont().clone(font, true);
      
      return clone;
    } catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
}
