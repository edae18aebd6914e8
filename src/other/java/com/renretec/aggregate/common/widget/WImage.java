/*
 * Image widget that keeps an ordered table of named image Data entries, two alignment values and
 * an expression string. The constructor seeds the table with IMAGE1_ID mapped to null and sets the
 * expression to that id wrapped in single quotes. Each setter fires a property change carrying the
 * old and new values. clone gives the copy a table from CloneUtils.deepClone.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.widget.context.WImageContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class WImage extends WAbstractComponent
{
  public static final String IMAGE1_ID = "image1";
  
  private int horizontalAlignment;
  private int verticalAlignment;
  /**
   * LinkedHashMap keeps the entries in insertion order and accepts null values, which the
   * constructor's first entry uses.
   */
  private Map<String, Data> imageTable = new LinkedHashMap<String, Data>();
  private String expression;
  
  public WImage(String name)
  {
    super(name, "image", WImageContext.class, Cres.get().getString("wImage"), "gb_component_image", "ls_widgets_image");
    
    // This local map hides the field; passing it through setImageTable raises an imageTable change
    // during construction.
    Map<String, Data> imageTable = new LinkedHashMap<String, Data>();
    imageTable.put(IMAGE1_ID, null);
    setImageTable(imageTable);
    // The resulting expression is the text 'image1', quote characters included.
    setExpression("'" + IMAGE1_ID+ "'");
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    String oldExpression = this.expression;
    this.expression = expression;
    firePropertyChange("expression", oldExpression, expression);
  }

  public int getHorizontalAlignment()
  {
    return horizontalAlignment;
  }
  
  public void setHorizontalAlignment(int horizontalAlignment)
  {
    int oldHA = this.horizontalAlignment;
    this.horizontalAlignment = horizontalAlignment;
    firePropertyChange("horizontalAlignment", oldHA, horizontalAlignment);
  }
  
  public int getVerticalAlignment()
  {
    return verticalAlignment;
  }
  
  public void setVerticalAlignment(int verticalAlignment)
  {
    int oldVerticalAlignment = this.verticalAlignment;
    this.verticalAlignment = verticalAlignment;
    firePropertyChange("verticalAlignment", oldVerticalAlignment, verticalAlignment);
  }
  
  public Map<String, Data> getImageTable()
  {
    return imageTable;
  }
  
  public void setImageTable(Map<String, Data> imageTable)
  {
    Map<String, Data> oldIT = this.imageTable;
    this.imageTable = imageTable;
    firePropertyChange("imageTable", oldIT, imageTable);
  }
  
  @Override
  public WImage clone()
  {
    WImage clone = (WImage)super.clone();
    // The table is reassigned to what CloneUtils.deepClone returns instead of the reference
    // super.clone brings over.
    clone.imageTable = CloneUtils.deepClone(imageTable);
    return clone;
  }
}
