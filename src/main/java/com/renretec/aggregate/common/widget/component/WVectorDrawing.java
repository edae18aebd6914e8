/*
 * Describes an SVG drawing component: the drawing data plus display settings such as scale,
 * rotation, flips, alignment, margins, aspect-ratio preservation, maximizing and quarter-turn
 * rotation, each reported through firePropertyChange. A default drawing is loaded once from a
 * resource beside the class and given to each new instance. The renderer's measurements of the SVG
 * are stored without change events. These are the original size, bounding box and view box. They
 * feed fixAspectRatioIfNeeded, which sets the height from the width, and getQuadrantRotationScale,
 * which shrinks quarter-turned drawings.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.ImageData;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.context.WVectorDrawingContext;

import java.awt.Point;

import org.apache.log4j.Logger;

public class WVectorDrawing extends WAbstractComponent
{
  /**
   * The Point is used as a size, with x as the width and y as the height, so new components are
   * 200 by 200.
   */
  private static final Point COMPONENT_DEFAULT_SIZE = new Point(200, 200);

  public static final String VECTOR_DRAWING_SVG = "vectorDrawing.svg";

  public static Data DEFAULT_IMAGE_DATA = null;
  
  /**
   * Runs once when the class loads; getResourceAsStream resolves the name relative to this class's
   * package. If anything throws, the failure is logged as a warning and DEFAULT_IMAGE_DATA stays
   * null, so new components start without a drawing.
   */
  static
  {
    try
    {
      DEFAULT_IMAGE_DATA = new ImageData(Util.readStream(WVectorDrawing.class.getResourceAsStream(VECTOR_DRAWING_SVG)));
    } catch (Exception ex)
    {
      Logger.getLogger("ag.widgets").warn("Error loading default device image", ex);
    }
  }

  private Data drawing;
  private float scale;
  private float rotation;
  private boolean flipHorizontal;
  private boolean flipVertical;
  private String horizontalAlign;
  private String verticalAlign;
  private boolean preserveAspectRatio;
  private float xMarginPercent;
  private float yMarginPercent;
  private String originalViewBox;
  private boolean enableInteractions; 
  private boolean maximize;
  /**
   * Odd and even are tested with % 2, so a negative count such as -1 gives -1 and is treated as
   * odd by both methods that read it.
   */
  private int quadrantRotation;
  
  // Size of the drawing as found by the renderer in the SVG document
  private float originalWidth;
  private float originalHeight;
  private float bBoxWidth;
  private float bBoxHeight;

  public WVectorDrawing(String name)
  {
    super(name, "vectorDrawing", WVectorDrawingContext.class, Cres.get().getString("wVectorDrawing"),
            "gb_component_vectordrawing", "ls_widgets_vector_drawing");
    setSize(COMPONENT_DEFAULT_SIZE);
    setDrawing(DEFAULT_IMAGE_DATA);
    // These initial values bypass the setters, so unlike the drawing above they fire no change.
    scale = 1.0f;
    horizontalAlign = "xMid";
    verticalAlign = "YMid";
    preserveAspectRatio = true;
    maximize = false;
  }

  @Override
  public WVectorDrawing clone()
  {
    WVectorDrawing clone = (WVectorDrawing) super.clone();
    // The drawing is cloned so the copy gets its own Data object instead of the original's. A null
    // drawing is left as super.clone returned it.
    if (drawing != null)
      clone.drawing = drawing.clone();
    return clone;
  }

  public String getOriginalViewBox()
  {
    return originalViewBox;
  }

  public void setOriginalViewBox(String originalViewBox)
  {
    // Like the measured sizes below, the view box is stored without a property change.
    this.originalViewBox = originalViewBox;
  }
    
  public Data getDrawing()
  {
    return drawing;
  }

  public void setDrawing(Data drawing)
  {
    Object old = this.drawing;
    this.drawing = drawing;
    firePropertyChange("drawing", old, drawing);
  }
  
  public float getScale()
  {
    return scale;
  }

  public void setScale(float scale)
  {
    Object old = this.scale;
    this.scale = scale;
    firePropertyChange("scale", old, scale);
  }

  public float getRotation()
  {
    return rotation;
  }

  public void setRotation(float rotation)
  {
    Object old = this.rotation;
    this.rotation = rotation;
    firePropertyChange("rotation", old, rotation);
  }

  public boolean isFlipHorizontal()
  {
    return flipHorizontal;
  }

  public void setFlipHorizontal(boolean flipHorizontal)
  {
    Object old = this.flipHorizontal;
    this.flipHorizontal = flipHorizontal;
    firePropertyChange("flipHorizontal", old, flipHorizontal);
  }

  public boolean isFlipVertical()
  {
    return flipVertical;
  }

  public void setFlipVertical(boolean flipVertical)
  {
    Object old = this.flipVertical;
    this.flipVertical = flipVertical;
    firePropertyChange("flipVertical", old, flipVertical);
  }

  public float getxMarginPercent()
  {
    return xMarginPercent;
  }

  public void setxMarginPercent(float xMarginPercent)
  {
    Object old = this.xMarginPercent;
    this.xMarginPercent = xMarginPercent;
    firePropertyChange("xMarginPercent", old, xMarginPercent);
  }

  public float getyMarginPercent()
  {
    return yMarginPercent;
  }

  public void setyMarginPercent(float yMarginPercent)
  {
    Object old = this.yMarginPercent;
    this.yMarginPercent = yMarginPercent;
    firePropertyChange("yMarginPercent", old, yMarginPercent);
  }
  
  public String getHorizontalAlign()
  {
    return horizontalAlign;
  }

  public void setHorizontalAlign(String horizontalAlign)
  {
    Object old = this.horizontalAlign;
    this.horizontalAlign = horizontalAlign;
    firePropertyChange("horizontalAlign", old, horizontalAlign);
  }
  
  public String getVerticalAlign()
  {
    return verticalAlign;
  }

  public void setVerticalAlign(String verticalAlign)
  {
    Object old = this.verticalAlign;
    this.verticalAlign = verticalAlign;
    firePropertyChange("verticalAlign", old, verticalAlign);
  }

  public boolean isPreserveAspectRatio()
  {
    return preserveAspectRatio;
  }

  public void setPreserveAspectRatio(boolean preserveAspectRatio)
  {
    Object old = this.preserveAspectRatio;
    this.preserveAspectRatio = preserveAspectRatio;
    firePropertyChange("preserveAspectRatio", old, preserveAspectRatio);
  }

  public boolean isEnableInteractions()
  {
    return enableInteractions;
  }

  public void setEnableInteractions(boolean enableInteractions)
  {
    Object old = this.enableInteractions;
    this.enableInteractions = enableInteractions;
    firePropertyChange("enableInteractions", old, enableInteractions);
  }

  public boolean isMaximize()
  {
    return maximize;
  }

  public void setMaximize(boolean maximize)
  {
    Object old = this.maximize;
    this.maximize = maximize;
    firePropertyChange("maximize", old, maximize);
  }
  
  /**
   * Rotation by a number of quarter turns (clockwise), used instead of the free rotation when not 0.
   */
  public int getQuadrantRotation()
  {
    return quadrantRotation;
  }
  
  public void setQuadrantRotation(int quadrantRotation)
  {
    Object old = this.quadrantRotation;
    this.quadrantRotation = quadrantRotation;
    firePropertyChange("quadrantRotation", old, quadrantRotation);
  }
  
  /**
   * The scale that keeps a drawing turned by an odd number of quarter turns inside the component:
   * its width and height are swapped by the turn. 1 for an even number of quarter turns.
   */
  public float getQuadrantRotationScale()
  {
    // Example: a 200 by 100 component turned one quarter gives min(2.0, 0.5) = 0.5, the factor
    // that fits the turned drawing. A zero or negative side returns 1 and so never divides by
    // zero.
    if (quadrantRotation % 2 == 0 || getWidth() <= 0 || getHeight() <= 0)
    {
      return 1.0f;
    }
    float w = getWidth();
    float h = getHeight();
    return Math.min(w / h, h / w);
  }
  
  public float getOriginalWidth()
  {
    return originalWidth;
  }
  
  public void setOriginalWidth(float originalWidth)
  {
    // The measured sizes have plain setters with no property change, unlike the display settings
    // above.
    this.originalWidth = originalWidth;
  }
  
  public float getOriginalHeight()
  {
    return originalHeight;
  }
  
  public void setOriginalHeight(float originalHeight)
  {
    this.originalHeight = originalHeight;
  }
  
  public float getBBoxWidth()
  {
    return bBoxWidth;
  }
  
  public void setBBoxWidth(float bBoxWidth)
  {
    this.bBoxWidth = bBoxWidth;
  }
  
  public float getBBoxHeight()
  {
    return bBoxHeight;
  }
  
  public void setBBoxHeight(float bBoxHeight)
  {
    this.bBoxHeight = bBoxHeight;
  }
  
  /**
   * While the aspect ratio is preserved, makes the height of the component follow its width in the
   * proportions of the drawing (its bounding box when maximized, else its original size; swapped
   * by an odd number of quarter turns). Does nothing while those proportions are unknown.
   */
  public void fixAspectRatioIfNeeded()
  {
    if (!preserveAspectRatio || getWidth() <= 0)
    {
      return;
    }
    // A maximized drawing takes its proportions from the bounding box; otherwise the original
    // document size is used.
    float w = maximize ? bBoxWidth : originalWidth;
    float h = maximize ? bBoxHeight : originalHeight;
    if (w <= 0 || h <= 0)
    {
      return;
    }
    if (quadrantRotation % 2 != 0)
    {
      float t = w;
      w = h;
      h = t;
    }
    // Example: width 200 with a 400 by 300 drawing gives round(200 * 300 / 400) = 150. After one
    // quarter turn the sides swap and it gives round(200 * 400 / 300) = 267.
    int height = Math.round(getWidth() * h / w);
    // Skipping a result of zero or an unchanged height keeps setHeight from collapsing the
    // component or being called for nothing.
    if (height > 0 && height != getHeight())
    {
      setHeight(height);
    }
  }
}
