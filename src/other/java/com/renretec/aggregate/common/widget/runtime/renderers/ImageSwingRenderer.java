/*
 * Shows an image widget as a JLabel whose icon comes from evaluating the widget's expression. An
 * ImageIcon result is used directly, while a string result is looked up in the widget's image
 * table, with the entry's data fetched when none is held yet. When both widget dimensions are
 * positive, the icon is scaled to fit them while keeping its aspect ratio. Failures appear as the
 * label's text and are logged. The same logic is used when the label is first created and again
 * when the image table or expression changes.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.WImage;
import com.renretec.aggregate.common.widget.context.WImageContext;
import com.renretec.aggregate.common.widget.engine.WidgetBindingProcessor;
import com.renretec.aggregate.common.widget.runtime.AbstractGUIEngine;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class ImageSwingRenderer extends DefaultSwingComponentRenderer<WImage, WImageContext, JLabel, SwingRendererSupport> {

  /**
   * The label returned by the last createRender call.
   */
  private JLabel imageLabel;

  public ImageSwingRenderer(final WImageContext im, final AbstractSwingWidgetEngine engine) {

    super(im, engine);
  }

  @Override
  public void componentPropertyChanged(final String prop) {

    imagePropertyChanged(getEngine().getViewer(), getComponentContext(), prop, getRender(), getEngine().getBindingProcessor());
    super.componentPropertyChanged(prop);
  }
  
  @Override
  public JLabel createRender() {
    WImageContext imageContext = (WImageContext) getComponentContext();
    imageLabel = new JLabel(WImageContext.NO_IMAGE);
    imageLabel.setHorizontalAlignment(((WImage) imageContext.getComponent()).getHorizontalAlignment());
    imageLabel.setVerticalAlignment(((WImage) imageContext.getComponent()).getVerticalAlignment());
    
    try
    {
      // A null icon shows the no-image text; an exception shows its message, or toString when the
      // message is null.
      ImageIcon icon = getImageByExpression(getEngine().getBindingProcessor(), (WImageContext) getComponentContext(), getComponent().getExpression(), getEngine());
      if (icon == null)
      {
        imageLabel.setText(WImageContext.NO_IMAGE);
        imageLabel.setIcon(null);
      }
      else
      {
        imageLabel.setText(null);
        imageLabel.setIcon(icon);
      }
    }
    catch (Exception ex)
    {
      imageLabel.setText(ex.getMessage() != null ? ex.getMessage() : ex.toString());
      imageLabel.setIcon(null);
      Logger.getLogger("ag.widgets").warn("Failed to render image for component: " + getComponentContext().getName(), ex);
    }
    
    return imageLabel;
  }
  
  /**
   * Only "imageTable" and "expression" reload the icon; other properties leave the label unchanged
   * here.
   */
  public static void imagePropertyChanged(AbstractSwingViewer viewer, WImageContext imageContext, String prop, JLabel image, WidgetBindingProcessor bindingProcessor) {
    if (prop.equals("imageTable") || prop.equals("expression"))
    {
      try
      {
        ImageIcon icon = getImageByExpression(bindingProcessor, imageContext, ((WImage) imageContext.getComponent()).getExpression(), viewer.getEngine());
        if (icon != null)
        {
          image.setIcon(icon);
          image.setText(null);
        }
        else
        {
          image.setIcon(null);
          image.setText(WImageContext.NO_IMAGE);
        }
      }
      catch (Exception ex)
      {
        image.setText(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        image.setIcon(null);
        Logger.getLogger("ag.widgets").warn("Failed to render image for component: " + imageContext.getName(), ex);
      }
    }
  }
  
  public static ImageIcon getImageByExpression(WidgetBindingProcessor bindingProcessor, WImageContext imageContext, String expression, AbstractGUIEngine engine) throws ContextException
  {
    ImageIcon icon = null;
    Object image = null;
    try
    {
      image = bindingProcessor.getEvaluator().evaluate(new Expression(expression));
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.widgets").error("Failed to evaluate image expression: " + ex.getMessage(), ex);
      // An evaluation failure is logged and turned into a string key, so the image table lookup
      // below decides the outcome.
      image = "";
    }
    // Only an ImageIcon or a String result is accepted; anything else, including null, throws
    // ContextException.
    if (image instanceof ImageIcon)
    {
      icon = (ImageIcon) image;
    }
    else if (image instanceof String)
    {
      Data iData = ((WImage) imageContext.getComponent()).getImageTable().get(image);
      if (iData == null)
      {
        throw new ContextException("Image table entry not found: " + image);
      }
      // A fetch is tried once when the entry holds no data; if it still holds none afterwards,
      // ContextException is thrown.
      if (iData.getData() == null)
      {
        iData.fetchData(engine.getContextManager(), null);
      }
      if (iData.getData() == null)
      {
        throw new ContextException("No data found in the image table entry: " + image);
      }
      icon = new ImageIcon(iData.getData());
    }
    else
    {
      throw new ContextException("Image Expression resolved to unexpected object: " + image);
    }
    // Scaling happens only when both widget dimensions are positive; otherwise the icon keeps its
    // natural size.
    if (icon != null
        && ((WImage) imageContext.getComponent()).getHeight() > 0
        && ((WImage) imageContext.getComponent()).getWidth() > 0)
    {
      float xk = ((float) ((WImage) imageContext.getComponent()).getWidth()) / icon.getIconWidth();
      float yk = ((float) ((WImage) imageContext.getComponent()).getHeight()) / icon.getIconHeight();
      // The smaller ratio picks the side to match, and -1 keeps the aspect ratio. For a 200x100
      // widget and a 400x400 icon, xk is 0.5 and yk is 0.25, so the height is set to 100 and the
      // result is 100x100. A 400x100 icon gives xk 0.5 and yk 1.0, so the width is set to 200 and
      // the result is 200x50.
      if (xk < yk)
      {
        icon = new ImageIcon(icon.getImage().getScaledInstance(((WImage) imageContext.getComponent()).getWidth(), -1, Image.SCALE_SMOOTH));
      }
      else
      {
        icon = new ImageIcon(icon.getImage().getScaledInstance(-1, ((WImage) imageContext.getComponent()).getHeight(), Image.SCALE_SMOOTH));
      }
    }
    
    return icon;
  }
}
