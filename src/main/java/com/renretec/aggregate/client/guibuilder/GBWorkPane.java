package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.client.util.SystemColors;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public class GBWorkPane extends JPanel
{
  
  /**
   * Cursor last applied to the whole tree by setAllComponentsCursor, static and so shared by all
   * instances; it lets a repeated request for the same cursor skip the tree walk.
   */
  private static Cursor allComponentsCursor;
  
  private final GUIBuilder guiBuilder;
  
  /**
   * Image map handed out by getImageMap; every removeSuggestion replaces it with a new empty map,
   * so anything stored lasts until the next removeSuggestion.
   */
  private Map<String, BufferedImage> imageMap = new HashMap<String, BufferedImage>();
  
  /**
   * Handle being dragged: set by mousePressed when the press hits a handle of a selected node,
   * cleared on mouseReleased; while it is non-null, paint draws the resize preview and mouseMoved
   * does nothing.
   */
  private EditableComponent.Handler handler;
  
  /**
   * Last pointer position in this pane's coordinates; paint needs both this and handler non-null
   * to draw the resize preview.
   */
  private Point point;
  
  /**
   * Last press seen by the listener, kept so callers can read it through getMousePressedEvent.
   */
  private MouseEvent mousePressedEvent = null;
  
  /**
   * Shared default cursor; mouseReleased compares cursors by reference, so this same instance must
   * be used when restoring.
   */
  private static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
  
  /**
   * Layout helper for the parent container of the component being dragged; set in maybeStartDrag
   * and told about the drop in dragDropEnd.
   */
  private LayoutHelper layoutHelper;
  
  /**
   * Insertion-ordered selection; paint draws rectangles for these nodes and mouseReleased treats
   * the last one specially when pausing saves.
   */
  private Set<TemplateResourcesTreeModel.TemplateResourceNode> selectedNodes = new LinkedHashSet<TemplateResourcesTreeModel.TemplateResourceNode>();
  
  private final SizesInsetsEditingListener sizesInsetsEditingListener = new SizesInsetsEditingListener();
  
  private final ColsRowsAdditionSuggestor colsRowsAdditionSuggestor = new ColsRowsAdditionSuggestor(this);
  
  private final CellExtensionSuggestor cellExtensionSuggestor = new CellExtensionSuggestor(this);
  
  /**
   * Type codes accepted by showSuggest; each maps to one suggestor instance held in the fields
   * here.
   */
  public static final int CELL_EXTENSION_SUGGESTOR = 1;
  
  public static final int COLS_ROWS_ADDITION_SUGGESTOR = 2;
  
  public static final int CELL_OCCUPATION_SUGGESTOR = 3;
  
  public static final int ABSOLUTE_LAYOUT_SUGGESTOR = 4;
  
  /**
   * Suggestor chosen by the latest showSuggest call; the paint helper delegates to it, and
   * removeSuggestion clears it.
   */
  private DNDVariantsSuggestor lastSuggestor;
  
  private final CellOccupationSuggestor cellOccupationSuggestor = new CellOccupationSuggestor();
  
  /**
   * Installed on the target component for three of the four suggestor types; it draws through
   * lastSuggestor at paint time, so it keeps working when lastSuggestor changes without being
   * reinstalled.
   */
  private final PanelWithPaintHelper.PaintHelper cellPaintHelper = new PanelWithPaintHelper.PaintHelper()
  {
    
    @Override
    public void paint(Graphics g)
    {
      if (lastSuggestor != null)
      {
        lastSuggestor.drawSuggest(g);
      }
    }
  };
  
  /**
   * Hint text, set by shouldShowComment, drawn by paint and cleared by removeSuggestion;
   * commentPoint holds its position already converted to this pane.
   */
  private String commentToDraw;
  
  private Point commentPoint;
  
  private final DNDVariantsSuggestor absoluteLayoutSuggestor = new AbsoluteLayoutSuggestor(this);
  
  /**
   * Extended modifier mask from getModifiersEx of the last recorded mouse event.
   */
  private int modifiers = 0;
  
  /**
   * Set when showSuggest drops a previous suggestion, so a later call that decides not to suggest
   * still repaints once to erase the old drawing.
   */
  private boolean repaintSuggest;
  
  public GBWorkPane(GUIBuilder guiBuilder)
  {
    this.guiBuilder = guiBuilder;
  }
  
  /**
   * Skips the tree walk when c is the same instance last applied through this method; cursors set
   * directly on single components elsewhere do not update this cache.
   */
  private static void setAllComponentsCursor(Component startComponent, Cursor c)
  {
    if (allComponentsCursor == c)
    {
      return;
    }
    applyCursorToTree(startComponent, c);
    allComponentsCursor = c;
  }
  
  /**
   * Sets the cursor on the component and, depth first, on all its descendants; a JSplitPane and
   * its whole subtree are left untouched.
   */
  private static void applyCursorToTree(Component component, Cursor c)
  {
    if (!(component instanceof JSplitPane))
    {
      component.setCursor(c);
      if (component instanceof Container)
      {
        for (Component child : ((Container) component).getComponents())
        {
          applyCursorToTree(child, c);
        }
      }
    }
  }
  
  /**
   * Resets the image map; if a suggestor is active, restores the default cursor only when it still
   * has parameters, tells it to remove its suggestion and forgets it. A pending hint is dropped
   * too, and each part repaints only when there was something to erase.
   */
  public void removeSuggestion()
  {
    imageMap = new HashMap<String, BufferedImage>();
    if (lastSuggestor != null)
    {
      if (lastSuggestor.getParameters() != null)
      {
        setAllComponentsCursor(this, defaultCursor);
      }
      lastSuggestor.removeSuggest();
      lastSuggestor = null;
      repaint();
    }
    if (commentToDraw != null)
    {
      commentToDraw = null;
      repaint();
    }
  }
  
  public void initView()
  {
    this.setBackground(SystemColors.CONTROL.darker());
    this.setLayout(new GridBagLayout());
    // Default constraints of a root panel widget are converted to GridBag constraints for placing
    // the main template component in this GridBagLayout pane.
    final WGridConstraints cs = (WGridConstraints) WidgetComponentUtils.getComponentDefaultConstraints(WidgetComponentFactory.get(WRootPanel.class)
        .getKey(), 1);
    add(guiBuilder.getViewer().getMainTemlateComponent(), WidgetComponentRendererUtilities.convertConstraintsToGridBag(cs));
    this.addMouseListener(sizesInsetsEditingListener);
    this.addMouseMotionListener(sizesInsetsEditingListener);
    // Registered on the default DragSource, so it hears drags started through it, not only ones
    // from this pane; the window listener below removes it when the main frame closes.
    final DragSourceAdapter dListener = new DragSourceAdapter()
    {
      
      @Override
      public void dragDropEnd(DragSourceDropEvent dsde)
      {
        // Clears the suggestion before the layout helper finishes the drop, then drops the armed
        // drag state so the next press starts fresh.
        removeSuggestion();
        if (layoutHelper != null)
        {
          layoutHelper.dragDropEnd(dsde);
        }
        repaint();
        sizesInsetsEditingListener.cleanAuxiliaryFields();
      }
      
      @Override
      public void dragExit(DragSourceEvent dse)
      {
        removeSuggestion();
      }
      
      @Override
      public void dragEnter(DragSourceDragEvent dsde)
      {
        final Point loc = dsde.getLocation();
        SwingUtilities.convertPointFromScreen(loc, GBWorkPane.this);
        // After conversion to this pane, a negative coordinate means the pointer is above or left
        // of the pane; only those two edges are tested.
        if (loc.x < 0 || loc.y < 0)
        {
          removeSuggestion();
        }
        // Entering a drag activates the work form frame through its docking manager when it isn't
        // already active.
        if (!guiBuilder.getWorkFormFrame().isActive())
        {
          guiBuilder.getWorkFormFrame().getDockingManager().activateFrame(guiBuilder.getWorkFormFrame().getKey());
        }
      }
      
      @Override
      public void dragOver(DragSourceDragEvent dsde)
      {
        final Point loc = dsde.getLocation();
        // Same left and top test as dragEnter, applied to the builder's work pane on every drag
        // move.
        SwingUtilities.convertPointFromScreen(loc, guiBuilder.getWorkPane());
        if (loc.x < 0 || loc.y < 0)
        {
          guiBuilder.getWorkPane().removeSuggestion();
        }
      }
    };
    DragSource.getDefaultDragSource().addDragSourceListener(dListener);
    guiBuilder.getMainFrame().addWindowListener(new WindowAdapter()
    {
      
      @Override
      public void windowClosed(WindowEvent e)
      {
        // Unregisters itself and the drag listener so the default DragSource no longer holds a
        // reference to this pane after the frame closes.
        guiBuilder.getMainFrame().removeWindowListener(this);
        DragSource.getDefaultDragSource().removeDragSourceListener(dListener);
      }
    });
  }
  
  public void setHandler(EditableComponent.Handler handler)
  {
    this.handler = handler;
  }
  
  public MouseEvent getMousePressedEvent()
  {
    return mousePressedEvent;
  }
  
  public void setSelectedNodes(Set<TemplateResourcesTreeModel.TemplateResourceNode> selectedNodes)
  {
    this.selectedNodes = selectedNodes;
  }
  
  public void addSelectedNode(TemplateResourcesTreeModel.TemplateResourceNode node)
  {
    // A null node is ignored, but the pane repaints either way.
    if (node != null)
    {
      selectedNodes.add(node);
    }
    repaint();
  }
  
  public void setSelectedNode(TemplateResourcesTreeModel.TemplateResourceNode node)
  {
    // A new set replaces the old one, so a set passed earlier to setSelectedNodes is not changed;
    // a null node leaves the selection empty.
    selectedNodes = new LinkedHashSet<TemplateResourcesTreeModel.TemplateResourceNode>();
    if (node != null)
    {
      selectedNodes.add(node);
    }
    repaint();
  }
  
  public void setPointAndModifiers(MouseEvent e)
  {
    // Converted from the event's source component into this pane, so events from any child give
    // comparable points.
    point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), this);
    modifiers = e.getModifiersEx();
  }
  
  public EditableComponent.Handler getHandler()
  {
    return handler;
  }
  
  public Point getPoint()
  {
    return point;
  }
  
  public int getModifiers()
  {
    return modifiers;
  }
  
  public SizesInsetsEditingListener getSizesInsetsEditingListener()
  {
    return sizesInsetsEditingListener;
  }
  
  @Override
  public void paint(Graphics g)
  {
    // Children are painted first, then the overlays in order: resize preview with caption, hint,
    // selection rectangles; each later overlay lies on top.
    super.paint(g);
    if (handler != null && point != null)
    {
      drawResizeInsetsSuggestion(g);
    }
    if (commentToDraw != null)
    {
      drawComment(commentToDraw, g, commentPoint);
    }
    if (selectedNodes.size() > 0)
    {
      // Each handle type set is narrowed to the smallest one among the selected renderers; with
      // sizes 4 and 2 the 2-element set is used for every selected node, and on a tie the first is
      // kept. Nodes without a renderer are skipped.
      Set<Integer> insetTypes = null;
      Set<Integer> resizeTypes = null;
      List<AbstractEditorRenderer> renderers = new LinkedList<AbstractEditorRenderer>();
      for (TemplateResourcesTreeModel.TemplateResourceNode el : selectedNodes)
      {
        WComponentContext wContext =
            guiBuilder.getViewer().getComponentContextByName(el.getResource().getID());
        AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(wContext);
        if (renderer != null)
        {
          renderers.add(renderer);
          Set<Integer> set1 = renderer.getEditableComponent().getInsetsHandlerTypes();
          if (insetTypes == null || insetTypes.size() > set1.size())
          {
            insetTypes = set1;
          }
          Set<Integer> set2 = renderer.getEditableComponent().getResizeHandlerTypes();
          if (resizeTypes == null || resizeTypes.size() > set2.size())
          {
            resizeTypes = set2;
          }
        }
      }
      for (AbstractEditorRenderer renderer : renderers)
      {
        // Only visible components get rectangles, although every renderer took part in choosing
        // the handle sets.
        if (renderer != null && WidgetComponentUtils.isComponentVisible(renderer.getComponent(), guiBuilder.getWidget()))
        {
          renderer.getEditableComponent().drawSelectionRects(this, g, insetTypes, resizeTypes);
        }
      }
      return;
    }
  }
  
  private void drawResizeInsetsSuggestion(Graphics g)
  {
    // Each selected node's handler of the same type as the dragged one draws its own rectangle, so
    // a multi-selection is previewed all at once; the caption comes from the dragged handler and
    // sits at the pointer.
    for (TemplateResourcesTreeModel.TemplateResourceNode ctx : selectedNodes)
    {
      AbstractEditorRenderer componentRenderer = guiBuilder.getComponentRenderer(ctx.getResource().getID());
      EditableComponent.Handler handlerByType = componentRenderer.getEditableComponent().getHandlerByType(handler);
      handlerByType.drawResizeRect(g);
    }
    drawComment(handler.getResizeTitle(), g, point);
  }
  
  /**
   * Draws the comment text next to the point on a translucent background, kept within the clip bounds.
   * 
   * @param comment
   * @param g
   * @param point
   */
  public void drawComment(String comment, Graphics g, Point point)
  {
    if (comment != null)
    {
      Dimension d = new Dimension(0, 0);
      List<JLabel> labs = new LinkedList<JLabel>();
      // Text starting with <html> is split on <br> into one label per line, "<html>a<br>bb" giving
      // "a" and "bb"; the box width is the widest line and its height the sum of the line heights,
      // and the prefix is removed, so lines are drawn as plain text.
      if (comment.startsWith("<html>"))
      {
        comment = comment.substring("<html>".length());
        String[] strs = comment.split("<br>");
        for (String st : strs)
        {
          JLabel l = new JLabel(st);
          labs.add(l);
          if (d.width < l.getPreferredSize().width)
          {
            d.width = l.getPreferredSize().width;
          }
          d.height += l.getPreferredSize().height;
        }
      }
      else
      {
        JLabel l = new JLabel(comment);
        labs.add(l);
        d = l.getPreferredSize();
      }
      // The text baseline starts 10 px right of and 10 px above the point; the fill is drawn a
      // further 10 px higher.
      long startX = point.x + 10;
      long startY = point.y - 10;
      long maxX = startX + Math.round(d.getWidth());
      long maxY = startY + Math.round(d.getHeight());
      // Overflow past the clip's right edge shifts the box left, not below 0; for a clip at x 0
      // with width 200, startX 150 and width 80 give maxX 230, so startX becomes 150 - 230 + 200 =
      // 120. The same applies vertically.
      if ((g.getClipBounds().x + g.getClipBounds().getWidth()) < maxX)
      {
        long desiredX = startX - maxX + Math.round(g.getClipBounds().x + g.getClipBounds().getWidth());
        startX = desiredX > 0 ? desiredX : 0;
      }
      if ((g.getClipBounds().y + g.getClipBounds().getHeight()) < maxY)
      {
        long desiredY = startY - maxY + Math.round(g.getClipBounds().y + g.getClipBounds().getHeight());
        startY = desiredY > 0 ? desiredY : 0;
      }
      // The box is then kept no further left than the clip, and the baseline at least 10 px below
      // the clip top, so the fill drawn 10 px above it stays inside.
      if (startX < g.getClipBounds().x)
      {
        startX = g.getClipBounds().x;
      }
      if (startY < g.getClipBounds().y + 10)
      {
        startY = g.getClipBounds().y + 10;
      }
      // Separate copies of the graphics carry the 70% opaque white fill and the dark red text, so
      // g keeps its own composite and color.
      Graphics2D g1 = (Graphics2D) g.create();
      g1.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
      g1.setColor(Color.WHITE);
      g1.fillRect((int) startX, (int) startY - 10, d.width, d.height);
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setColor(Color.RED.darker());
      for (JLabel l : labs)
      {
        g2.drawString(l.getText(), (int) startX, (int) startY);
        startY += l.getPreferredSize().height;
      }
    }
  }
  
  public void showSuggest(int suggestorType, DNDVariantsSuggestor.SuggestParameters params)
  {
    DNDVariantsSuggestor suggestor = null;
    PanelWithPaintHelper.PaintHelper helper = null;
    // Cell occupation gets no paint helper, so its target component is given null.
    switch (suggestorType)
    {
      case CELL_EXTENSION_SUGGESTOR:
        suggestor = cellExtensionSuggestor;
        helper = cellPaintHelper;
        break;
      case COLS_ROWS_ADDITION_SUGGESTOR:
        suggestor = colsRowsAdditionSuggestor;
        helper = cellPaintHelper;
        break;
      case CELL_OCCUPATION_SUGGESTOR:
        suggestor = cellOccupationSuggestor;
        break;
      case ABSOLUTE_LAYOUT_SUGGESTOR:
        helper = cellPaintHelper;
        suggestor = absoluteLayoutSuggestor;
        break;
      default:
        break;
    }
    
    // If a previous suggestion still has parameters and the suggestor, child or target component
    // differs by identity, the old target loses its paint helper, its parameters are cleared, the
    // cursor is reset and repaintSuggest is set.
    if (lastSuggestor != null && lastSuggestor.getParameters() != null && (suggestor != lastSuggestor ||
        lastSuggestor.getParameters().getChild() != params.getChild() ||
        lastSuggestor.getParameters().getComponent() != params.getComponent()))
    {
      lastSuggestor.getParameters().getComponent().setPaintHelper(null);
      repaintSuggest = true;
      lastSuggestor.setParameters(null);
      setAllComponentsCursor(this, defaultCursor);
    }
    lastSuggestor = suggestor;
    // After a true result the suggestor's parameters are read, so they must be set by then; their
    // component gets the helper and their drag cursor is spread over the tree.
    if (lastSuggestor.decideToSuggest(params))
    {
      lastSuggestor.getParameters().getComponent().setPaintHelper(helper);
      setAllComponentsCursor(this, lastSuggestor.getParameters().getDndCursor());
      repaint();
    }
    else if (repaintSuggest)
    {
      repaint();
      repaintSuggest = false;
    }
    
  }
  
  public boolean isRepaintSuggest()
  {
    return repaintSuggest;
  }
  
  public void setRepaintSuggest(boolean repaintSuggest)
  {
    this.repaintSuggest = repaintSuggest;
  }
  
  public GUIBuilder getGuiBuilder()
  {
    return guiBuilder;
  }
  
  public Set<TemplateResourcesTreeModel.TemplateResourceNode> getSelectedNodes()
  {
    return selectedNodes;
  }
  
  public void removeSelectionFromNode(TemplateResourcesTreeModel.TemplateResourceNode node)
  {
    selectedNodes.remove(node);
  }
  
  public void shouldShowComment(String comment, Point point, Component sourceComponent)
  {
    // Only stored, not repainted; the point is converted from sourceComponent so paint can draw it
    // in this pane's coordinates.
    commentToDraw = comment;
    commentPoint = SwingUtilities.convertPoint(sourceComponent, point, this);
  }
  
  public class SizesInsetsEditingListener implements MouseMotionListener, MouseListener
  {
    
    /**
     * Resource ID a started drag selects: the pressed component's own context or its parent
     * resource.
     */
    private String ctxName;
    
    /**
     * Set on a left press over a draggable production; the first mouseDragged while it is set
     * starts the drag, and release, click or drop end clear it.
     */
    private AbstractEditorRenderer rendererToDrag;
    
    @Override
    public void mouseClicked(MouseEvent e)
    {
      cleanAuxiliaryFields();
    }
    
    public void cleanAuxiliaryFields()
    {
      rendererToDrag = null;
      ctxName = null;
    }
    
    @Override
    public void mousePressed(MouseEvent e)
    {
      Set<TemplateResourcesTreeModel.TemplateResourceNode> selectedNodes = getSelectedNodes();
      mousePressedEvent = e;
      EditableComponent.Handler h = null;
      // Selected nodes are searched in order and the first handle under the point wins.
      for (TemplateResourcesTreeModel.TemplateResourceNode sel : selectedNodes)
      {
        AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(sel.getResource().getID());
        if (renderer == null)
        {
          break;
        }
        h = renderer.getEditableComponent().getHandlerUnderPoint(e.getComponent(), e.getPoint());
        if (h != null)
        {
          break;
        }
      }
      if (h != null)
      {
        setHandler(h);
        GBWorkPane.this.setPointAndModifiers(e);
        setComponentCursor(e.getComponent(), h.getCursor());
        repaint();
        return;
      }
      // Without a handle hit, the press is resolved to a context through the pressed component or
      // its direct parent.
      WComponentContext ctx = getComponentContext(e.getComponent());
      if (ctx == null)
      {
        return;
      }
      AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(ctx);
      if (renderer != null)
      {
        // A press on the editable component or its direct child targets that context; any other
        // press inside it targets the parent resource.
        if (e.getComponent() == renderer.getEditableComponent() || e.getComponent().getParent() == renderer.getEditableComponent())
        {
          ctxName = ctx.getName();
        }
        else
        {
          ctxName = guiBuilder.getDataModel().getResourceByID(ctx.getName()).getParent().getID();
        }
        
        // Only a left press with a target ID other than the empty string and a production that has
        // a transfer handler arms a drag.
        if (e.getButton() == MouseEvent.BUTTON1 && !ctxName.equals(""))
        {
          if (renderer.getProduction().getTransferHandler() != null)
          {
            rendererToDrag = renderer;
          }
        }
      }
      // The popup is tried on press as well as on release, since the popup trigger comes on a
      // press on some platforms and on a release on others.
      if (showMenu(e, getSelectedNodes()))
      {
        return;
      }
    }
    
    public void maybeStartDrag(MouseEvent e, Set<TemplateResourcesTreeModel.TemplateResourceNode> selectedNodes, AbstractEditorRenderer renderer, String ctxName)
    {
      // Selects the target unless it is already selected, passing whether Ctrl is held, calls
      // beforeDrag on the layout helper of the dragged component's parent, shows the move cursor
      // or the copy cursor with Alt held, then exports the production as a drag.
      if (rendererToDrag != null)
      {
        final WContainer parent = WidgetComponentUtils.getComponentParent(rendererToDrag.getComponent(), guiBuilder.getWidget());
        final TemplateResourcesTreeModel.TemplateResourceNode thisNode = guiBuilder.getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, ctxName);
        if (!selectedNodes.contains(thisNode))
        {
          guiBuilder.setSelectedResourceID(ctxName, e.isControlDown(), true, false);
        }
        GBWorkPane.this.layoutHelper = guiBuilder.getViewer().getLayoutHelper(parent);
        GBWorkPane.this.layoutHelper.beforeDrag();
        if (!e.isAltDown())
        {
          setAllComponentsCursor(GBWorkPane.this, DragSource.DefaultMoveDrop);
        }
        else
        {
          setAllComponentsCursor(GBWorkPane.this, DragSource.DefaultCopyDrop);
        }
        guiBuilder.getWidgetComponentContextTransferHandler().exportAsDrag(rendererToDrag.getProduction(), e, TransferHandler.MOVE);
        repaint();
      }
    }
    
    private void setComponentCursor(Component component, Cursor cursor)
    {
      // Cursors are compared by reference and set only when they differ.
      if (component.getCursor() != cursor)
      {
        component.setCursor(cursor);
      }
    }
    
    @Override
    public void mouseReleased(MouseEvent e)
    {
      // Any release ends an armed drag.
      rendererToDrag = null;
      WComponentContext curEl = getComponentContext(e.getComponent());
      if (getHandler() != null)
      {
        try
        {
          repaint();
          int i = 0;
          // Saves stay paused until just before the last node's action; with three nodes, saving
          // resumes at i = 2, before the third action. The finally block resumes saving even when
          // an action throws.
          guiBuilder.getTemplateChangesManager().setStopSaves(true);
          for (TemplateResourcesTreeModel.TemplateResourceNode ctx : getSelectedNodes())
          {
            // Saving is resumed only for the last node so that changes are saved once
            if (i == getSelectedNodes().size() - 1)
            {
              guiBuilder.getTemplateChangesManager().setStopSaves(false);
            }
            AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(ctx.getResource().getID());
            renderer.getEditableComponent().getHandlerByType(GBWorkPane.this.getHandler()).performAction();
            i++;
          }
        }
        catch (ContextException ex)
        {
          Logger.getLogger("ag.gui_builder").warn("Failed to execute resize (edit insets) operation", ex);
        }
        finally
        {
          guiBuilder.getTemplateChangesManager().setStopSaves(false);
        }
      }
      else if (curEl != null)
      {
        TemplateResourcesTreeModel.TemplateResourceNode node = guiBuilder.getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, curEl.getName());
        // Without a handle, a left release selects the node under the pointer; another button
        // selects it only if it isn't selected yet, so a multi-selection stays intact for a
        // context menu.
        if (node != null && (e.getButton() == MouseEvent.BUTTON1 ||
            !getSelectedNodes().contains(node)))
        {
          guiBuilder.selectElementAction(e, node.getResource().getID());
        }
      }
      // If the released component's context is in the selection and a handle is under the pointer,
      // that handle's cursor is shown and the method returns early, skipping the menu; otherwise
      // the cursor returns to the default.
      setHandler(null);
      if (selectedNodes.contains(curEl))
      {
        AbstractEditorRenderer renderer = guiBuilder.getComponentRenderer(curEl);
        EditableComponent.Handler h = renderer.getEditableComponent().getHandlerUnderPoint(e.getComponent(), e.getPoint());
        if (h != null)
        {
          setComponentCursor(e.getComponent(), h.getCursor());
          return;
        }
      }
      if (e.getComponent().getCursor() != defaultCursor)
      {
        setComponentCursor(e.getComponent(), defaultCursor);
        repaint();
      }
      // Second popup attempt, for platforms whose trigger comes on release.
      if (curEl != null)
      {
        showMenu(e, getSelectedNodes());
      }
    }
    
    @Override
    public void mouseEntered(MouseEvent e)
    {
      // Entering a component while a handle is active shows the handle's cursor on it.
      if (getHandler() != null)
      {
        setComponentCursor(e.getComponent(), getHandler().getCursor());
      }
    }
    
    @Override
    public void mouseExited(MouseEvent e)
    {
    }
    
    @Override
    public void mouseDragged(MouseEvent e)
    {
      // Every drag event updates the preview point and repaints; maybeStartDrag is called on each
      // drag event while rendererToDrag is set.
      if (getHandler() != null)
      {
        GBWorkPane.this.setPointAndModifiers(e);
        if (e.getComponent().getCursor() != getHandler().getCursor())
        {
          setComponentCursor(e.getComponent(), getHandler().getCursor());
        }
        repaint();
      }
      if (rendererToDrag != null)
      {
        maybeStartDrag(e, selectedNodes, rendererToDrag, ctxName);
      }
    }
    
    @Override
    public void mouseMoved(final MouseEvent e)
    {
      // Hover feedback is suspended while a handle is being dragged.
      if (getHandler() != null)
      {
        return;
      }
      // The first selected node with a handle under the pointer decides the cursor; if none has
      // one, renderer holds the result for the last selected node, which is reset to the default
      // cursor.
      EditableComponent.Handler h = null;
      AbstractEditorRenderer renderer = null;
      for (TemplateResourcesTreeModel.TemplateResourceNode sel : selectedNodes)
      {
        WComponentContext context = guiBuilder.getViewer().getComponentContextByName(sel.getResource().getID());
        renderer = guiBuilder.getComponentRenderer(context);
        if (renderer == null)
        {
          continue;
        }
        h = renderer.getEditableComponent().getHandlerUnderPoint(e.getComponent(), e.getPoint());
        if (h != null)
        {
          break;
        }
      }
      if (h != null)
      {
        GBWorkPane.setAllComponentsCursor(GBWorkPane.this, h.getCursor());
        if (renderer != null)
        {
          setComponentCursor(renderer.getEditableComponent(), h.getCursor());
          setComponentCursor(renderer.getProduction(), h.getCursor());
        }
      }
      else
      {
        if (renderer != null)
        {
          setComponentCursor(renderer.getEditableComponent(), defaultCursor);
          setComponentCursor(renderer.getProduction(), defaultCursor);
        }
        GBWorkPane.setAllComponentsCursor(GBWorkPane.this, defaultCursor);
      }
    }
    
    private boolean showMenu(MouseEvent e, Set<TemplateResourcesTreeModel.TemplateResourceNode> elements)
    {
      // A popup is shown only for a popup-trigger event and only when the built menu has items;
      // the result tells callers whether one was shown.
      if (e.isPopupTrigger())
      {
        JPopupMenu menu = TemplateComponentMenuHelper.getPopupMenu(elements, guiBuilder, e.getLocationOnScreen());
        if (menu != null && menu.getSubElements().length > 0)
        {
          menu.show(e.getComponent(), e.getX(), e.getY());
          return true;
        }
      }
      return false;
    }
  }
  
  public WComponentContext getComponentContext(Component comp)
  {
    // Looks for a renderer of the component, then only of its direct parent; null means neither
    // belongs to a rendered widget.
    AbstractEditorRenderer rend = getGuiBuilder().getViewer().getCorrespondingRenderer(comp);
    if (rend == null)
    {
      rend = getGuiBuilder().getViewer().getCorrespondingRenderer(comp.getParent());
      if (rend == null)
      {
        return null;
      }
    }
    return rend.getComponentContext();
  }
  
  public Map<String, BufferedImage> getImageMap()
  {
    return imageMap;
  }
}
