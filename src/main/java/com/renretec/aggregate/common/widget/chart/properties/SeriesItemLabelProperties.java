/*
 * Bundles the item-label settings of one chart series: visibility, font, paint, and the label
 * positions used for positive and negative values. FORMAT describes these five settings as fields
 * of a one-record table. The font and paint defaults come from AbstractRenderer's default
 * value-label font and paint. clone() returns a copy in which each object-valued setting is passed
 * through CloneUtils.genericClone, while super.clone() copies the boolean.
 */
package com.renretec.aggregate.common.widget.chart.properties;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;
import com.renretec.aggregate.common.widget.chart.converters.FCItemLabelPosition;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import java.awt.Font;
import java.awt.Paint;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.ui.TextAnchor;

public class SeriesItemLabelProperties implements Cloneable, PublicCloneable
{
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // Field names here are the same as the bean property names declared below.
    FORMAT.addField(FieldFormat.create("visible", 'B', Res.get().getString("chVisible")));
    FORMAT.addField(FieldFormat.create("font", 'T', Res.get().getString("chFont"), 
        FCFont.createTable(AbstractRenderer.DEFAULT_VALUE_LABEL_FONT), true));
    FORMAT.addField(FieldFormat.create("paint", 'T', Res.get().getString("chPaint"), 
        FCPaint.createTable(AbstractRenderer.DEFAULT_VALUE_LABEL_PAINT), true));
    // By default, positive values get their label outside the item at the 12 o'clock anchor, with
    // the text bottom-centred so it sits above. Negative values mirror this at 6 o'clock with
    // top-centred text.
    FORMAT.addField(FieldFormat.create("positiveItemsPosition", 'T', Res.get().getString("chPositiveItemsPosition"), 
        FCItemLabelPosition.toTable(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER), null), true));
    FORMAT.addField(FieldFormat.create("negativeItemsPosition", 'T', Res.get().getString("chNegativeItemsPosition"), 
        FCItemLabelPosition.toTable(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER), null), true));
  }
  
  /**
   * Starts as false, so labels stay hidden until setVisible(true) is called. The object-valued
   * fields start as null.
   */
  private boolean visible;
  private Font font;
  private Paint paint;
  private ItemLabelPosition positiveItemsPosition;
  private ItemLabelPosition negativeItemsPosition;
  
  public Font getFont()
  {
    return font;
  }
  
  public void setFont(Font font)
  {
    this.font = font;
  }
  
  public Paint getPaint()
  {
    return paint;
  }
  
  public void setPaint(Paint paint)
  {
    this.paint = paint;
  }
  
  public boolean isVisible()
  {
    return visible;
  }
  
  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }
  
  public ItemLabelPosition getPositiveItemsPosition()
  {
    return positiveItemsPosition;
  }
  
  public void setPositiveItemsPosition(ItemLabelPosition positiveItemsPosition)
  {
    this.positiveItemsPosition = positiveItemsPosition;
  }
  
  public ItemLabelPosition getNegativeItemsPosition()
  {
    return negativeItemsPosition;
  }
  
  public void setNegativeItemsPosition(ItemLabelPosition negativeItemsPosition)
  {
    this.negativeItemsPosition = negativeItemsPosition;
  }
  
  public SeriesItemLabelProperties clone()
  {
    try
    {
      // super.clone() copies every field reference, so the lines below replace the shared objects.
      // Reading them from clone instead of this gives the same values, because the copy has just
      // been made.
      SeriesItemLabelProperties clone = (SeriesItemLabelProperties)super.clone();
      clone.font = CloneUtils.genericClone(clone.font);
      clone.paint = CloneUtils.genericClone(clone.paint);
      clone.positiveItemsPosition = CloneUtils.genericClone(clone.positiveItemsPosition);
      clone.negativeItemsPosition = CloneUtils.genericClone(clone.negativeItemsPosition);
      return clone;
    } catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
