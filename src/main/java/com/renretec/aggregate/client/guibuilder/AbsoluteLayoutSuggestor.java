/*
 * Draws a drag-and-drop preview for a container in absolute layout, using dashed outlines and
 * renderer images to show where the dragged selection would land. decideToSuggest stores the
 * pointer parameters and reports whether they changed. drawSuggest paints from the stored
 * parameters. removeSuggest clears the target's paint helper, repaints the work pane and drops the
 * parameters. With no dragged child, only a default-sized dashed box is drawn at the pointer;
 * otherwise each selected node of the source builder is drawn, placed relative to the dragged
 * child, and its image is cached by component name in the work pane's image map.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class AbsoluteLayoutSuggestor implements DNDVariantsSuggestor<SuggestParamsWithCoordinates>
  {
  /**
   * Fallback size, used for the bare pointer box and for any component whose width or height is
   * zero.
   */
  public static final int DEFAULT_COMPONENT_WIDTH = 40;
  public static final int DEFAULT_COMPONENT_HEIGHT = 20 ;
  private SuggestParamsWithCoordinates params;
  private GBWorkPane wPane;
  
  public AbsoluteLayoutSuggestor(GBWorkPane pane)
    {
    wPane = pane;
    }
  
  public boolean decideToSuggest(SuggestParamsWithCoordinates params)
    {
    // The same pointer position as the stored one gives nothing new to draw, so false lets the
    // caller skip repainting; with no stored parameters (first call, or after removal) any
    // position is accepted.
    if((this.params != null && this.params.getXPos() == params.getXPos() && this.params.getYPos() == params.getYPos()) )
      {
      return false;
      }
    
    this.params = params;
    return true;
    }

  public void drawSuggest(Graphics g)
    {
    
    GUIBuilder sourceGuiBuilder = getParameters().getSourceGuiBuilder();
    
    // Painting goes to a copy so the dashed stroke and colour do not stay on the caller's
    // graphics.
    Graphics2D g1 = (Graphics2D)g.create();
    
    g1.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 2 }, 0.0f));
    
    ContainerEditableComponent cec = (ContainerEditableComponent)params.getComponent();
    
    // The pointer arrives in the core component's coordinates and is converted into the edited
    // component's coordinates, where the preview is painted.
    Point p = SwingUtilities.convertPoint(
        cec.getCoreComponent(), new Point(params.getXPos(), params.getYPos()), params.getComponent());
    
    g1.setColor(Color.GREEN.darker());
    
    int x = p.x;
    int y = p.y;
    
    if(params.getChild() != null)
      {
      WContainer container = (WContainer)wPane.getComponentContext(params.getComponent()).getComponent();

      LayoutHelper layoutHelper = wPane.getGuiBuilder().getViewer().getLayoutHelper(container);

      // diff is the layout helper's offset between the pointer and the dragged child's drawing
      // origin; it is subtracted from positions below.
      Point diff = layoutHelper.calculateDiff(params.getChild().getComponent(), x, y, container);
      
      
      Border border = params.getComponent().getBorder();
      // Zero insets stand in when the target has no border; these insets are only read in
      // symmetric mode.
      Insets pInsets = new Insets(0, 0, 0, 0);
      if(border != null)
        {
        pInsets = border.getBorderInsets(params.getComponent());
        }
      
      WContainer leadingContainer = sourceGuiBuilder.getViewer().getParentContext(params.getChild()).getComponent();

      WAbsoluteConstraints leadingCs = null;
      // Only the absolute layout holds absolute constraints
      if (leadingContainer.getLayout () == WContainer.LAYOUT_ABSOLUTE )
          {
          // The dragged child's own constraints are the anchor for placing its selected siblings
          // from the same container.
          leadingCs = (WAbsoluteConstraints) leadingContainer.getChildConstraints(params.getChild().getComponent());
          }
      for(TemplateResourcesTreeModel.TemplateResourceNode node : sourceGuiBuilder.getWorkPane().getSelectedNodes())
        {
        WComponentContext nextChild = sourceGuiBuilder.getViewer().getComponentContextByName(node.getResource().getID());

        if(node.getResource().getID().equals(""))
          {
          // A node with an empty ID is drawn at the origin.
          drawComponentImage(g1, 0, 0, nextChild, sourceGuiBuilder);
          }
        else
          {
          WContainer nextContainer = sourceGuiBuilder.getViewer().getParentContext(nextChild).getComponent();
          
          if(nextContainer != container)
            {
            // Components from another container start at the pointer; those without an absolute
            // anchor stay exactly there.
            Point where = new Point(p);
            if (leadingCs != null && nextContainer == leadingContainer )
                {
                // Siblings keep their offsets from the dragged child: with the leader at (10,10),
                // the sibling at (50,30) and diff (0,0), the sibling is drawn at p plus (40,20).
                WAbsoluteConstraints thisCs = (WAbsoluteConstraints) leadingContainer.getChildConstraints(nextChild.getComponent());
                where.x += thisCs.getX() - leadingCs.getX() - diff.x;
                where.y += thisCs.getY() - leadingCs.getY() - diff.y;
                }
            drawComponentImage(g1, where.x, where.y, nextChild, sourceGuiBuilder);
            }
          else
            {
            // A component already in the target is drawn at its current constraints shifted by
            // diff, so it previews a move inside the same container.
            WAbsoluteConstraints ncs = (WAbsoluteConstraints)container.getChildConstraints(nextChild.getComponent());

            if (wPane.getGuiBuilder().isSymmetricMode ())
                {
                JComponent repr = sourceGuiBuilder.getComponentRenderer(nextChild).getProduction();
                border = repr.getBorder();
                Insets childInsets = new Insets(0, 0, 0, 0);
                if(border != null)
                  {
                  childInsets = border.getBorderInsets(params.getComponent());
                  }
                
                // Symmetric mode keeps only the larger axis of diff and replaces the other with
                // the negated sum of border insets: for diff (15,3), x stays 15 and y becomes
                // minus both top insets. diff is changed in place, so later nodes in the loop see
                // the adjusted value.
                if (Math.abs(diff.x) > Math.abs(diff.y)) 
                    {
                    diff.y = -pInsets.top - childInsets.top;
                    }
                else
                    {
                    diff.x = -pInsets.left - childInsets.left;
                    }
                }
              drawComponentImage(g1, ncs.getX() - diff.x, ncs.getY() - diff.y, nextChild, sourceGuiBuilder);
            }
          }
        }
      
      // Returning here skips the default pointer box.
      return;
      }

    g1.drawRect(x, y, DEFAULT_COMPONENT_WIDTH - 2, DEFAULT_COMPONENT_HEIGHT - 2);
    }

  /**
   * Draws a cached or newly rendered image of the component at (x,y) and outlines it. The outline
   * size comes from the image when there is one, else from the component, else from the defaults.
   */
  private void drawComponentImage(Graphics2D g1, int x, int y, WComponentContext child, GUIBuilder sourceGuiBuilder)
    {
    int width = DEFAULT_COMPONENT_WIDTH;
    int height = DEFAULT_COMPONENT_HEIGHT;
    
    if(child.getComponent().getWidth() != 0)
      {
      width = child.getComponent().getWidth();
      }

    if(child.getComponent().getHeight() != 0)
      {
      height = child.getComponent().getHeight();
      }
    
    Map<String, BufferedImage> imageMap = wPane.getImageMap();
    
    BufferedImage image;
    
    // Images are cached by component name, so each component is rendered once and reused by later
    // drags.
    if(imageMap.containsKey(child.getName()))
      {
      image = imageMap.get(child.getName());
      }
    else
      {
      image = GUIEngineUtilities.createRendererImage(sourceGuiBuilder, child);
    
      imageMap.put(child.getName(), image);
      }
    
    g1.drawImage(image, null, x, y);
    
    if(image != null)
      {
      width = image.getWidth();
      height = image.getHeight();
      }

    // Two pixels are taken off so the outline lies within the image bounds.
    g1.drawRect(x, y, width - 2, height - 2);
    }

  public SuggestParamsWithCoordinates getParameters()
    {
    return params;
    }

  public void removeSuggest()
    {
    if(params != null)
      {
      // Removing the paint helper stops the target from calling drawSuggest again, and the repaint
      // erases what was drawn.
      params.getComponent().setPaintHelper(null);
      wPane.repaint();
      setParameters(null);
      }
    }

  public void setParameters(SuggestParamsWithCoordinates params)
    {
    this.params = params;
    }

  }
