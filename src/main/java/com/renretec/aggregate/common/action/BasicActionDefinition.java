/*
 * Describes an action as a mutable bean holding display properties, flags, permissions, accepted
 * context types and drop sources. It also holds the class from which a fresh Action is built by
 * reflection for every instantiate() call. Setters of the visible properties capture the old value
 * and fire a change event through the shared PropertyChangeSupport. The name, help id, headless,
 * concurrency, permissions, execution group, accepted types, drop sources and action class change
 * silently. ActionManager.initAction calls instantiate once per started action, so every run gets
 * its own object.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.security.Permissions;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Constructor;
import java.util.List;

/**
 * An action definition holding its properties. Listeners hear of every change of a property that
 * the users of the action see (description, icon, availability, ...). The action itself is an
 * instance of the class given at construction, unless instantiate() is overridden.
 */
public class BasicActionDefinition implements ActionDefinition
{
  /**
   * Events carry this definition as their source. No event is fired when the old and new values
   * are equal and non-null, so re-setting a property to its current value notifies nobody.
   */
  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  
  private String name;
  private String description;
  private String help;
  private String helpId;
  private String iconId;
  private String group;
  private Integer index;
  private boolean isDefault;
  private boolean hidden;
  /**
   * Enabled starts true; every other flag starts false.
   */
  private boolean enabled = true;
  private boolean headless;
  private boolean concurrent;
  private Permissions permissions;
  private GroupIdentifier executionGroup;
  private KeyStroke accelerator;
  private String[] acceptedContextTypes;
  private List<ResourceMask> dropSources;
  
  /**
   * May be null until set, in which case instantiate() throws.
   */
  private Class<? extends Action> actionClass;
  
  public BasicActionDefinition(String name)
  {
    this(name, null);
  }
  
  public BasicActionDefinition(String name, Class<? extends Action> actionClass)
  {
    this.name = name;
    this.actionClass = actionClass;
  }
  
  public Action instantiate()
  {
    if (actionClass == null)
    {
      throw new IllegalStateException("No action class defined for action '" + name + "'");
    }
    
    try
    {
      // getDeclaredConstructor finds the no-argument constructor even when it is not public, and
      // setAccessible lets it be called. A class without such a constructor fails here.
      Constructor<? extends Action> constructor = actionClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (Exception ex)
    {
      // Any reflective failure, including an exception thrown by the constructor itself, is
      // rethrown as IllegalStateException naming the action and class.
      throw new IllegalStateException("Cannot instantiate action '" + name + "' of class " + actionClass.getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  public Class<? extends Action> getActionClass()
  {
    return actionClass;
  }
  
  public void setActionClass(Class<? extends Action> actionClass)
  {
    // Affects only later instantiate() calls; actions already created keep their class.
    this.actionClass = actionClass;
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }
  
  protected void firePropertyChange(String property, Object oldValue, Object newValue)
  {
    propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    // Unlike description, a name change fires no event.
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    String old = this.description;
    this.description = description;
    // The event is fired after the field changes, so a listener calling the getter sees the new
    // value.
    firePropertyChange("description", old, description);
  }
  
  public String getHelp()
  {
    return help;
  }
  
  public void setHelp(String help)
  {
    String old = this.help;
    this.help = help;
    firePropertyChange("help", old, help);
  }
  
  public String getHelpId()
  {
    return helpId;
  }
  
  public void setHelpId(String helpId)
  {
    this.helpId = helpId;
  }
  
  public String getIcon()
  {
    return iconId;
  }
  
  /**
   * getIcon and getIconId read the same field, and setIcon delegates so that both setters fire the
   * same "iconId" event.
   */
  public void setIcon(String iconId)
  {
    setIconId(iconId);
  }
  
  public String getIconId()
  {
    return iconId;
  }
  
  public void setIconId(String iconId)
  {
    String old = this.iconId;
    this.iconId = iconId;
    firePropertyChange("iconId", old, iconId);
  }
  
  public String getGroup()
  {
    return group;
  }
  
  public void setGroup(String group)
  {
    String old = this.group;
    this.group = group;
    firePropertyChange("group", old, group);
  }
  
  public Integer getIndex()
  {
    return index;
  }
  
  public void setIndex(Integer index)
  {
    Integer old = this.index;
    this.index = index;
    firePropertyChange("index", old, index);
  }
  
  public boolean isDefault()
  {
    return isDefault;
  }
  
  public void setDefault(boolean isDefault)
  {
    boolean old = this.isDefault;
    this.isDefault = isDefault;
    // The event's property name is "default", not "isDefault", so listeners filtering by name must
    // use "default".
    firePropertyChange("default", old, isDefault);
  }
  
  public boolean isHidden()
  {
    return hidden;
  }
  
  public void setHidden(boolean hidden)
  {
    boolean old = this.hidden;
    this.hidden = hidden;
    firePropertyChange("hidden", old, hidden);
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    boolean old = this.enabled;
    this.enabled = enabled;
    // The booleans are boxed for the event; setting false when the value is already false fires
    // nothing.
    firePropertyChange("enabled", old, enabled);
  }
  
  public boolean isHeadless()
  {
    return headless;
  }
  
  public void setHeadless(boolean headless)
  {
    // Headless and concurrent change without an event.
    this.headless = headless;
  }
  
  public boolean isConcurrent()
  {
    return concurrent;
  }
  
  public void setConcurrent(boolean concurrent)
  {
    this.concurrent = concurrent;
  }
  
  /**
   * Same as setConcurrent().
   */
  public void setAllowConcurrentExecution(boolean allowConcurrentExecution)
  {
    setConcurrent(allowConcurrentExecution);
  }
  
  public Permissions getPermissions()
  {
    return permissions;
  }
  
  public void setPermissions(Permissions permissions)
  {
    this.permissions = permissions;
  }
  
  public GroupIdentifier getExecutionGroup()
  {
    return executionGroup;
  }
  
  public void setExecutionGroup(GroupIdentifier executionGroup)
  {
    this.executionGroup = executionGroup;
  }
  
  public void setExecutionGroup(String executionGroup)
  {
    // A null string clears the group instead of wrapping null.
    setExecutionGroup(executionGroup != null ? new GroupIdentifier(executionGroup) : null);
  }
  
  public KeyStroke getAccelerator()
  {
    return accelerator;
  }
  
  public void setAccelerator(KeyStroke accelerator)
  {
    KeyStroke old = this.accelerator;
    this.accelerator = accelerator;
    firePropertyChange("accelerator", old, accelerator);
  }
  
  public String[] getAcceptedContextTypes()
  {
    // Returns the array as stored, so changing its elements changes this definition.
    return acceptedContextTypes;
  }
  
  public void setAcceptedContextTypes(String... acceptedContextTypes)
  {
    // The varargs array is stored as passed.
    this.acceptedContextTypes = acceptedContextTypes;
  }
  
  public List<ResourceMask> getDropSources()
  {
    return dropSources;
  }
  
  public void setDropSources(List<ResourceMask> dropSources)
  {
    this.dropSources = dropSources;
  }
  
  @Override
  public String toString()
  {
    // Falls back to the name when no description is set.
    return description != null ? description : name;
  }
}
