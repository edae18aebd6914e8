/*
 * Keeps the state behind a properties editor: an ordered list of property names, a map from each
 * name to its info (null until loaded), and the set of names changed but not yet saved. initialize
 * fills the names from the requested list or from the context's variables in the group, keeping
 * infos already loaded. Loaders then call setPropertyInfo, and the editor reads infos, groups and
 * column layout from the model. saveProperty writes one property to the context, then to each
 * slave, reporting progress and errors to the PropertiesManager. The name list and the info map
 * are always changed together while holding the map's lock.
 */
package com.renretec.aggregate.common.property;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.RemoteContextManager;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.UserSettings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a properties editor (desktop or web) shows and edits: the properties (variables) of a
 * context, either those of one group or a given list, each with its info of type T once loaded;
 * how they are laid out (status, name and value columns, groups, tabs); which of them changed; and
 * saving them to the context and its slaves.
 */
public class PropertiesEditorModel<T extends PropertyInfo>
{
  /**
   * A table with more fields than this opens in full mode instead of in its row.
   */
  private static final int MAX_INLINE_FIELDS = 5;
  
  /**
   * Separates nested group names: net|dns is a subgroup of net.
   */
  private static final String GROUP_SEPARATOR = "|";
  
  private final String propertiesGroup;
  /**
   * Non-null only after the list constructor; it then takes precedence over propertiesGroup
   * everywhere.
   */
  private final List<String> requestedProperties;
  
  /**
   * Display order, kept in step with the keys of properties under the lock of properties.
   */
  private final List<String> propertyNames = Collections.synchronizedList(new ArrayList<String>());
  /**
   * A LinkedHashMap so values come out in property order; a name may map to null until its info
   * loads.
   */
  private final Map<String, T> properties = Collections.synchronizedMap(new LinkedHashMap<String, T>());
  /**
   * Names marked by detectChangedProperties; a marked property is saved even after its info stops
   * reporting a change.
   */
  private final Set<String> changedProperties = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Ordered map, so cached writes stay in insertion order.
   */
  private final Map<Reference, Object> cachedReferenceWrites = Collections.synchronizedMap(new LinkedHashMap<Reference, Object>());
  
  private Context context;
  private Context defaultContext;
  private ContextManager contextManager;
  private CallerController callerController;
  private List<Context> slaves;
  private UserSettings userSettings;
  private Map<String, ReferenceResolver> referenceResolvers;
  
  private boolean readOnly;
  private boolean singleWindowMode;
  private boolean dynamic;
  private boolean async;
  private boolean tabbedLayout = true;
  private boolean statusesShown = true;
  /**
   * The volatile flags and name are seen by other threads without locking.
   */
  private volatile boolean errorShown;
  private volatile boolean autoSaving;
  /**
   * Non-null only while a saveProperty call is writing.
   */
  private volatile String propertyBeingSaved;
  private String helpId;
  
  /**
   * Shows the properties of a group of the context (and of its subgroups).
   */
  public PropertiesEditorModel(String propertiesGroup)
  {
    this.propertiesGroup = propertiesGroup;
    this.requestedProperties = null;
  }
  
  /**
   * Shows the named properties, in this order.
   */
  public PropertiesEditorModel(List<String> properties)
  {
    this.propertiesGroup = null;
    // Copied, so later changes to the caller's list do not affect the editor.
    this.requestedProperties = new ArrayList<String>(properties);
  }
  
  /**
   * Tooltip of a property: its description and name, and its help if it has one.
   */
  public static String getToolTipText(VariableDefinition def)
  {
    StringBuilder sb = new StringBuilder("<html><b>");
    // Description and name are HTML-escaped because they go into an HTML tooltip.
    sb.append(StringUtils.escapeHtml(def.toString()));
    sb.append("</b> (").append(StringUtils.escapeHtml(def.getName())).append(")");
    if (def.getHelp() != null && def.getHelp().length() > 0)
    {
      sb.append("<br>").append(StringUtils.wrapText(StringUtils.escapeHtml(def.getHelp()), 100, "<br>"));
    }
    sb.append("</html>");
    return sb.toString();
  }
  
  /**
   * Plain text hint of a property: its help, or its description if it has no help.
   */
  public static String getVariableTooltip(VariableDefinition def)
  {
    return def.getHelp() != null && def.getHelp().length() > 0 ? def.getHelp() : def.toString();
  }
  
  /**
   * Finds the names of the properties to show. Their infos are set as they load.
   */
  public void initialize() throws ContextException
  {
    if (context == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + null);
    }
    
    List<String> names = new ArrayList<String>();
    
