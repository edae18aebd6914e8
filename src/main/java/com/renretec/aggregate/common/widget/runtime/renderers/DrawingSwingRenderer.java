/*
 * Base for renderers that draw a single shape. The subclass supplies the shape, and this class
 * paints it in a transparent panel. Each paint copies the graphics, clips it to the part of the
 * parent's render that is visible, turns on antialiasing, fills the shape if the component is
 * opaque, and outlines it with the component's stroke. The parent render is looked up through the
 * engine's viewer on every paint.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.drawing.WDrawing;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class DrawingSwingRenderer<C extends WDrawing, T extends WAbstractContext<WComponentContext, C>> extends DefaultSwingComponentRenderer<C, T, JComponent, SwingRendererSupport>
{

  public DrawingSwingRenderer(T componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }

  /**
   * The returned shape is used in the render's own coordinates, which start at 0,0.
   */
  protected abstract Shape getDrawingShape(C component);

  @Override
  public JComponent createRender()
  {
    JPanel jPanel = new JPanel()
    {
      @Override
      protected void paintComponent(Graphics g)
      {
        // prepareGraphics works on a copy, so the clip and hints set for the shape are dropped
        // with dispose and do not leak into other painting.
        Graphics2D gg = prepareGraphics(g);
        drawComponent(gg, DrawingSwingRenderer.this.getComponent());
        gg.dispose();
      }
    };
    // A 1×1 preferred size stops the panel from asking for space of its own, so the size comes
    // from the widget constraints.
    jPanel.setPreferredSize(new Dimension(1, 1));
    jPanel.setOpaque(false);
    return jPanel;
  }

  protected Graphics2D prepareGraphics(Graphics g)
  {
    Graphics2D gg = (Graphics2D) g.create();
    JComponent parentRender = getParentRender();
    if (parentRender != null)
    {
      // Clips to the parent's visible area, shifted into this render's coordinates. Example: a
      // render at (20,30) in its parent with visible rect (0,0,100,80) gets clip (-20,-30,100,80).
      // Without a parent render, the clip is left unchanged.
      Point renderLocationInParent = SwingUtilities.convertPoint(getRender(), 0, 0, parentRender);
      Rectangle clipRect = parentRender.getVisibleRect();
      clipRect.translate(-renderLocationInParent.x, -renderLocationInParent.y);
      gg.setClip(clipRect);
    }
    gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    return gg;
  }

  protected void drawComponent(Graphics2D gg, C component)
  {
    Shape shape = getDrawingShape(component);
    // The fill happens only when the component is opaque and has a background, and the colour then
    // switches to the foreground for the outline. Otherwise the outline uses whatever colour the
    // graphics already had.
    if (getComponent().isOpaque() && getComponent().getBackground() != null)
    {
      gg.setColor(getComponent().getBackground());
      gg.fill(shape);
      gg.setColor(getComponent().getForeground());
    }
    gg.setStroke(getComponent().getStroke());
    gg.draw(shape);
  }

  /**
   * Returns the parent container's rendered component, or null when there is no parent, no
   * renderer, or nothing produced yet.
   */
  private JComponent getParentRender()
  {
    JComponent parentJComponent = null;
    WContainer parentComponent = WidgetUtils.getComponentParent(getComponent(), getEngine().getWidget());
    if (parentComponent != null)
    {
      AbstractSwingRenderer parentRenderer = (AbstractSwingRenderer) getEngine().getViewer().getComponentRenderer(parentComponent);
      if (parentRenderer != null && parentRenderer.getProduction() != null)
      {
        parentJComponent = parentRenderer.getProduction();
      }
    }
    return parentJComponent;
  }
}
