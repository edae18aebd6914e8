/*
 * Converts java.awt paints to and from a one-record data table, so that a solid color, a linear or
 * radial gradient, or an image texture can be edited and stored as table data. The static block
 * fills FORMAT with the fields of every paint kind. A binding hides each field unless the type
 * field selects a kind that uses it. The block then derives a nullable variant and registers an
 * instance with DataTableConversion. createPaint switches on the type field to rebuild the paint,
 * and createTable does the reverse with instanceof checks; both use shared helpers for gradient
 * stops and cycle modes.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class FCPaint extends AbstractFormatConverter<Paint> {
  private static final String TEXTURE = "texture";
  
  /**
   * One-record layout for a paint; its fields and bindings are only added in the static block
   * below, so it is incomplete until class initialization has finished.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  /**
   * Same layout as FORMAT but able to hold a null paint; createTable writes an isNull field and
   * createPaint reads it whenever the record has one.
   */
  public static final TableFormat FORMAT_NULLABLE;

  public static final String VF_SERIES_PAINTS_TYPE = "type";
  
  public static final String VF_SERIES_PAINTS_COLOR = "color";
  
  public static final String VF_SERIES_PAINTS_STARTX = "startx";
  
  public static final String VF_SERIES_PAINTS_STARTY = "starty";
  
  public static final String VF_SERIES_PAINTS_ENDX = "endx";
  
  public static final String VF_SERIES_PAINTS_ENDY = "endy";
  
  public static final String VF_SERIES_PAINTS_RADIUS = "radius";
  
  public static final String VF_SERIES_PAINTS_FOCUSX = "focusx";
  
  public static final String VF_SERIES_PAINTS_FOCUSY = "focusy";
  
  public static final String VF_SERIES_PAINTS_COLORS = "colors";
  
  public static final String VF_SERIES_PAINTS_CYCLE = "cycle";
  
  public static final String VF_SERIES_PAINTS_TEXTURE = "texture";
  
  /**
   * Gradient stop table with one row per stop, pairing a fraction with a color; getFractions and
   * getColors read the rows back in row order.
   */
  private static final TableFormat VFT_SERIES_PAINTS_COLORS = new TableFormat(2, Integer.MAX_VALUE);
  
  public static final String VF_SERIES_PAINTS_COLORS_FRACTION = "fraction";
  
  public static final String VF_SERIES_PAINTS_COLORS_COLOR = "color";
  
  /**
   * Values stored in the type field; createPaint switches on them and every #hidden binding
   * compares against them, so they must stay distinct.
   */
  public static final int TYPE_COLOR = 0;
  
  public static final int TYPE_LINEAR_GRADIENT = 1;
  
  public static final int TYPE_RADIAL_GRADIENT = 2;
  
  public static final int TYPE_TEXTURE = 3;
  
  /**
   * Values of the cycle field, mapped to MultipleGradientPaint.CycleMethod by getCycleMethod and
   * back by getCycleMethodType.
   */
  public static final int CYCLE_DISABLED = 0;
  
  public static final int CYCLE_REFLECT = 1;
  
  public static final int CYCLE_REPEAT = 2;
  
  static
  {
    FieldFormat fractionF = FieldFormat.create("<" + VF_SERIES_PAINTS_COLORS_FRACTION + "><F><D=" + Res.get().getString("chRelativeLocation") + ">");
    FieldFormat colorF = FieldFormat.create("<" + VF_SERIES_PAINTS_COLORS_COLOR + "><C><D=" + Cres.get().getString("color") + ">");
    
    // The stop format gets its fields here because getDefaultColorsTable, called further down,
    // builds a table on it.
    VFT_SERIES_PAINTS_COLORS.addField(fractionF);
    VFT_SERIES_PAINTS_COLORS.addField(colorF);
    
    // Display name: the type's selection description, plus the RGB triple for solid colors; the
    // default gray color gives the description followed by " (128,128,128)".
    FORMAT.setNamingExpression(new Expression("{" + VF_SERIES_PAINTS_TYPE + "#svdesc} + ({" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_COLOR + " ? ' (' + " +
        " red({" + VF_SERIES_PAINTS_COLOR + "}) + ',' + green({" + VF_SERIES_PAINTS_COLOR + "}) + ',' + blue({" + VF_SERIES_PAINTS_COLOR + "}) + ')' : '')"));
    
    FieldFormat ff = FieldFormat.create("<" + VF_SERIES_PAINTS_TYPE + "><I><D=" + Cres.get().getString("type") + ">");
    ff.addSelectionValue(TYPE_COLOR, Cres.get().getString("color"));
    ff.addSelectionValue(TYPE_LINEAR_GRADIENT, Res.get().getString("chLinearGradient"));
    ff.addSelectionValue(TYPE_RADIAL_GRADIENT, Res.get().getString("chRadialGradient"));
    ff.addSelectionValue(TYPE_TEXTURE, Cres.get().getString("texture"));
    FORMAT.addField(ff);

    ff = FieldFormat.create("<" + VF_SERIES_PAINTS_COLOR + "><C><D=" + Cres.get().getString("color") + ">");
    ff.setDefault(Color.GRAY);
    FORMAT.addField(ff);
    // Each #hidden binding hides its field whenever the expression is true, so the color field is
    // shown only for solid colors.
    FORMAT.addBinding(VF_SERIES_PAINTS_COLOR + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} != " + TYPE_COLOR);

    FORMAT.addField(FieldFormat.create("<" + VF_SERIES_PAINTS_STARTX + "><F><D=" + Res.get().getString("chStartX") + ">"));
    // The start fields are visible for all three non-color kinds: they hold the linear start
    // point, the radial center and the texture anchor's first corner.
    FORMAT.addBinding(VF_SERIES_PAINTS_STARTX + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_COLOR);
    FORMAT.addField(FieldFormat.create("<" + VF_SERIES_PAINTS_STARTY + "><F><D=" + Res.get().getString("chStartY") + ">"));
    FORMAT.addBinding(VF_SERIES_PAINTS_STARTY + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_COLOR);
    
    FORMAT.addField(FieldFormat.create("<" + VF_SERIES_PAINTS_ENDX + "><F><A=50><D=" + Res.get().getString("chEndX") + ">"));
    // The end fields are visible only for linear gradients (end point) and textures (far corner of
    // the anchor); radial gradients use radius and focus instead.
    FORMAT.addBinding(VF_SERIES_PAINTS_ENDX + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_COLOR + " || {" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_RADIAL_GRADIENT);
    FORMAT.addField(FieldFormat.create("<" + VF_SERIES_PAINTS_ENDY + "><F><A=50><D=" + Res.get().getString("chEndY") + ">"));
    FORMAT.addBinding(VF_SERIES_PAINTS_ENDY + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_COLOR + " || {" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_RADIAL_GRADIENT);
    
    FORMAT.addField(FieldFormat.create("<" + VF_SERIES_PAINTS_RADIUS + "><F><A=50><D=" + Cres.get().getString("radius") + ">"));
    // Radius and focus are read only by the radial branch of createPaint, so they are hidden for
    // every other type.
    FORMAT.addBinding(VF_SERIES_PAINTS_RADIUS + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} != " + TYPE_RADIAL_GRADIENT);
    
    FORMAT.addField(FieldFormat.create("<" + VF_SERIES_PAINTS_FOCUSX + "><F><D=" + Res.get().getString("chFocusX") + ">"));
    FORMAT.addBinding(VF_SERIES_PAINTS_FOCUSX + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} != " + TYPE_RADIAL_GRADIENT);
    FORMAT.addField(FieldFormat.create("<" + VF_SERIES_PAINTS_FOCUSY + "><F><D=" + Res.get().getString("chFocusY") + ">"));
    FORMAT.addBinding(VF_SERIES_PAINTS_FOCUSY + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} != " + TYPE_RADIAL_GRADIENT);
    
    ff = FieldFormat.create("<" + VF_SERIES_PAINTS_COLORS + "><T><D=" + Res.get().getString("chColors") + ">");
    // The default stops are red at 0, green at 0.3 and blue at 1.0.
    ff.setDefault(getDefaultColorsTable());
    FORMAT.addField(ff);
    // Stops and cycle mode apply only to the two gradient kinds.
    FORMAT.addBinding(VF_SERIES_PAINTS_COLORS + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_COLOR + " || {" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_TEXTURE);
    
    ff = FieldFormat.create("<" + VF_SERIES_PAINTS_CYCLE + "><I><D=" + Res.get().getString("chCycle") + ">");
    ff.addSelectionValue(CYCLE_DISABLED, Res.get().getString("chCycleDisabled"));
    ff.addSelectionValue(CYCLE_REFLECT, Res.get().getString("chCycleReflect"));
    ff.addSelectionValue(CYCLE_REPEAT, Res.get().getString("chCycleRepeat"));
    // A new gradient reflects beyond its end points unless the user picks otherwise.
    ff.setDefault(CYCLE_REFLECT);
    FORMAT.addField(ff);
    FORMAT.addBinding(VF_SERIES_PAINTS_CYCLE + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_COLOR + " || {" + VF_SERIES_PAINTS_TYPE + "} == " + TYPE_TEXTURE);
    
    FORMAT.addField(FieldFormat.create("<" + VF_SERIES_PAINTS_TEXTURE + "><A><F=I><D=" + Cres.get().getString("texture") + "><E=" + "image" + ">"));
    // The image field is visible only when the type is texture.
    FORMAT.addBinding(VF_SERIES_PAINTS_TEXTURE + "#hidden", "{" + VF_SERIES_PAINTS_TYPE + "} != " + TYPE_TEXTURE);
    
    // Derived after every field and binding is in place, so the nullable variant carries the full
    // layout.
    FORMAT_NULLABLE = deriveNullable(FORMAT);
    
    // Registered last so that DataTableConversion receives a converter whose FORMAT is complete.
    DataTableConversion.registerFormatConverter(new FCPaint());
  }
  
  public FCPaint()
  {
    super(Paint.class, FORMAT);
  }
  
  /**
   * originalValue is ignored; every call builds a new Paint from the table.
   */
  public Paint convertToBean(Object value, Paint originalValue)
  {
    return createPaint((DataTable) value);
  }
  
  /**
   * The caller's format is passed through; createTable falls back to FORMAT when it is null.
   */
  public Object convertToTable(Paint value, TableFormat format)
  {
    return createTable(value, format);
  }
  
  private static DataTable getDefaultColorsTable()
  {
    // The fractions rise strictly within 0..1, as the gradient constructors require.
    DataTable defaultColors = new DataTable(VFT_SERIES_PAINTS_COLORS);
    
    defaultColors.addRecord().addFloat(0f).addColor(Color.RED);
    defaultColors.addRecord().addFloat(0.3f).addColor(Color.GREEN);
    defaultColors.addRecord().addFloat(1.0f).addColor(Color.BLUE);
    
    return defaultColors;
  }

  /**
   * Rebuilds a Paint from the table's first record. Returns null for a null table or a record
   * flagged isNull. Throws IllegalArgumentException for an unknown type or cycle value, and the
   * gradient constructors also throw when the fractions do not rise strictly within 0..1 or there
   * are fewer than two stops.
   */
  public static Paint createPaint(DataTable source)
  {
    if (source == null)
      return null;

    DataRecord src = source.rec();

    // Only records in the nullable layout have isNull, so hasField is checked before the flag is
    // read.
    if (src.hasField("isNull") && src.getBoolean("isNull"))
      return null;

    // A record without a type field is read as a solid color.
    int type = src.hasField(VF_SERIES_PAINTS_TYPE) ? src.getInt(VF_SERIES_PAINTS_TYPE) : TYPE_COLOR;

    DataTable colors;
    
    switch (type)
    {
      case TYPE_COLOR:
        // Only the color field is read; gradient and texture values left in the record are
        // ignored.
        return src.getColor(VF_SERIES_PAINTS_COLOR);
        
      case TYPE_LINEAR_GRADIENT:
        
        colors = src.getDataTable(VF_SERIES_PAINTS_COLORS);
        
        Point2D start = new Point2D.Float(src.getFloat(VF_SERIES_PAINTS_STARTX), src.getFloat(VF_SERIES_PAINTS_STARTY));
        Point2D end = new Point2D.Float(src.getFloat(VF_SERIES_PAINTS_ENDX), src.getFloat(VF_SERIES_PAINTS_ENDY));
        
        // Fractions and colors come from the same stop rows in the same order, so the two arrays
        // always have equal length.
        return new LinearGradientPaint(start, end, getFractions(colors), getColors(colors), getCycleMethod(src.getInt(VF_SERIES_PAINTS_CYCLE)));
        
      case TYPE_RADIAL_GRADIENT:
        
        colors = src.getDataTable(VF_SERIES_PAINTS_COLORS);
        
        // The radial center reuses the start fields, matching what createTable writes for a
        // RadialGradientPaint.
        Point2D center = new Point2D.Float(src.getFloat(VF_SERIES_PAINTS_STARTX), src.getFloat(VF_SERIES_PAINTS_STARTY));
        Point2D focus = new Point2D.Float(src.getFloat(VF_SERIES_PAINTS_FOCUSX), src.getFloat(VF_SERIES_PAINTS_FOCUSY));
        
        return new RadialGradientPaint(center, src.getFloat(VF_SERIES_PAINTS_RADIUS), focus, getFractions(colors), getColors(colors), getCycleMethod(src.getInt(VF_SERIES_PAINTS_CYCLE)));
        
      case TYPE_TEXTURE:
    
        // The anchor is stored as two corners and turned into an origin plus a size: startx 10,
        // starty 20, endx 60 and endy 45 give a 50 by 25 rectangle at (10,20).
        Rectangle2D anchor = new Rectangle2D.Float(src.getFloat(VF_SERIES_PAINTS_STARTX), src.getFloat(VF_SERIES_PAINTS_STARTY), src.getFloat(VF_SERIES_PAINTS_ENDX) - src.getFloat(VF_SERIES_PAINTS_STARTX),
          src.getFloat(VF_SERIES_PAINTS_ENDY) - src.getFloat(VF_SERIES_PAINTS_STARTY));
        
        byte[] textureData = src.getData(VF_SERIES_PAINTS_TEXTURE).getData();
        // A texture record without image bytes yields plain white instead of a TexturePaint.
        if (textureData == null)
          return Color.WHITE;
        
        return new TexturePaint(ImageUtils.readBufferedImage(textureData), anchor);
      default:
        
        throw new IllegalArgumentException("Unknown paint type: " + src.getInt(VF_SERIES_PAINTS_TYPE));
    }
  }
  
  public static DataTable createTable(Paint p)
  {
    return createTable(p, FORMAT);
  }

  public static DataTable createTableNullable(Paint p)
  {
    return createTable(p, FORMAT_NULLABLE);
  }

  /**
   * Writes p into a new record of the given format (FORMAT when null) and wraps it as a table. A
   * null paint becomes an isNull record if the format has that field, or a null result otherwise.
   * Each branch writes only the fields its paint kind uses.
   */
  public static DataTable createTable(Paint p, TableFormat format)
  {
    DataRecord r = new DataRecord(format == null ? FORMAT : format);

    if (p == null)
    {
      if (!r.hasField("isNull"))
        return null;

      r.setValue("isNull", true);
    }
    else if (p instanceof Color)
    {
      Color color = (Color) p;
      
      r.setValue(VF_SERIES_PAINTS_TYPE, TYPE_COLOR);
      r.setValue(VF_SERIES_PAINTS_COLOR, color);
    }
    else if (p instanceof LinearGradientPaint)
    {
      LinearGradientPaint lg = (LinearGradientPaint) p;
      
      r.setValue(VF_SERIES_PAINTS_TYPE, TYPE_LINEAR_GRADIENT);
      // Point coordinates are doubles and are narrowed to Float for the float fields, so values
      // are rounded to float precision.
      r.setValue(VF_SERIES_PAINTS_STARTX, new Float(lg.getStartPoint().getX()));
      r.setValue(VF_SERIES_PAINTS_STARTY, new Float(lg.getStartPoint().getY()));
      r.setValue(VF_SERIES_PAINTS_ENDX, new Float(lg.getEndPoint().getX()));
      r.setValue(VF_SERIES_PAINTS_ENDY, new Float(lg.getEndPoint().getY()));
      r.setValue(VF_SERIES_PAINTS_COLORS, getColors(lg));
      r.setValue(VF_SERIES_PAINTS_CYCLE, getCycleMethodType(lg.getCycleMethod()));
    }
    else if (p instanceof RadialGradientPaint)
    {
      RadialGradientPaint rg = (RadialGradientPaint) p;
      
      r.setValue(VF_SERIES_PAINTS_TYPE, TYPE_RADIAL_GRADIENT);
      r.setValue(VF_SERIES_PAINTS_STARTX, new Float(rg.getCenterPoint().getX()));
      r.setValue(VF_SERIES_PAINTS_STARTY, new Float(rg.getCenterPoint().getY()));
      // getRadius already returns a float, so no narrowing is needed here.
      r.setValue(VF_SERIES_PAINTS_RADIUS, rg.getRadius());
      r.setValue(VF_SERIES_PAINTS_FOCUSX, new Float(rg.getFocusPoint().getX()));
      r.setValue(VF_SERIES_PAINTS_FOCUSY, new Float(rg.getFocusPoint().getY()));
      r.setValue(VF_SERIES_PAINTS_COLORS, getColors(rg));
      r.setValue(VF_SERIES_PAINTS_CYCLE, getCycleMethodType(rg.getCycleMethod()));
    }
    else if (p instanceof TexturePaint)
    {
      TexturePaint tp = (TexturePaint) p;
      
      r.setValue(VF_SERIES_PAINTS_TYPE, TYPE_TEXTURE);
      // The anchor is saved as its min and max corners; createPaint turns these back into width
      // and height by subtraction.
      r.setValue(VF_SERIES_PAINTS_STARTX, new Float(tp.getAnchorRect().getMinX()));
      r.setValue(VF_SERIES_PAINTS_STARTY, new Float(tp.getAnchorRect().getMinY()));
      r.setValue(VF_SERIES_PAINTS_ENDX, new Float(tp.getAnchorRect().getMaxX()));
      r.setValue(VF_SERIES_PAINTS_ENDY, new Float(tp.getAnchorRect().getMaxY()));
      // The image is turned into bytes by ImageUtils and stored as a Data value named texture;
      // createPaint reads it back with ImageUtils.readBufferedImage.
      r.setValue(VF_SERIES_PAINTS_TEXTURE, new Data(VF_SERIES_PAINTS_TEXTURE, ImageUtils.getImageData(tp.getImage())));
    }
    else
    {
      // Any Paint other than these four kinds cannot be described by this layout.
      throw new IllegalArgumentException("Unknown paint type: " + p.getClass().getName());
    }
    
    return r.wrap();
  }
  
  /**
   * Builds the stop table in two passes: the first adds one row per fraction, the second sets the
   * color of row i. MultipleGradientPaint keeps its fraction and color arrays the same length, so
   * getRecord(i) finds a row for every color.
   */
  private static DataTable getColors(MultipleGradientPaint mgp)
  {
    DataTable colors = new DataTable(VFT_SERIES_PAINTS_COLORS);

    for (int i = 0; i < mgp.getFractions().length; i++)
      colors.addRecord().setValue(VF_SERIES_PAINTS_COLORS_FRACTION, mgp.getFractions()[i]);

    for (int i = 0; i < mgp.getColors().length; i++)
      colors.getRecord(i).setValue(VF_SERIES_PAINTS_COLORS_COLOR, mgp.getColors()[i]);
    
    return colors;
  }
  
  /**
   * One slot per stop row, in row order; an empty table gives an empty array, which the gradient
   * constructors reject.
   */
  private static float[] getFractions(DataTable src)
  {
    float[] fractions = new float[src.getRecordCount()];
    
    for (int i = 0; i < src.getRecordCount(); i++)
      fractions[i] = src.getRecord(i).getFloat(VF_SERIES_PAINTS_COLORS_FRACTION);
    
    return fractions;
  }
  
  /**
   * Parallel to getFractions: slot i holds the color of row i, so stop i pairs fractions[i] with
   * colors[i].
   */
  private static Color[] getColors(DataTable src)
  {
    Color[] colors = new Color[src.getRecordCount()];
    
    for (int i = 0; i < src.getRecordCount(); i++)
      colors[i] = src.getRecord(i).getColor(VF_SERIES_PAINTS_COLORS_COLOR);
    
    return colors;
  }
  
  /**
   * Any stored value outside 0..2 throws IllegalArgumentException instead of choosing a mode.
   */
  private static MultipleGradientPaint.CycleMethod getCycleMethod(int type)
  {
    switch (type)
    {
      case CYCLE_DISABLED:
        
        return MultipleGradientPaint.CycleMethod.NO_CYCLE;
        
      case CYCLE_REFLECT:
        
        return MultipleGradientPaint.CycleMethod.REFLECT;
        
      case CYCLE_REPEAT:
        
        return MultipleGradientPaint.CycleMethod.REPEAT;
        
      default:
        
        throw new IllegalArgumentException("Unknown cycle type: " + type);
    }
  }

  /**
   * Inverse of getCycleMethod, so a gradient written by createTable reads back with the same cycle
   * mode.
   */
  private static int getCycleMethodType(MultipleGradientPaint.CycleMethod method)
  {
    switch (method)
    {
      case NO_CYCLE:
        
        return CYCLE_DISABLED;
        
      case REFLECT:
        
        return CYCLE_REFLECT;
        
      case REPEAT:
        
        return CYCLE_REPEAT;
        
      default:
        
        throw new IllegalArgumentException("Unknown cycle method: " + method);
    }
  }
}
