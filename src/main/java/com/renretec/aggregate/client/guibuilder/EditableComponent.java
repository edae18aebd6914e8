/*
 * Provides the abstract Swing panel behind each component in the grid-bag GUI builder work pane.
 * It paints a dashed selection outline and small square handles that let the user resize the
 * component or edit its insets. The handle lists are built lazily from the component context:
 * resize handles depend on a defined "width" variable and the parent grid fill, inset handles on
 * an "insetsTop" variable. The work pane hit-tests with getHandlerUnderPoint and previews the
 * change with drawResizeRect, using its current point, selected nodes and modifiers. performAction
 * then writes the variables into the context with template saves suspended and notifies the
 * builder. Handle positions and cursors exist only after evaluatePointAndSetCursor has run, which
 * happens on every draw, so hit tests rely on a prior paint.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Subclasses supply the editor-mode border and representation refresh; everything here deals with
 * selection handles and the edits they drive.
 */
public abstract class EditableComponent extends PanelWithPaintHelper
{
        
protected GBWorkPane gbWorkPane;
/**
 * Cursors are static and shared by every instance; each handler picks the one matching its edge or
 * corner when its position is evaluated.
 */
private static Cursor nResizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
private static Cursor nwResizeCursor = new Cursor(Cursor.NW_RESIZE_CURSOR);
private static Cursor neResizeCursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
private static Cursor eResizeCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
private static Cursor seResizeCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
private static Cursor sResizeCursor = new Cursor(Cursor.S_RESIZE_CURSOR);
private static Cursor swResizeCursor = new Cursor(Cursor.SW_RESIZE_CURSOR);
private static Cursor wResizeCursor = new Cursor(Cursor.W_RESIZE_CURSOR);

  /**
   * Side length in pixels of each square handle; isOver tests inclusively, so the hit area is one
   * pixel wider and taller than the painted square.
   */
  public static final int HANDLER_SIZE = 4;
  
  public static final Color RESIZE_HANDLER_COLOR = Color.BLUE;
  
  public static final Color INSETS_HANDLER_COLOR = Color.GREEN.darker();
  
  private List<ResizeHandler> resizeHandlers;

  private List<InsetsHandler> insetsHandlers;
  
  /**
   * Source of the editable variables (width, height, insets) and of the widget/component pair used
   * to find the parent container.
   */
  private WComponentContext compContext;
  
  /**
   * Shared by the four inset handlers of this component: drawResizeRect writes the previewed inset
   * here and performAction commits it, so a preview must be drawn before the action.
   */
  private int newInsetsWidth;
  
  private int newInsetsHeight;
  
  public EditableComponent(GBWorkPane gbWorkPane, WComponentContext compContext)
  {
    this.gbWorkPane = gbWorkPane;
    this.compContext = compContext;
  }
    
  public abstract Border getEditorModeBorder();
  
  public abstract void reviewRepresentation();
  
  public void reviewRender()
  {
  }
    
