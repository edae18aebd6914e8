/*
 * Keeps the ordered children of a container, each paired with constraints for the container's grid
 * or absolute layout, together with layout, scrolling and grid display settings. add chooses
 * default constraints when none are given, registers one shared listener on each new child and
 * fires an added event; remove undoes both and fires a removed event. The shared listener forwards
 * every child property change to childPropertyChanged, and prepareToAcceptChild runs before each
 * add; these are the two hooks for subclasses. clone copies the whole subtree and wires the copied
 * children to the copy's own listener.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A component holding other components, each with the constraints of the container's layout
 * (grid or absolute). Adding and removing a child fires the collection events of the "children"
 * property: an addition carries the child, a removal the child with its former constraints.
 */
public abstract class WContainer extends WAbstractComponent
{
  public static final String V_CHILDREN = "children";
  public static final String V_LAYOUT = "layout";
  public static final String V_SCROLLING = "scrolling";
  public static final String V_SCROLLING_AUTO = "scrollingAuto";
  public static final String V_SHOW_GRID = "showGrid";
  public static final String V_GRID_STEP = "gridStep";
  public static final String V_SNAP_TO_GRID = "snapToGrid";
  
  /**
   * These are the values of the layout property; createDefaultConstraints treats every value other
   * than LAYOUT_ABSOLUTE as grid.
   */
  public static final int LAYOUT_GRID = 1;
  public static final int LAYOUT_ABSOLUTE = 2;
  
  /**
   * SCROLLING_BOTH equals the vertical value plus the horizontal value.
   */
  public static final int SCROLLING_NONE = 0;
  public static final int SCROLLING_VERTICAL = 1;
  public static final int SCROLLING_HORIZONTAL = 2;
  public static final int SCROLLING_BOTH = 3;
  
  public static final int DEFAULT_GRID_STEP = 10;
  
  /**
   * This list sets the order that getChildren reports and the indices the events carry.
   */
  private List<ComponentWithConstrants> children = new ArrayList<ComponentWithConstrants>();
  
  private int layout = LAYOUT_GRID;
  private int scrolling = SCROLLING_NONE;
  private boolean scrollingAuto = true;
  private boolean showGrid;
  private int gridStep = DEFAULT_GRID_STEP;
  private boolean snapToGrid;
  
  /**
   * All children share this one listener instance, so remove can detach it by the same object;
   * being transient, it is created on demand by getChildListener.
   */
  private transient PropertyChangeListener childListener;
  
  public WContainer(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }
  