    if (requestedProperties != null)
    {
      names.addAll(requestedProperties);
    }
    else
    {
      // Definitions are read as the editor's caller, so only variables visible to that caller
      // appear.
      List<VariableDefinition> definitions = context.getVariableDefinitions(getCallerController());
      for (VariableDefinition vd : definitions)
      {
        // Keeps only variables in the group or a subgroup, in the context's definition order.
        if (isInGroup(vd))
        {
          names.add(vd.getName());
        }
      }
    }
    
    // Names and infos are replaced together under the map's lock, so readers that lock it never
    // see them out of step.
    synchronized (properties)
    {
      propertyNames.clear();
      propertyNames.addAll(names);
      
      // Snapshot of loaded infos: a property still present keeps its info, dropped ones vanish,
      // and new ones start as null.
      Map<String, T> old = new LinkedHashMap<String, T>(properties);
      properties.clear();
      for (String name : names)
      {
        properties.put(name, old.get(name));
      }
    }
  }
  
  private boolean isInGroup(VariableDefinition vd)
  {
    String group = vd.getGroup();
    // Group net matches net and net|dns but not network, since a subgroup must follow the
    // separator; a variable without a group never matches.
    return group != null && (group.equals(propertiesGroup) || group.startsWith(propertiesGroup + GROUP_SEPARATOR));
  }
  
  /**
   * Whether a variable that appeared in the context belongs to this editor.
   */
  public boolean isPropertySuitable(String name)
  {
    if (requestedProperties != null)
    {
      // With a requested list only membership counts, not the group.
      return requestedProperties.contains(name);
    }
    
    // Without a context no name is suitable.
    VariableDefinition vd = context != null ? context.getVariableDefinition(name) : null;
    return vd != null && isInGroup(vd);
  }
  
  public void reset()
  {
    // Context and settings are kept, so initialize can run again after a reset.
    synchronized (properties)
    {
      properties.clear();
      propertyNames.clear();
    }
    changedProperties.clear();
    errorShown = false;
    propertyBeingSaved = null;
  }
  
  public List<String> getPropertyNames()
  {
    synchronized (propertyNames)
    {
      // Copied while holding the list's lock, which iterating a synchronized list requires.
      return new ArrayList<String>(propertyNames);
    }
  }
  
  public int getPropertyCount()
  {
    // Counts names, including properties whose info has not loaded yet.
    return propertyNames.size();
  }
  
  /**
   * The infos in property order; a property that did not load yet has none (null).
   */
  public List<T> getProperties()
  {
    synchronized (properties)
    {
      // Copied under the map's lock, which iterating the values of a synchronized map requires.
      return new ArrayList<T>(properties.values());
    }
  }
  
  public T getPropertyInfo(String name)
  {
    return properties.get(name);
  }
  
  /**
   * @return true if the model changed: the property is new or its info was replaced
   */
  public boolean setPropertyInfo(String name, T info)
  {
    synchronized (properties)
    {
      // In group mode the info's group is made relative to the editor's group before it is stored.
      if (info != null && propertiesGroup != null && info.getVariableDefinition() != null)
      {
        info.setGroup(relativeGroup(info.getVariableDefinition().getGroup()));
      }
      
      boolean added = !propertyNames.contains(name);
      if (added)
      {
        propertyNames.add(name);
      }
      // True when a different info object replaced the old one or the name is new; storing the
      // same object again for a known name returns false.
      return properties.put(name, info) != info || added;
    }
  }
  
  /**
   * @return true if the model held the property
   */
  public boolean removePropertyInfo(String name)
  {
    boolean removed;
    synchronized (properties)
    {
      removed = propertyNames.remove(name);
      properties.remove(name);
    }
    // The change mark is dropped too, so a removed property is never saved.
    changedProperties.remove(name);
    return removed;
  }
  
  private String relativeGroup(String group)
  {
    if (group == null || group.equals(propertiesGroup))
    {
      return null;
    }
    // With group net, net gives null (top level), net|dns|a gives dns|a, and an unrelated sys
    // stays sys.
    return group.startsWith(propertiesGroup + GROUP_SEPARATOR) ? group.substring(propertiesGroup.length() + GROUP_SEPARATOR.length()) : group;
  }
  
  /**
   * The loaded properties as a tree of groups.
   */
  public EntityGroupInfo<T> getGroups()
  {
    List<T> loaded = new LinkedList<T>();
    for (T pi : getProperties())
    {
      // Properties not loaded yet are left out of the tree.
      if (pi != null)
      {
        loaded.add(pi);
      }
    }
    return EntityGroupHelper.buildGroupTree(loaded, false, false);
  }
  
  /**
   * Counts (and remembers for saving) the properties that were changed.
   */
  public int detectChangedProperties(PropertiesManager manager)
  {
    int count = 0;
    for (T pi : getProperties())
    {
      // The count covers only infos reporting a change now; names stay in changedProperties until
      // saved or removed.
      if (pi != null && pi.isDataChanged())
      {
        changedProperties.add(pi.getName());
        count++;
      }
    }
    return count;
  }
  
  public boolean isDataChanged()
  {
    for (T pi : getProperties())
    {
      if (pi != null && pi.isDataChanged())
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Writes a changed property to the context and to each slave that has it. Unchanged ones are
   * skipped.
   * 
   * @return false if writing failed (the manager was told, unless saving automatically)
   */
  public boolean saveProperty(PropertiesManager manager, T pi)
  {
    if (pi == null)
    {
      // A property that has not loaded has nothing to save and counts as success.
      return true;
    }
    
    String name = pi.getName();
    
    // Saved when the info reports a change or when detectChangedProperties marked it earlier.
    if (!pi.isDataChanged() && !changedProperties.contains(name))
    {
      return true;
    }
    
    VariableDefinition vd = pi.getVariableDefinition();
    
    // A variable that is not writable is never written; its mark is dropped and it counts as
    // success.
    if (!vd.isWritable())
    {
      changedProperties.remove(name);
      return true;
    }
    
    // Visible through getPropertyBeingSaved while the writes run, and cleared in finally even on
    // failure.
    propertyBeingSaved = name;
    
    try
    {
      DataTable value = pi.getDataTable();
      
      Log.PROPERTIESEDITOR.debug("Saving property '" + name + "' of " + context.getPath());
      
      // The context is written first, then the slaves. If the context write throws, no slave is
      // written and the change mark stays, so a later save tries again.
      context.setVariable(name, getCallerController(), value);
      if (manager != null)
      {
        manager.reportProgress();
      }
      
      if (slaves != null)
      {
        for (Context slave : slaves)
        {
          // Slaves without the variable are skipped but still report progress, giving one step for
          // the context plus one per slave.
          if (slave.getVariableDefinition(name) != null)
          {
            slave.setVariable(name, getCallerController(), value);
          }
          if (manager != null)
          {
            manager.reportProgress();
          }
        }
      }
      
      // Marks are cleared only after every write succeeded. A failing slave leaves the property
      // marked even though the context already holds the new value.
      pi.setDataChanged(false);
      changedProperties.remove(name);
      return true;
    }
    catch (Exception ex)
    {
      String message = MessageFormat.format(Cres.get().getString("peErrSavingProperty"), vd.toString());
      
      // While saving automatically, or without a manager, the error is only logged instead of
      // being shown.
      if (autoSaving || manager == null)
      {
        Log.PROPERTIESEDITOR.warn(message, ex);
      }
      else
      {
        manager.reportError(message, ex);
      }
      return false;
    }
    finally
    {
      propertyBeingSaved = null;
    }
  }
  
  /**
   * Reads the status of every loaded property from the context.
   */
  public void updateStatuses() throws ContextException
  {
    // Statuses are read only from an AbstractContext; with other contexts they stay as they are.
    if (!(context instanceof AbstractContext))
    {
      return;
    }
    
    for (T pi : getProperties())
    {
      if (pi == null)
      {
        continue;
      }
      
      VariableStatus vs = ((AbstractContext) context).getVariableStatus(pi.getName());
      // A property without a status gets null status and comment, clearing earlier ones.
      pi.setStatus(vs != null ? vs.getStatus() : null);
      pi.setStatusComment(vs != null ? vs.getComment() : null);
    }
  }
  
  /**
   * Whether a table is too big to edit in its row, so that a button opens it instead.
   */
  public boolean shouldUseFullMode(DataTable table)
  {
    if (table == null)
    {
      return false;
    }
    
    // A one-row table whose format allows one record and has 4 fields stays inline. Two rows, a
    // format allowing 2 records, or 6 fields open full mode.
    return table.getRecordCount() > 1 || table.getFormat().getMaxRecords() > 1 || table.getFormat().getFieldCount() > MAX_INLINE_FIELDS;
  }
  
  /**
   * Stops the editing of every property; false if one refused (e.g. an invalid value).
   */
  public boolean stopEditing()
  {
    boolean res = true;
    // Every property is asked even after one refuses, so all editors that can stop do stop.
    for (T pi : getProperties())
    {
      if (pi != null && !pi.stopEditing())
      {
        res = false;
      }
    }
    return res;
  }
  
  private boolean isSingleProperty()
  {
    // With a single property in single-window mode, the header row and the status and name columns
    // are dropped, leaving only the value.
    return singleWindowMode && propertyNames.size() == 1;
  }
  
  public int getHeaderRowIndex()
  {
    // -1 means the layout has no header row.
    return isSingleProperty() ? -1 : 0;
  }
  
  public int getStatusColIndex()
  {
    // Status is column 0 only when statuses are shown and more than the single-property layout
    // applies; -1 hides it.
    return statusesShown && !isSingleProperty() ? 0 : -1;
  }
  
  public int getNameColIndex()
  {
    return isSingleProperty() ? -1 : 1;
  }
  
  public int getValueColIndex()
  {
    // Stays 2 even when the status and name columns are hidden.
    return 2;
  }
  
  public int getMaxColIndex()
  {
    return getValueColIndex();
  }
  
  /**
   * Help of the editor: the one set, else that of its only property if it shows one.
   */
  public String getHelpId()
  {
    if (helpId != null)
    {
      return helpId;
    }
    // Falls back to the property's help only when exactly one name is shown.
    if (propertyNames.size() != 1 || context == null)
    {
      return null;
    }
    VariableDefinition vd = context.getVariableDefinition(propertyNames.get(0));
    return vd != null ? vd.getHelpId() : null;
  }
  
  public void setHelpId(String helpId)
  {
    this.helpId = helpId;
  }
  
  public Context getContext()
  {
    return context;
  }
  
  public void setContext(Context context)
  {
    this.context = context;
  }
  
  /**
   * The context that expressions of the tables refer to; the edited context by default.
   */
  public Context getDefaultContext()
  {
    return defaultContext != null ? defaultContext : context;
  }
  
  public void setDefaultContext(Context defaultContext)
  {
    this.defaultContext = defaultContext;
  }
  
  public ContextManager getContextManager()
  {
    if (contextManager != null)
    {
      return contextManager;
    }
    // A manager set explicitly wins; otherwise the edited context's manager is used.
    return context != null ? context.getContextManager() : null;
  }
  
  public void setContextManager(ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }
  
  /**
   * The connection to the server the contexts come from, when they are remote.
   */
  public AggreGateDeviceController getDeviceController()
  {
    ContextManager cm = getContextManager();
    // Null for local contexts.
    return cm instanceof RemoteContextManager ? ((RemoteContextManager) cm).getController() : null;
  }
  
  /**
   * The caller the properties are read and written as: the one set, else the user's.
   */
  public CallerController getCallerController()
  {
    if (callerController != null)
    {
      return callerController;
    }
    ContextManager cm = getContextManager();
    // Null when no manager can be found.
    return cm != null ? cm.getCallerController() : null;
  }
  
  public void setCallerController(CallerController callerController)
  {
    this.callerController = callerController;
  }
  
  public List<Context> getSlaves()
  {
    return slaves;
  }
  
  public void setSlaves(List<Context> slaves)
  {
    this.slaves = slaves;
  }
  
  public UserSettings getUserSettings()
  {
    return userSettings;
  }
  
  public void setUserSettings(UserSettings userSettings)
  {
    this.userSettings = userSettings;
  }
  
  public Map<String, ReferenceResolver> getReferenceResolvers()
  {
    return referenceResolvers;
  }
  
  public void setReferenceResolvers(Map<String, ReferenceResolver> referenceResolvers)
  {
    this.referenceResolvers = referenceResolvers;
  }
  
  /**
   * Writes to properties that were not loaded yet, kept until they are.
   */
  public Map<Reference, Object> getCachedReferenceWrites()
  {
    // Returned as the live map, not a copy; callers add and remove entries directly.
    return cachedReferenceWrites;
  }
  
  public boolean isReadOnly()
  {
    return readOnly;
  }
  
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }
  
  public boolean isSingleWindowMode()
  {
    return singleWindowMode;
  }
  
  public void setSingleWindowMode(boolean singleWindowMode)
  {
    this.singleWindowMode = singleWindowMode;
  }
  
  public boolean isDynamic()
  {
    return dynamic;
  }
  
  public void setDynamic(boolean dynamic)
  {
    this.dynamic = dynamic;
  }
  
  public boolean isAsync()
  {
    return async;
  }
  
  public void setAsync(boolean async)
  {
    this.async = async;
  }
  
  public boolean isTabbedLayout()
  {
    return tabbedLayout;
  }
  
  public void setTabbedLayout(boolean tabbedLayout)
  {
    this.tabbedLayout = tabbedLayout;
  }
  
  public boolean isStatusesShown()
  {
    return statusesShown;
  }
  
  public void setStatusesShown(boolean statusesShown)
  {
    this.statusesShown = statusesShown;
  }
  
  public boolean isErrorShown()
  {
    return errorShown;
  }
  
  public void setErrorShown(boolean errorShown)
  {
    this.errorShown = errorShown;
  }
  
  public void setAutoSaving(boolean autoSaving)
  {
    this.autoSaving = autoSaving;
  }
  
  /**
   * Name of the property being written now, or null.
   */
  public String getPropertyBeingSaved()
  {
    return propertyBeingSaved;
  }
}
