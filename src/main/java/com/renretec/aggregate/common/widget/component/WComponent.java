/*
 * Forms the common base of the widget model: identity (a changeable name plus a fixed key, context
 * class, description, icon ID and help ID), size, a headless flag, and property change
 * notification. All setters in the subclasses report through firePropertyChange, which hands the
 * event to a lazily created WPropertyChangeSupport; collection changes use two dedicated events.
 * The support object is transient and recreated on first use, so listeners are not carried over by
 * serialization or cloning. Subclasses override the is... flags, the component group, the default
 * grid constraints and clone to describe their own type.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WPropertyChangeSupport;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

import java.awt.GridBagConstraints;
import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * Base of every widget model element: a named bean of some component type (its key) that tells
 * its listeners about each property change. The context type is the class of the context that
 * publishes the component's properties as variables.
 */
public abstract class WComponent implements Cloneable, PublicCloneable, Serializable
{
  public static final String V_NAME = "name";
  public static final String V_WIDTH = "width";
  public static final String V_HEIGHT = "height";
  public static final String V_HEADLESS = "headless";
  
  private String name;
  /**
   * Fixed at construction; the name is the only identity value that can change later.
   */
  private final String key;
  private final Class contextType;
  private final String description;
  private final String iconId;
  private final String helpId;
  
  private int width;
  private int height;
  
  /**
   * A headless component has no visual representation: it gets no renderer.
   */
  private boolean headless;
  
  /**
   * Being transient, this is null after deserialization, and getSupport recreates it then.
   */
  private transient WPropertyChangeSupport propertyChangeSupport = new WPropertyChangeSupport(this);
  
  public WComponent(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    this.name = name;
    this.key = key;
    this.contextType = contextType;
    this.description = description;
    this.iconId = iconId;
    this.helpId = helpId;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    String oldName = this.name;
    this.name = name;
    firePropertyChange(V_NAME, oldName, name);
  }
  
  public String getKey()
  {
    return key;
  }
  
  public Class getContextType()
  {
    return contextType;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public String getIconId()
  {
    return iconId;
  }
  
  public String getHelpId()
  {
    return helpId;
  }
  
  public int getWidth()
  {
    return width;
  }
  
  public void setWidth(int width)
  {
    int oldWidth = this.width;
    this.width = width;
    firePropertyChange(V_WIDTH, oldWidth, width);
  }
  
  public int getHeight()
  {
    return height;
  }
  
  public void setHeight(int height)
  {
    int oldHeight = this.height;
    this.height = height;
    firePropertyChange(V_HEIGHT, oldHeight, height);
  }
  
  /**
   * Sets the width (x) and the height (y) at once.
   */
  public void setSize(Point size)
  {
    // Fires two separate events, width first; a null size throws NullPointerException before
    // either one.
    setWidth(size.x);
    setHeight(size.y);
  }
  
  public boolean isHeadless()
  {
    return headless;
  }
  
  public void setHeadless(boolean headless)
  {
    boolean oldHeadless = this.headless;
    this.headless = headless;
    firePropertyChange(V_HEADLESS, oldHeadless, headless);
  }
  
  /**
   * Basic components are offered in the component palette.
   */
  public boolean isBasic()
  {
    return true;
  }
  
  public boolean isContainer()
  {
    return false;
  }
  
  public boolean isDependentContainer()
  {
    return false;
  }
  
  public boolean isDependentContainerHolder()
  {
    return false;
  }
  
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    // Returns CONTENT unless a subclass overrides it; containers and the button group return other
    // groups.
    return WidgetComponentFactory.ComponentGroup.CONTENT;
  }
  
  /**
   * Name of the property that orders components in the widget's component tree.
   */
  public String treeSortProperty()
  {
    return V_NAME;
  }
  
  /**
   * Order of the component tree: by name, ignoring case. No component (the node of the button
   * groups) is greater than none, so that node stays last.
   */
  public boolean greaterThan(WComponent other)
  {
    if (other == null)
    {
      return false;
    }
    // Null names compare as empty strings, so a nameless component is never greater than a named
    // one. For example, "beta" against "Alpha" gives a positive compareToIgnoreCase and so true,
    // while "abc" against "ABC" gives 0 and so false.
    String own = getName() != null ? getName() : "";
    String others = other.getName() != null ? other.getName() : "";
    return own.compareToIgnoreCase(others) > 0;
  }
  
  /**
   * Constraints a component gets when put into a grid layout without constraints of its own: the
   * next free cell is chosen by the container, the component keeps its preferred size.
   */
  public WGridConstraints getDefaultGridConstrains()
  {
    WGridConstraints cs = new WGridConstraints();
    // NONE keeps the component's preferred size and CENTER places it in the middle of its cell;
    // gridx and gridy are left for the container to set.
    cs.setFill(GridBagConstraints.NONE);
    cs.setAnchor(GridBagConstraints.CENTER);
    return cs;
  }
  
  /**
   * Tells whether a property is left out when the widget is exported. Only the structural
   * properties (the key, the context type and the texts of the component type) are skipped by
   * default; the name is written as the resource ID.
   */
  public boolean shouldSkipPropertyEncoding(String name)
  {
    // Returns true only for "name"; every other property name, key and description included, gives
    // false.
    return V_NAME.equals(name);
  }
  
  private WPropertyChangeSupport getSupport()
  {
    // Handles the null left by deserialization; the first use after that gets a support object
    // with no listeners.
    if (propertyChangeSupport == null)
    {
      propertyChangeSupport = new WPropertyChangeSupport(this);
    }
    return propertyChangeSupport;
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    getSupport().addPropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    getSupport().removePropertyChangeListener(listener);
  }
  
  public PropertyChangeListener[] getPropertyChangeListeners()
  {
    return getSupport().getPropertyChangeListeners();
  }
  
  /**
   * Tells the listeners about a change; a property set to the value it has (null included) is no
   * change.
   */
  public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
  {
    // The event is dropped only when both values are null; any other pair, equal boxed primitives
    // included, is passed on, and WPropertyChangeSupport decides what happens to equal values.
    if (oldValue != null || newValue != null)
    {
      getSupport().firePropertyChange(propertyName, oldValue, newValue);
    }
  }
  
  /**
   * Tells the listeners that an element was added to a collection property of this component.
   */
  public void fireCollectionElementAddedEvent(String propertyName, Object element, int index)
  {
    // Uses the event-object form so the element and its index travel with the event in place of
    // old and new values.
    getSupport().firePropertyChange(new CollectionElementAddedEvent(this, propertyName, element, index));
  }
  
  /**
   * Tells the listeners that an element was removed from a collection property of this component.
   */
  public void fireCollectionElementRemovedEvent(String propertyName, Object element, int index)
  {
    getSupport().firePropertyChange(new CollectionElementRemovedEvent(this, propertyName, element, index));
  }
  
  /**
   * A copy without the listeners of the original.
   */
  @Override
  public WComponent clone()
  {
    try
    {
      WComponent clone = (WComponent) super.clone();
      // Object.clone would leave the copy sharing the original's support object, so the copy's
      // events would reach the original's listeners with the original as source; a new support
      // bound to the clone starts with no listeners.
      clone.propertyChangeSupport = new WPropertyChangeSupport(clone);
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      // This cannot happen while the class implements Cloneable, and it is rethrown unchecked so
      // clone need not declare it.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public String toString()
  {
    // For example, a button named OK prints as button 'OK'.
    return getKey() + " '" + getName() + "'";
  }
}
