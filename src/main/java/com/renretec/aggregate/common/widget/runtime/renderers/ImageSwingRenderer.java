/*
 * Shows an image widget as a Swing label whose icon comes from evaluating the component's
 * expression. The result is either used directly as an icon or taken as an ID into the component's
 * image table. Table bytes are fetched through the server context manager when not yet loaded, and
 * the icon is then scaled to fit the component's size. createRender builds the label once, and
 * componentPropertyChanged refreshes its icon through the static helpers when the image table or
 * the expression changes. On failure the label shows the error text instead of an icon, and the
 * failure is logged.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.context.WImageContext;
import com.renretec.aggregate.common.widget.engine.WidgetBindingProcessor;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.AbstractWidgetEngine;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ImageSwingRenderer extends DefaultSwingComponentRenderer<WImage, WImageContext, JLabel, SwingRendererSupport>
{
    /**
     * Set by createRender to the label it returns.
     */
    private JLabel imageLabel;
    
    public ImageSwingRenderer(WImageContext im, AbstractSwingWidgetEngine engine)
    {
        super(im, engine);
    }
    
    @Override
    public void componentPropertyChanged(String prop)
    {
        // The icon is refreshed before the superclass handles the property, so every property,
        // whether it changed the image or not, still reaches the default handling.
        imagePropertyChanged(getEngine().getServerContextManager(), prop, getRender(), getEngine().getBindingProcessor(), getComponent());
        super.componentPropertyChanged(prop);
    }
    
    @Override
    public JLabel createRender()
    {
        WImageContext imageContext = getComponentContext();
        // The placeholder text stays only when no icon is found; both branches below set text and
        // icon as a pair, so exactly one of them is shown.
        imageLabel = new JLabel(WImageContext.NO_IMAGE);
        imageLabel.setHorizontalAlignment(imageContext.getComponent().getHorizontalAlignment());
        imageLabel.setVerticalAlignment(imageContext.getComponent().getVerticalAlignment());
        
        try
        {
            ImageIcon icon = getImageByExpression(getEngine().getBindingProcessor().getEvaluator(), getComponent(), getEngine().getServerContextManager());
            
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
            // An exception without a message falls back to toString, so the label never ends up
            // blank.
            imageLabel.setText(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            imageLabel.setIcon(null);
            
            Log.WIDGETS.warn(Res.get().getString("errFailedToRenderImage") + getComponentName(), ex);
        }
        
        return imageLabel;
    }
    
    public static void imagePropertyChanged(ContextManager contextManager, String prop, JLabel image, WidgetBindingProcessor bindingProcessor, WImage imageComponent)
    {
        // Only these two properties change which image the expression yields; any other property
        // is ignored here.
        if (prop.equals("imageTable") || prop.equals("expression"))
        {
            resetRenderIcon(contextManager, image, bindingProcessor, imageComponent);
        }
    }
    
    /**
     * Recomputes the icon of an existing label and swaps it in. It never throws: any failure is
     * logged and shown as the label's text.
     */
    public static void resetRenderIcon(ContextManager contextManager, JLabel image, WidgetBindingProcessor bindingProcessor, WImage imageComponent)
    {
        try
        {
            ImageIcon icon = getImageByExpression(bindingProcessor.getEvaluator(), imageComponent, contextManager);
            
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
            
            Log.WIDGETS.warn(Res.get().getString("errFailedToRenderImage") + imageComponent.getName(), ex);
        }
    }
    
    /**
     * Evaluates the component's own expression. A ContextException from the image table lookup or
     * an unexpected result type propagates to the caller.
     */
    public static ImageIcon getImageByExpression(Evaluator evaluator, WImage imageComponent, ContextManager contextManager) throws ContextException
    {
        return getImageByExpression(evaluator, imageComponent, imageComponent.getExpression(), contextManager);
    }
    
    /**
     * Evaluates the given expression, rather than the component's own, to an icon of the image
     * component of imageContext.
     */
    public static ImageIcon getImageByExpression(WidgetBindingProcessor bindingProcessor, WImageContext imageContext, String expression, AbstractWidgetEngine engine) throws ContextException
    {
        return getImageByExpression(bindingProcessor.getEvaluator(), imageContext.getComponent(), expression, engine.getServerContextManager());
    }
    
    /**
     * Evaluation errors are absorbed here, but a missing table entry, an entry without data or a
     * result of the wrong type ends in ContextException.
     */
    private static ImageIcon getImageByExpression(Evaluator evaluator, WImage imageComponent, String expression, ContextManager contextManager) throws ContextException
    {
        Object result;
        
        try
        {
            result = evaluator.evaluate(new Expression(expression));
        }
        catch (Exception ex)
        {
            Log.WIDGETS.warn(Res.get().getString("errFailedToRenderImage") + imageComponent.getName(), ex);
            
            // A failed evaluation is logged and treated as an image ID string, so it goes through
            // the image table lookup below and fails there if the table has no such entry.
            result = "";
        }
        
        ImageIcon icon;
        
        if (result instanceof ImageIcon)
        {
            icon = (ImageIcon) result;
        }
        else if (result instanceof String)
        {
            String imageId = (String) result;
            
            Data iData = imageComponent.getImageTable().get(imageId);
            
            if (iData == null)
            {
                throw new ContextException("Image table entry not found: " + imageId);
            }
            
            // An entry may hold no bytes yet; fetchData loads them through the context manager,
            // and the second check catches an entry that still has none.
            if (iData.getData() == null)
            {
                iData.fetchData(contextManager, null);
            }
            
            if (iData.getData() == null)
            {
                throw new ContextException("No data found in the image table entry: " + imageId);
            }
            
            icon = new ImageIcon(iData.getData());
        }
        else
        {
            // Any other type, including a null result, is rejected.
            throw new ContextException("Image Expression resolved to unexpected object: " + result);
        }
        
        // Scaling happens only when both sizes are positive; otherwise the icon keeps its natural
        // size.
        if (imageComponent.getHeight() > 0 && imageComponent.getWidth() > 0)
        {
            // xk and yk are the factors that would fit the width and the height. The smaller one
            // wins, so the image fits both bounds, and -1 keeps the aspect ratio. For a 200x100
            // component and a 400x400 image, xk is 0.5 and yk is 0.25, so the image is scaled to
            // height 100, giving 100x100.
            float xk = imageComponent.getWidth() / (float) icon.getIconWidth();
            float yk = imageComponent.getHeight() / (float) icon.getIconHeight();
            
            ImageIcon scaledIcon;
            
            if (xk < yk)
            {
                scaledIcon = new ImageIcon(icon.getImage().getScaledInstance(imageComponent.getWidth(), -1, Image.SCALE_SMOOTH));
            }
            else
            {
                scaledIcon = new ImageIcon(icon.getImage().getScaledInstance(-1, imageComponent.getHeight(), Image.SCALE_SMOOTH));
            }
            
            return scaledIcon;
        }
        else
        {
            return icon;
        }
    }
    
}