  @Override
  public boolean isContainer()
  {
    return true;
  }
  
  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    return WidgetComponentFactory.ComponentGroup.CONTAINER;
  }
  
  /**
   * The children in their order, a copy.
   */
  public List<WComponent> getChildren()
  {
    List<WComponent> res = new ArrayList<WComponent>(children.size());
    for (ComponentWithConstrants cwc : children)
    {
      res.add(cwc.getComponent());
    }
    // Built anew on each call and unmodifiable, so later changes to the container do not appear in
    // a list already returned.
    return Collections.unmodifiableList(res);
  }
  
  /**
   * Adds a child with the default constraints of the layout: a new row of the grid, or the origin
   * over every other child of an absolute layout.
   */
  public void add(WComponent component)
  {
    add(component, createDefaultConstraints(component));
  }
  
  public void add(WComponent component, WConstraints cs)
  {
    if (component == null)
    {
      throw new IllegalArgumentException("Cannot add null component to " + this);
    }
    
    if (cs == null)
    {
      // Explicit null constraints get the same defaults as the one-argument add.
      cs = createDefaultConstraints(component);
    }
    
    // Runs before the duplicate check, so it is called again when an existing child is re-added.
    prepareToAcceptChild(component);
    
    // A child added again moves to the new constraints (the GUI builder's grid shifts its children so)
    for (int i = 0; i < children.size(); i++)
    {
      // Children are matched by identity, not by equals.
      if (children.get(i).getComponent() == component)
      {
        children.get(i).setConstraints(cs);
        // No second listener is attached here, so a re-added child keeps a single listener from
        // this container; the event carries the child's existing index.
        fireCollectionElementAddedEvent(V_CHILDREN, component, i);
        return;
      }
    }
    
    children.add(new ComponentWithConstrants(component, cs));
    // From here on, the child's property changes reach childPropertyChanged through the shared
    // listener.
    component.addPropertyChangeListener(getChildListener());
    
    // A new child always takes the last position.
    fireCollectionElementAddedEvent(V_CHILDREN, component, children.size() - 1);
  }
  
  /**
   * Removes the child; nothing happens for a null or unknown component.
   */
  public void remove(WComponent component)
  {
    if (component == null)
    {
      return;
    }
    
    for (int i = 0; i < children.size(); i++)
    {
      ComponentWithConstrants cwc = children.get(i);
      if (cwc.getComponent() == component)
      {
        // Later children shift down by one, and the event index is the position the removed child
        // had.
        children.remove(i);
        component.removePropertyChangeListener(getChildListener());
        // Passes the ComponentWithConstrants pair rather than the bare child, so listeners still
        // see the constraints the child had.
        fireCollectionElementRemovedEvent(V_CHILDREN, cwc, i);
        return;
      }
    }
  }
  
  /**
   * Called before a child is added, lets subclasses adjust it.
   */
  public void prepareToAcceptChild(WComponent childComponent)
  {
  }
  
  /**
   * Called when a property of a child changes.
   */
  public void childPropertyChanged(PropertyChangeEvent evt)
  {
  }
  
  /**
   * Tells whether components of the given type may be put into this container.
   */
  public boolean isAcceptedChildComponentKey(String key)
  {
    // Every key except "root" is accepted; subclasses may override this to accept fewer.
    return !"root".equals(key);
  }
  
  public WConstraints getChildConstraints(WComponent child)
  {
    for (ComponentWithConstrants cwc : children)
    {
      if (cwc.getComponent() == child)
      {
        return cwc.getConstraints();
      }
    }
    // Null when the component is not a child.
    return null;
  }
  
  /**
   * Replaces the constraints of a child; listeners get a change of the child's "constraints".
   */
  public void setComponentConstrains(WComponent child, WConstraints cs)
  {
    for (ComponentWithConstrants cwc : children)
    {
      if (cwc.getComponent() == child)
      {
        WConstraints old = cwc.getConstraints();
        cwc.setConstraints(cs);
        // The child fires "constraints" on itself, which also reaches childPropertyChanged through
        // the shared listener. The container then fires "childConstraints" with a null old value,
        // so the event always passes the null guard. An unknown child is ignored.
        child.firePropertyChange("constraints", old, cs);
        firePropertyChange("childConstraints", null, cwc);
        return;
      }
    }
  }
  
  public List<ComponentWithConstrants> getChildrenWithConstraints()
  {
    // The list is a copy, but the pairs in it are the live ones, so calling setConstraints on them
    // changes the container without an event.
    return Collections.unmodifiableList(new ArrayList<ComponentWithConstrants>(children));
  }
  
  private WConstraints createDefaultConstraints(WComponent component)
  {
    if (layout == LAYOUT_ABSOLUTE)
    {
      int zOrder = 0;
      for (ComponentWithConstrants cwc : children)
      {
        if (cwc.getConstraints() instanceof WAbsoluteConstraints)
        {
          // The new child goes one above the highest zOrder: zOrders 0 and 3 give 4, and an empty
          // container gives 0. Children with grid constraints are skipped.
          zOrder = Math.max(zOrder, ((WAbsoluteConstraints) cwc.getConstraints()).getZOrder() + 1);
        }
      }
      return new WAbsoluteConstraints(0, 0, zOrder);
    }
    
    // Cloned so that setting gridx and gridy leaves the object returned by the component
    // unchanged.
    WGridConstraints cs = component.getDefaultGridConstrains().clone();
    int row = 0;
    for (ComponentWithConstrants cwc : children)
    {
      if (cwc.getConstraints() instanceof WGridConstraints)
      {
        WGridConstraints gcs = (WGridConstraints) cwc.getConstraints();
        // The first free row lies below the lowest child, with a gridheight under 1 counted as 1.
        // For example, children at gridy 0 with height 1 and at gridy 2 with height 3 give row 5.
        row = Math.max(row, gcs.getGridy() + Math.max(gcs.getGridheight(), 1));
      }
    }
    cs.setGridx(0);
    cs.setGridy(row);
    return cs;
  }
  
  private PropertyChangeListener getChildListener()
  {
    if (childListener == null)
    {
      childListener = new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt)
        {
          // Forwards to the overridable hook, whose default does nothing.
          childPropertyChanged(evt);
        }
      };
    }
    return childListener;
  }
  
  /**
   * 1 for a grid layout, 2 for an absolute one.
   */
  public int getLayout()
  {
    return layout;
  }
  
  public void setLayout(int layout)
  {
    int old = this.layout;
    this.layout = layout;
    firePropertyChange(V_LAYOUT, old, layout);
  }
  
  /**
   * 0 for none, 1 vertical, 2 horizontal, 3 both.
   */
  public int getScrolling()
  {
    return scrolling;
  }
  
  public void setScrolling(int scrolling)
  {
    int old = this.scrolling;
    this.scrolling = scrolling;
    firePropertyChange(V_SCROLLING, old, scrolling);
  }
  
  /**
   * Scroll bars are shown only when needed (true) or always (false).
   */
  public boolean isScrollingAuto()
  {
    return scrollingAuto;
  }
  
  public void setScrollingAuto(boolean scrollingAuto)
  {
    boolean old = this.scrollingAuto;
    this.scrollingAuto = scrollingAuto;
    firePropertyChange(V_SCROLLING_AUTO, old, scrollingAuto);
  }
  
  public boolean isShowGrid()
  {
    return showGrid;
  }
  
  public void setShowGrid(boolean showGrid)
  {
    boolean old = this.showGrid;
    this.showGrid = showGrid;
    firePropertyChange(V_SHOW_GRID, old, showGrid);
  }
  
  public int getGridStep()
  {
    return gridStep;
  }
  
  public void setGridStep(int gridStep)
  {
    int old = this.gridStep;
    this.gridStep = gridStep;
    firePropertyChange(V_GRID_STEP, old, gridStep);
  }
  
  public boolean isSnapToGrid()
  {
    return snapToGrid;
  }
  
  public void setSnapToGrid(boolean snapToGrid)
  {
    boolean old = this.snapToGrid;
    this.snapToGrid = snapToGrid;
    firePropertyChange(V_SNAP_TO_GRID, old, snapToGrid);
  }
  
  /**
   * A copy holding copies of the children, with copies of their constraints.
   */
  @Override
  public WContainer clone()
  {
    WContainer clone = (WContainer) super.clone();
    // The copied field may still point at the original's listener, which forwards to the original
    // container; clearing it makes the clone build its own.
    clone.childListener = null;
    clone.children = new ArrayList<ComponentWithConstrants>(children.size());
    for (ComponentWithConstrants cwc : children)
    {
      // Each child is copied through its own clone, so nested containers copy their children too;
      // constraints are cloned when present, and null stays null.
      WComponent child = cwc.getComponent().clone();
      clone.children.add(new ComponentWithConstrants(child, cwc.getConstraints() != null ? cwc.getConstraints().clone() : null));
      // The copied children get the clone's listener, so their changes reach the copy's
      // childPropertyChanged.
      child.addPropertyChangeListener(clone.getChildListener());
    }
    return clone;
  }
  
  /**
   * A child of the container with its constraints.
   */
  public static class ComponentWithConstrants implements Serializable
  {
    /**
     * Final, so a child's constraints can be replaced but the component in the pair cannot.
     */
    private final WComponent component;
    private WConstraints constraints;
    
    public ComponentWithConstrants(WComponent component, WConstraints constraints)
    {
      this.component = component;
      this.constraints = constraints;
    }
    
    public WComponent getComponent()
    {
      return component;
    }
    
    public WConstraints getConstraints()
    {
      return constraints;
    }
    
    public void setConstraints(WConstraints constraints)
    {
      this.constraints = constraints;
    }
  }
}