  /**
   * Draws in the coordinate space of the given parent, on a copy of the graphics so the clip and
   * stroke do not leak to the caller; only handlers whose types appear in the two sets are
   * painted.
   */
  public void drawSelectionRects(Component parent, Graphics g, Set<Integer> insetTypes, Set<Integer> resizeTypes)
  {
    Graphics2D g1 = (Graphics2D)g.create();
    
    Rectangle vr = SwingUtilities.convertRectangle(getParent(), ((JComponent)getParent()).getVisibleRect(), parent);
    
    // Grows the visible rectangle by 2 px on each side so handles placed at offset -2 on an edge
    // are not clipped; isOver applies the same margin.
    g1.setClip(vr.x - 2, vr.y - 2, vr.width + 4, vr.height + 4);
    
    // One-pixel stroke with 2 px dashes and 2 px gaps, giving the dotted selection outline.
    g1.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT,
                                 BasicStroke.JOIN_MITER,
                                 10.0f, new float[] {2.0f}, 0.0f));
    
    g1.setColor(RESIZE_HANDLER_COLOR);
      
    Point p = SwingUtilities.convertPoint(this, 0, 0, parent);
    
    // Width and height are reduced by one so the one-pixel outline stays inside the component's
    // bounds.
    g1.drawRect(p.x, p.y, getBounds().getSize().width - 1, getBounds().getSize().height - 1);
    
    for (InsetsHandler i : getInsetsHandlers())
      if (insetTypes.contains(i.getType()))
        i.draw(parent, g1);
    
    for (ResizeHandler h : getResizeHandlers())
      if (resizeTypes.contains(h.getType()))
        h.draw(parent, g1);
  }
    
  /**
   * Built once and cached until refreshHandlers, so a fill change is not reflected until then. A
   * non-top-level component whose parent container cannot be found gets an empty list, and that
   * empty list is cached too.
   */
  private List<ResizeHandler> getResizeHandlers()
  {
    if (resizeHandlers == null)
    {
      int compFill = 0;
      
      resizeHandlers = new LinkedList<ResizeHandler>();
      
      if (!getComponentContext().getName().equals("")) // check top-level component
      {
        WContainer cont = WidgetComponentUtils.getComponentParent(getComponentContext().getComponent(), getComponentContext().getWidget()); 
        
        // Other layouts than the grid leave compFill at 0 and get all eight handles.
        if (cont != null && cont.getLayout() == WContainer.LAYOUT_GRID) // grid layout
          compFill = ((WGridConstraints)cont.getChildConstraints(getComponentContext().getComponent())).getFill();
        else
          if (cont == null)
            return resizeHandlers;
      }
      
      // No "width" variable means no resize handles at all. Otherwise grid fill removes the
      // directions the layout already stretches: HORIZONTAL keeps only NORTH and SOUTH, VERTICAL
      // keeps only EAST and WEST, BOTH leaves none, and only NONE adds the corners.
      if (getComponentContext().getVariableDefinition("width") != null)
      {
        if (compFill != GridBagConstraints.VERTICAL && compFill != GridBagConstraints.BOTH)
        {
          resizeHandlers.add(new ResizeHandler(ResizeHandler.NORTH));
          resizeHandlers.add(new ResizeHandler(ResizeHandler.SOUTH));
        }

        if (compFill != GridBagConstraints.HORIZONTAL && compFill != GridBagConstraints.BOTH )
        {
          resizeHandlers.add(new ResizeHandler(ResizeHandler.EAST));
          resizeHandlers.add(new ResizeHandler(ResizeHandler.WEST));
        }

        if (compFill == GridBagConstraints.NONE)
        {
          resizeHandlers.add(new ResizeHandler(ResizeHandler.NORTH_WEST));
          resizeHandlers.add(new ResizeHandler(ResizeHandler.NORTH_EAST));
          resizeHandlers.add(new ResizeHandler(ResizeHandler.SOUTH_EAST));
          resizeHandlers.add(new ResizeHandler(ResizeHandler.SOUTH_WEST));
        }

      }
    }
    
    return resizeHandlers;
  }
  
  /**
   * The presence of "insetsTop" alone decides whether all four inset handlers exist; the other
   * inset variables are not checked.
   */
  private List<InsetsHandler> getInsetsHandlers()
  {
    if (insetsHandlers == null)
    {
    insetsHandlers = new LinkedList<InsetsHandler>();
    
      if (getComponentContext().getVariableDefinition("insetsTop") != null)
      {
        insetsHandlers.add(new InsetsHandler(InsetsHandler.TOP));
        insetsHandlers.add(new InsetsHandler(InsetsHandler.RIGHT));
        insetsHandlers.add(new InsetsHandler(InsetsHandler.BOTTOM));
        insetsHandlers.add(new InsetsHandler(InsetsHandler.LEFT));
      }
    }
    
    return insetsHandlers;
  }
    
  /**
   * Call after the component's variables or parent layout change so the next access rebuilds both
   * lists from the current state.
   */
  public void refreshHandlers()
  {
    insetsHandlers = null;
    
    resizeHandlers = null;
  }
  
  public void refresh()
  {
  }
  
  public WComponentContext getComponentContext()
  {
    return compContext;
  }
    
  /**
   * The point is converted into this component's space because handler x and y are relative to it.
   * Resize handlers are tested first, so where a resize and an inset handle overlap the resize
   * handle wins; returns null when neither matches.
   */
  public Handler getHandlerUnderPoint(Component comp, Point point)
  {
    if (comp != this)
      point = SwingUtilities.convertPoint(comp, point, this);
        
    for (ResizeHandler h : getResizeHandlers())
    {
      if (h.isOver(point))
        return h;
    }

    for (InsetsHandler i : getInsetsHandlers())
    {
      if (i.isOver(point))
        return i;
    }

    return null;
  }
  
  /**
   * Together with getResizeHandlerTypes, supplies the type filters that drawSelectionRects
   * expects.
   */
  public Set<Integer> getInsetsHandlerTypes()
  {
    Set<Integer> set = new HashSet<Integer>();
    
    for (InsetsHandler h : getInsetsHandlers())
      set.add(h.getType());
      
    return set;
  }
  
  public Set<Integer> getResizeHandlerTypes()
  {
    Set<Integer> set = new HashSet<Integer>();
    
    for (ResizeHandler h : getResizeHandlers())
      set.add(h.getType());
      
    return set;
  }
  
  public void stop()
  {
  }
  
  /**
   * Finds this component's handler of the same kind and type. The drag code compares the result by
   * identity with the pane's current handler to locate the component that owns the dragged handle
   * among the selected ones.
   */
  public Handler getHandlerByType(Handler handler)
  {
    if (handler instanceof InsetsHandler)
    {
      for (InsetsHandler h : getInsetsHandlers())
        if (h.getType() == handler.getType())
          return h;
    }
    else
      for (ResizeHandler h : getResizeHandlers())
        if (h.getType() == handler.getType())
          return h;
    
    return null;
  }
  
  /**
   * x and y hold the top-left of the handle square in the owning component's coordinates. They can
   * be negative (-2) so the square straddles an edge, and they stay 0 until
   * evaluatePointAndSetCursor runs.
   */
  public abstract class Handler
  {
    public Handler(int type)
    {
      this.type = type;
    }
    
    protected int type;
    
    protected int x;
    
    protected int y;
    
    protected Cursor cursor;
    
    protected String resizeTitle;
    
    public boolean isOver(Point point)
    {
      // Inclusive on both ends, so a handle at x = -2 accepts points from -2 through 2.
      if ((point.x >= x && point.x <= x + HANDLER_SIZE &&
                   point.y >= y && point.y <= y + HANDLER_SIZE))
        {
          // the container may be a child of a scroll pane - must check that we are over the visible part of it
          JComponent parComp = (JComponent)EditableComponent.this.getParent();
          Rectangle vr = parComp.getVisibleRect();

          
          // Same 2 px margin as the clip in drawSelectionRects, so a handle straddling the visible
          // edge is still reachable.
          vr.x -= 2;
          vr.y -= 2;
          vr.width += 4;
          vr.height += 4;
          
          return vr.contains(SwingUtilities.convertPoint(EditableComponent.this, point, parComp));
        }
        
      return false;
    }
    
    public int getType()
    {
      return type;
    }
    
    /**
     * Recomputes position and cursor from the current bounds before painting, so the handles
     * follow the component as it is resized.
     */
    public void draw(Component parent, Graphics g)
    {
      g.setColor(getColor());
      
      evaluatePointAndSetCursor();
      
      Point p = SwingUtilities.convertPoint(EditableComponent.this, x, y, parent);
      
      g.fillRect(p.x, p.y, HANDLER_SIZE, HANDLER_SIZE);
    }
    
    public abstract Color getColor();
    
    public abstract void evaluatePointAndSetCursor();
    
    /**
     * Evaluates lazily if the handler has not yet been positioned.
     */
    public Cursor getCursor()
    {
      if (cursor == null)
        evaluatePointAndSetCursor();
        
      return cursor;
    }
    
    public abstract void drawResizeRect(Graphics g);
    
    /**
     * Text set by drawResizeRect describing the previewed value; null until the first preview.
     */
    public String getResizeTitle()
    {
      return resizeTitle;
    }
    
    public abstract void performAction() throws ContextException;
  }
  
  public class InsetsHandler extends Handler
  {
  
    public InsetsHandler(int type)
    {
      super(type);
    }
    
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;
    public static final int LEFT = 4;
    
    private int width;
    private int height;
    
    /**
     * Reads the grid-bag constraints from the root defaults when there is no parent, or from the
     * converted grid constraints otherwise. It returns early, leaving position and cursor
     * unchanged, when the parent uses non-grid constraints.
     */
    public void evaluatePointAndSetCursor()
    {
      GridBagConstraints cs;
      
      WContainer cont = WidgetComponentUtils.getComponentParent(getComponentContext().getComponent(), getComponentContext().getWidget());
      
      if (cont == null)
        cs = GUIEngineUtilities.getRootGridConstraints();
      else
      {
        WConstraints scs = cont.getChildConstraints(getComponentContext().getComponent());
        
        if (!(scs instanceof WGridConstraints))
          return;
        
        WGridConstraints ccs = (WGridConstraints)scs;
        
        cs = WidgetComponentRendererUtilities.convertConstraintsToGridBag(ccs); 
      }
      
      // Sides are split into thirds so inset handles sit at the thirds not used by resize handles:
      // TOP at 2/3 width where NORTH sits at 1/3, RIGHT at 2/3 height where EAST sits at 1/3. For
      // a height of 100, hd = (100 - 4) / 3 = 32.
      int hd = (getBounds().getSize().height - HANDLER_SIZE) / 3;
      
      int wd = (getBounds().getSize().width - HANDLER_SIZE) / 3;
      
      switch (type)
      {
        case TOP :
          x = 2 * wd;
          y = -2;
          
          cursor = nResizeCursor;
          
          // A positive inset moves the handle outward by that amount and records it for the
          // outline. For example, a top inset of 10 gives y = -2 - 10 = -12.
          if (cs.insets.top > 0)
          {
            height = cs.insets.top;  
            y -= height;
          }
          
          break;
          
        case RIGHT :
          
          x = getBounds().getSize().width - 2;
          y = 2 * hd;
          
          cursor = eResizeCursor;
          
          if (cs.insets.right > 0)
          {
            width = cs.insets.right;  
            x += width;
          }
          
          break;
          
        case BOTTOM :
          
          x = wd;
          y = getBounds().getSize().height - 2;
          
          cursor = sResizeCursor;
          
          if (cs.insets.bottom > 0)
          {
            height = cs.insets.bottom;  
            y += height;
          }  
          
          break;
          
        case LEFT :
          
          x = -2;
          y = hd;
          
          cursor = wResizeCursor;
          
          if (cs.insets.left > 0)
          {
            width = cs.insets.left;
          
            x -= width;
          }
          
          break;
      }
    }
    
    public Color getColor()
    {
      return INSETS_HANDLER_COLOR;
    }
    
    /**
     * Previews the new inset in work-pane coordinates. bp and ep are this component's corners,
     * while bhp and ehp are the corners of the selected component that owns the dragged handle.
     * The margin is therefore measured from that component's edge and applied equally to every
     * selected component.
     */
    public void drawResizeRect(Graphics g)
    {
      Graphics g1 = g.create();
      
      // Reset so a pointer still on the inner side of the edge previews an inset of 0.
      newInsetsWidth = 0;
      
      newInsetsHeight = 0;
      
      Point bp = new Point(0, 0);
      
      Point ep = new Point(getBounds().width, getBounds().height);
      
      bp = SwingUtilities.convertPoint(EditableComponent.this, bp, gbWorkPane);
      
      ep = SwingUtilities.convertPoint(EditableComponent.this, ep, gbWorkPane);
      
      Point bhp = new Point(0, 0);
      
      Point ehp = new Point(0, 0);
      
      // If no selected component owns the dragged handler, bhp and ehp stay (0, 0) and the
      // distances below are measured from the work-pane origin.
      for (TemplateResourcesTreeModel.TemplateResourceNode ctx : gbWorkPane.getSelectedNodes())
      {
        EditableComponent ec = gbWorkPane.getGuiBuilder().getComponentRenderer(ctx.getResource().getID()).getEditableComponent();
        
        if (ec.getHandlerByType(gbWorkPane.getHandler()) == gbWorkPane.getHandler())
        {
          ehp = new Point(ec.getBounds().width, ec.getBounds().height);
          
          bhp = SwingUtilities.convertPoint(ec, bhp, gbWorkPane);
          
          ehp = SwingUtilities.convertPoint(ec, ehp, gbWorkPane);
          
          break;
        }
      }
      
      Point wpPoint = gbWorkPane.getPoint();
      
      int startX = bp.x;
      
      int startY = bp.y;
      
      switch (type)
      {
        case InsetsHandler.TOP :
          
          if (wpPoint.y < bhp.y)
          {
            // Example: the owning component's top at 50 and the pointer at 38 give an inset of 12,
            // and the rectangle starts 12 px above this component's top.
            newInsetsHeight = bhp.y - wpPoint.y;

            startY = bp.y - bhp.y + wpPoint.y;
          }
          
          newInsetsWidth = getBounds().getSize().width;
          
          startX = bp.x;
          
          resizeTitle = Pres.get().getString("gbEditTopMargin") + ": " + newInsetsHeight;
          
          break;
          
        case InsetsHandler.RIGHT :
          
          // The rectangle always starts at this component's right edge; its width grows only once
          // the pointer passes the owning component's right edge, e.g. edge at 200 and pointer at
          // 215 give 15.
          if (wpPoint.x <= ehp.x)
          {
            startX = ep.x;
          }
          else
          {
            newInsetsWidth = wpPoint.x - ehp.x;
            
            startX = ep.x;
          }       
          
          newInsetsHeight = getBounds().getSize().height;
          
          startY = bp.y;   
          
          resizeTitle = Pres.get().getString("gbEditRightMargin") + ": " + newInsetsWidth;
          
          break;
          
        case InsetsHandler.BOTTOM :
          
          // The mirror of RIGHT: the rectangle starts at the bottom edge and gains height only
          // once the pointer is below the owning component's bottom.
          if (wpPoint.y <= ehp.y)
          {
            startY = ep.y;
          }  
          else
          {
            newInsetsHeight = wpPoint.y - ehp.y;
            
            
            startY = ep.y;
          }
          
          newInsetsWidth = getBounds().getSize().width;
          
          startX = bp.x;
          
          resizeTitle = Pres.get().getString("gbEditBottomMargin") + ": " + newInsetsHeight;
          
          break;
          
        case LEFT :
          
          // The mirror of TOP: for a left edge at 80 and the pointer at 70 the inset is 10, and
          // the rectangle starts 10 px left of this component.
          if (wpPoint.x < bhp.x)
          {
            newInsetsWidth = bhp.x - wpPoint.x;
            
            startX = bp.x - bhp.x + wpPoint.x;
          }
            
          newInsetsHeight = getBounds().getSize().height;
          
          startY = bp.y;
          
          resizeTitle = Pres.get().getString("gbEditLeftMargin") + ": " + newInsetsWidth;
          
          break;
      }  
      
      g1.setColor(getColor());
      
      g1.drawRect(startX, startY, newInsetsWidth, newInsetsHeight);
    }
    
    public int getNewWidth()
    {
      return newInsetsWidth;
    }
    
    public int getNewHeight()
    {
      return newInsetsHeight;
    }
    
    /**
     * Writes only the inset variable for this handler's side and updates the cached width or
     * height so the next draw outlines the new inset. Saves are stopped around setVariable and
     * re-enabled before elementPropertyChanged; the finally block re-enables them if setVariable
     * throws.
     */
    public void performAction() throws ContextException
    {
      gbWorkPane.getGuiBuilder().getTemplateChangesManager().setStopSaves(true);

      try
      {      
        String prop = null;
          
        switch (type)
        {     
          case TOP :
            
            if (newInsetsHeight >= 0)
            {
              prop = "insetsTop";
            
              getComponentContext().setVariable(prop, newInsetsHeight);
            
              height = newInsetsHeight;
            }  
              
            break;
            
          case RIGHT :
            
            if (newInsetsWidth >= 0)
            {
              prop = "insetsRight";
            
              getComponentContext().setVariable(prop, newInsetsWidth);
            
              width = newInsetsWidth;
            }  
            
            break;
            
          case BOTTOM :
            
            if (newInsetsHeight >= 0)
            {
              prop = "insetsBottom";
            
              getComponentContext().setVariable(prop, newInsetsHeight);
            
              height = newInsetsHeight;
            }  
            
            break;
            
          case LEFT :
            
            if (newInsetsWidth >= 0)
            {
              prop = "insetsLeft";
            
              getComponentContext().setVariable(prop, newInsetsWidth);
            
              width = newInsetsWidth;
            }    
            
            break;

        }
        
        gbWorkPane.getGuiBuilder().getTemplateChangesManager().setStopSaves(false);

        gbWorkPane.getGuiBuilder().elementPropertyChanged(getComponentContext(), prop);
      }
      finally
      {
        gbWorkPane.getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
      }        
    }
    
    /**
     * Before painting the handle, outlines the current inset area between the component edge and
     * the handle. For TOP, p.y is comP.y - 2 - height, so p.y + 2 is the outer inset line and the
     * rectangle ends at the component's top.
     */
    public void draw(Component parent, Graphics g)
    {
      g.setColor(getColor());
      
      evaluatePointAndSetCursor();
      
      Point p = SwingUtilities.convertPoint(EditableComponent.this, x, y, parent);
      
      Point comP = SwingUtilities.convertPoint(EditableComponent.this, 0, 0, parent);
      
      // outline the current inset area next to the handler
      switch (type)
      {
        case TOP :
          if (height != 0)
            g.drawRect(comP.x, p.y + 2, getBounds().width, height);
          
          break;
          
        case RIGHT :
          if (width != 0)
            g.drawRect(p.x - width + 2, comP.y, width, getBounds().height);
          
          break;
          
        case BOTTOM :
          if (height != 0)
            g.drawRect(comP.x, p.y - height + 2, getBounds().width, height);
          
          break;
          
        case LEFT :
          if (width != 0)
            g.drawRect(p.x + 2, comP.y, width, getBounds().height);
          
          break;
      }
      
      g.fillRect(p.x, p.y, HANDLER_SIZE, HANDLER_SIZE);
    }
  }
  
  /**
   * Corner and edge handles that preview and then commit new width and height variables.
   */
  public class ResizeHandler extends Handler
  {
  
    public ResizeHandler(int type)
    {
      super(type);
    }
    
    public static final int NORTH_WEST = 1;
    public static final int NORTH = 2;
    public static final int NORTH_EAST = 3;
    public static final int EAST = 4;
    public static final int SOUTH_EAST = 5;
    public static final int SOUTH = 6;
    public static final int SOUTH_WEST = 7;
    public static final int WEST = 8;
    
    private int width;
    private int height;
    private int startX;
    private int startY;
    
    /**
     * Corners use -2 and size - 2 so the 4 px square is centred on the corner. Edge handles use
     * the thirds the inset handles leave free: NORTH at 1/3 width, EAST at 1/3 height, SOUTH at
     * 2/3 width, WEST at 2/3 height.
     */
    public void evaluatePointAndSetCursor()
    {
      int hd = (getBounds().getSize().height - HANDLER_SIZE) / 3;
      
      int wd = (getBounds().getSize().width - HANDLER_SIZE) / 3;
      
      switch (type)
      {
        case NORTH_WEST :
          x = -2;
          y = -2;
          
          cursor = nwResizeCursor;
          
          break;
          
        case NORTH :
          x = wd;
          y = -2;
          
          cursor = nResizeCursor;
          
          break;
          
        case NORTH_EAST :
          
          x = getBounds().getSize().width - 2;
          y = -2;
          
          cursor = neResizeCursor;
          
          break;
          
        case EAST :
          
          x = getBounds().getSize().width - 2;
          y = hd;
          
          cursor = eResizeCursor;
          
          break;
          
        case SOUTH_EAST :
          
          x = getBounds().getSize().width - 2;
          y = getBounds().getSize().height - 2;
          
          cursor = seResizeCursor;
          
          break;
          
        case SOUTH :
          
          x = 2 * wd;
          y = getBounds().getSize().height - 2;
          
          cursor = sResizeCursor;
          
          break;
          
        case SOUTH_WEST :
          
          x = -2;
          y = getBounds().getSize().height - 2;
          
          cursor = swResizeCursor;
          
          break;
          
        case WEST :
          
          x = -2;
          y = 2 * hd;
          
          cursor = wResizeCursor;
          
          break;
      }
    }
    
    public Color getColor()
    {
      return RESIZE_HANDLER_COLOR;
    }
    
    /**
     * p is the fixed corner opposite the dragged handle, converted to work-pane space: a handle on
     * the top edge (y == -2) anchors at the bottom, a handle on the left edge (x == -2) anchors at
     * the right. ph is the same anchor on the component that owns the dragged handle.
     */
    public void drawResizeRect(Graphics g)
    {
      width = 0;
      
      height = 0;
      
      Point p = new Point(0, 0);
      
      if (y == -2)
        p.y = getBounds().getSize().height;
        
      if (x == -2)
        p.x = getBounds().getSize().width;
      
      p = SwingUtilities.convertPoint(EditableComponent.this, p, gbWorkPane);
      
      // ph starts at (-2, -2), so an unanchored axis sits 2 px before the owner's top or left; the
      // "- 2" in the size formulas below cancels that offset. For example, the owner at x = 100
      // and the pointer at 250 give width 250 - 98 - 2 = 150.
      Point ph = new Point(-2, -2);
      
        for (TemplateResourcesTreeModel.TemplateResourceNode el : gbWorkPane.getSelectedNodes())
        {
          EditableComponent ec = gbWorkPane.getGuiBuilder().getComponentRenderer(el.getResource().getID()).getEditableComponent();
        
          if (ec.getHandlerByType(gbWorkPane.getHandler()) == gbWorkPane.getHandler())
          {
            if (gbWorkPane.getHandler().y == -2)
              ph.y = ec.getBounds().getSize().height;
        
            if (gbWorkPane.getHandler().x == -2)
              ph.x = ec.getBounds().getSize().width;

            ph = SwingUtilities.convertPoint(ec, ph, gbWorkPane);
            
            break;
          }
        }
      
      Point wpPoint = gbWorkPane.getPoint();
      
      startX = p.x;
      
      // A pointer before the anchor means the rectangle extends backwards from it. For example,
      // anchor 300 and pointer 260 give width 40 and a start 40 px before this component's anchor.
      if (ph.x > wpPoint.x)
      {
        width = ph.x - wpPoint.x;
        
        startX = wpPoint.x - ph.x + p.x;
      }
      else
      {
        width = wpPoint.x - ph.x - 2;
      }
      
      startY = p.y;
      
      if (ph.y > wpPoint.y)
      {
        height = ph.y - wpPoint.y;
        
        startY = wpPoint.y - ph.y + p.y;
      }
      else
      {
        height = wpPoint.y - ph.y - 2;
      }
      
      Point tp = SwingUtilities.convertPoint(EditableComponent.this, 0, 0, gbWorkPane);
      
      // Edge handles change only one dimension, so the other reverts to the current size and
      // position.
      switch (type)
      {
        case NORTH :
          width = getBounds().getSize().width;
          
          startX = tp.x;
          
          break;
          
        case EAST :
          height = getBounds().getSize().height;
          
          startY = tp.y;
          
          break;
          
        case SOUTH :
          width = getBounds().getSize().width;
          
          startX = tp.x;
          
          break;
          
        case WEST :
          height = getBounds().getSize().height;
          
          startY = tp.y;
          
          break;
      }
      
      // Clamping keeps a pointer dragged past the anchor from producing a negative size.
      if (height < 0)
        height = 0;
        
      if (width < 0)
        width = 0;
        
      // Keeps the aspect ratio by letting the larger change drive the other dimension. For 200x100
      // (proportion 2.0) dragged to width 240, dw = 40 and dh = 0, so height becomes 100 +
      // round(40 / 2.0) = 120. The start is then re-anchored on the far edge for north and west
      // handles.
      if ((gbWorkPane.getModifiers() & InputEvent.SHIFT_DOWN_MASK) != 0) // scale proportionally
      {
        int dw = width - getBounds().getSize().width;
        
        int dh = height - getBounds().getSize().height;
        
        Float proportion = Float.parseFloat(Integer.toString(getBounds().getSize().width)) / getBounds().getSize().height;
        
        if (Math.abs(dw) > Math.abs(dh))
        {
          int d = Math.round(dw / proportion);
          
          height = getBounds().getSize().height + d;
        }
        else
        {
          int d = Math.round(dh * proportion);
          
          width = getBounds().getSize().width + d;
        }
        
        if (type == NORTH_WEST || type == NORTH || type == NORTH_EAST)
        {
          int cornery = tp.y + getBounds().getSize().height;
          
          if (cornery > wpPoint.y)
            startY = cornery - height;
          else
            startY = cornery;
        }
        else
          if (tp.y > wpPoint.y)
            startY = tp.y - height;
        
        if (type == NORTH_WEST || type == WEST || type == SOUTH_WEST)
        {
          int cornerx = tp.x + getBounds().getSize().width;
          
          if (cornerx > wpPoint.x)
            startX = cornerx - width;
          else
            startX = cornerx;
        }
        else
          if (tp.x > wpPoint.x)
            startX = tp.x - width;
      }
      else
        if ((gbWorkPane.getModifiers() & InputEvent.ALT_DOWN_MASK) != 0) // scale both sides from centre
        {
          int dw = width - getBounds().getSize().width;
        
          int dh = height - getBounds().getSize().height;
          
          width += dw;
          
          height += dh;
          
          if (type == NORTH_EAST || type == EAST || type == SOUTH_EAST)
            startX -= dw;
            
          if (type == SOUTH || type == SOUTH_EAST || type == SOUTH_WEST)    
            startY -= dh;
        }  
        
      Graphics2D g1 = (Graphics2D)g.create();
      
      g1.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT,
                                   BasicStroke.JOIN_MITER,
                                   10.0f, new float[] {2.0f}, 0.0f));
      
      // The preview is red and dashed, unlike the blue handles and outline.
      g1.setColor(Color.RED);
        
      g1.drawRect(startX, startY, width, height);
            
        resizeTitle = Pres.get().getString("gbResizeTo") + " " + Pres.get().getString("gbWidth") + ": " + width + ", " + Pres.get().getString("gbHeight") + ": " + height;
    }
    
    /**
     * back records whether this call is the one that stopped saves, so saves are re-enabled only
     * if this call disabled them and a caller that already stopped them is left alone. The width
     * and height written are the last previewed values, so drawResizeRect must run first.
     */
    public void performAction() throws ContextException
    {   
      boolean back = false;

      if (!gbWorkPane.getGuiBuilder().getTemplateChangesManager().isStopSaves())
      {
        gbWorkPane.getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
        back = true;
      }
      
        boolean changed = false;
        
        String prop = null;
        
        try
        {
        // Only handlers that move a vertical edge write "width", and only when it differs from the
        // component's current width.
        if ((type == ResizeHandler.EAST || type == ResizeHandler.WEST || type == ResizeHandler.NORTH_WEST || type == ResizeHandler.NORTH_EAST || type == ResizeHandler.SOUTH_WEST || type == ResizeHandler.SOUTH_EAST) && getComponentContext().getComponent().getWidth() != width)
        {
          getComponentContext().setVariable("width", width);
          
          changed = true;
          
          prop = "width";
        }
          
        // Height is written only for handlers that move a horizontal edge; when both change, prop
        // becomes "width, height".
        if ((type == ResizeHandler.NORTH || type == ResizeHandler.SOUTH || type == ResizeHandler.NORTH_WEST || type == ResizeHandler.NORTH_EAST || type == ResizeHandler.SOUTH_WEST || type == ResizeHandler.SOUTH_EAST) && getComponentContext().getComponent().getHeight() != height)
        {  
          getComponentContext().setVariable("height", height);
          
          changed = true;
          
          if (prop != null)
            prop += ", height";
          else
            prop = "height";          
        }    
          
        // The previewed start position goes to the parent's layout helper even when neither size
        // changed.
        WContainer parent = WidgetComponentUtils.getComponentParent(getComponentContext().getComponent(), gbWorkPane.getGuiBuilder().getWidget()); 
        
        if (parent != null)
        {
            gbWorkPane.getGuiBuilder().getViewer().getLayoutHelper(parent).handleStartCoordinates(EditableComponent.this.getParent().getParent(), startX, startY, getComponentContext());
        }
        }
        finally
        {
      if (back)
        gbWorkPane.getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
        }
      
      // Notification happens after the finally block, so saves are back on first; with no size
      // change the work pane is only repainted.
      if (changed)
        gbWorkPane.getGuiBuilder().elementPropertyChanged(getComponentContext(), prop);
      else
        gbWorkPane.repaint();
    }
  }
}
