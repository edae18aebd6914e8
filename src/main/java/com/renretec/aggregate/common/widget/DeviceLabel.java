/*
 * Holds the settings for one text label: an expression, its font, colour, two alignments and a
 * refresh period. The static block builds the shared FORMAT table once per class load, adding each
 * field with its localized description, default and validator. Every constructor hands FORMAT to
 * AggreGateBean, which ties the bean's properties to the fields whose names are the V_ constants.
 * clone() keeps the shallow copy from Object.clone except for the font.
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

/**
 * The V_ strings are used both as field names in FORMAT and as the property names, so renaming one
 * breaks that link.
 */
public class DeviceLabel extends AggreGateBean implements Cloneable, PublicCloneable {
  public static String V_EXPRESSION = "expression";
  public static String V_FONT = "font";
  public static String V_FOREGROUND = "foreground";
  public static String V_PERIOD = "period";
  public static String V_VALIGNMENT = "verticalAlignment";
  public static String V_HALIGNMENT = "horizontalAlignment";

  /**
   * Vertical alignment codes run from 0 to 4 and horizontal ones from 5 to 7, so the two ranges
   * never overlap.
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
   * Shared by every instance and filled only once, in the static block below.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);

  static {
    FieldFormat exprF = FieldFormat.create(V_EXPRESSION, 'S');
    exprF.setDescription(Cres.get().getString("expression"));
    exprF.setEditor("expression");
    exprF.setNullable(false);

    // Maps each vertical code to its localized caption, so the field offers only these five
    // choices.
    Map<Integer, String> valSV = new HashMap<Integer, String>();
    valSV.put(TOP, Cres.get().getString("wTop"));
    valSV.put(TOP_OVERLAP, Cres.get().getString("wTopOverlap"));
    valSV.put(MIDDLE, Cres.get().getString("wMiddle"));
    valSV.put(BOTTOM_OVERLAP, Cres.get().getString("wBottomOverlap"));
    valSV.put(BOTTOM, Cres.get().getString("wBottom"));
    FieldFormat valF = FieldFormat.create(V_VALIGNMENT, 'I');
    valF.setDescription(Cres.get().getString("wVerticalAlignment"));
    valF.setSelectionValues(valSV);
    // TOP is the default, so a new label starts at the top.
    valF.setDefault(TOP);

    Map<Integer, String> halSV = new HashMap<Integer, String>();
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
    // Holds one record in FCFont.FORMAT, which serves as the default font.
    DataTable defFont = new DataTable(FCFont.FORMAT, 1);
    // Scans installed font families for "verdana" in any case, with Locale.ENGLISH so the
    // lowercase match works in every locale. If none matches, the record keeps its format
    // defaults.
    for (final String fontName : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
      if (fontName.toLowerCase(Locale.ENGLISH).equals("verdana")) {
        defFont.rec().setValue("custom", true);
        defFont.rec().setValue("name", fontName);
        // Only the first match is used, at size 9, and the break ends the scan.
        defFont.rec().setValue("size", 9);
        break;
      }
    }
    fontF.setDefault(defFont);

    FieldFormat foregF = FieldFormat.create(V_FOREGROUND, 'C');
    foregF.setDescription(Cres.get().getString("wForeground"));
    foregF.setDefault(Color.BLACK);

    FieldFormat perF = FieldFormat.create(V_PERIOD, 'L');
    perF.setDescription(Cres.get().getString("wEvaluationPeriod"));
    // 30 * 1000 gives a default of 30000.
    perF.setDefault(30 * 1000l);
    // The lower bound of 1 rejects zero and negative periods.
    perF.addValidator(new LimitsValidator(1l, Long.MAX_VALUE));
    perF.setEditor("period");

    // Fields are added in this order, so the record's columns follow it.
    FORMAT.addField(exprF);
    FORMAT.addField(valF);
    FORMAT.addField(halF);
    FORMAT.addField(fontF);
    FORMAT.addField(foregF);
    FORMAT.addField(perF);
  }

  public DeviceLabel() {
    super(FORMAT);
  }

  /**
   * Runs the no-argument constructor first, so FORMAT is bound before the expression is set.
   */
  public DeviceLabel(String expression) {
    this();
    this.expression = expression;
  }


  /**
   * Passes the record to the base class together with FORMAT.
   */
  public DeviceLabel(DataRecord data) {
    super(FORMAT, data);
  }

  public Color getForeground() {
    return foreground;
  }

  public void setForeground(Color foreground) {
    this.foreground = foreground;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font font) {
    this.font = font;
  }

  public long getPeriod() {
    return period;
  }

  public void setPeriod(long period) {
    this.period = period;
  }

  public int getHorizontalAlignment() {
    return horizontalAlignment;
  }

  public void setHorizontalAlignment(int horizontalAlignment) {
    this.horizontalAlignment = horizontalAlignment;
  }

  public int getVerticalAlignment() {
    return verticalAlignment;
  }

  public void setVerticalAlignment(int verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  /**
   * Object.clone copies the fields shallowly. Only the font is then reassigned through FCFont's
   * clone helper, so the colour and other references stay shared with the source.
   * CloneNotSupportedException cannot arise because the class implements Cloneable, so it is
   * rethrown as IllegalStateException.
   */
  @Override
  public DeviceLabel clone() {
    try {
      DeviceLabel clone = (DeviceLabel)super.clone();
      clone.font = new FCFont().clone(font, true);
      return clone;
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
