/*
 * Exposes a widget component as a context. Its variables are read from and written to the
 * component's bean properties through PropertyUtils, unless a variable has its own getter or
 * setter. propertyToTable and tableToProperty convert in both directions between property values
 * (maps, collections, arrays, values with a format converter, simple values and beans) and tables
 * of the variable's format. A property change listener, registered in setupMyself and removed in
 * stop and destroy, turns the component's property changes into "updated" events. writeReference
 * applies binding results, and the exception and AWT event helpers build the component's event
 * records.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.AWTEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Context of a widget component. Every variable that has no getter or setter of its own stands for
 * the component's bean property of the same name: reading it converts the property to a table of
 * the variable's format, writing it converts the table back and sets the property. The "bindings"
 * variable shows the widget's bindings that concern the component.
 */
public abstract class WComponentContext<C extends WComponentContext, T extends WComponent> extends AbstractContext<C, ContextManager>
{
  /**
   * STATUS_BOUND carries a localized label, while STATUS_EMPTY has none.
   */
  public static final VariableStatus STATUS_BOUND = new VariableStatus("bound", Res.get().getString("wStatusBound"));
  public static final VariableStatus STATUS_EMPTY = new VariableStatus("empty", null);
  
  public static final String V_BINDINGS = "bindings";
  
  public static final String E_EXCEPTION = "exception";
  
  public static final String EF_EXCEPTION_MESSAGE = "message";
  public static final String EF_EXCEPTION_DETAILS = "details";
  
  public static final String EF_EVENT_SOURCE = "source";
  public static final String EF_EVENT_ID = "id";
  
  public static final TableFormat VFT_BINDINGS = WBindingUtils.createBindingsFormat();
  
  /**
   * This shared definition is only a template: createBindingsVariableDefinition clones it and
   * gives each context getters and setters bound to its own widget and name.
   */
  public static final VariableDefinition BINDINGS_VD = new VariableDefinition(V_BINDINGS, VFT_BINDINGS, true, true, Cres.get().getString("bindings"), "default");
  
  public static final TableFormat EFT_EXCEPTION = new TableFormat(1, 1);
  
  /**
   * Fields every event of a Swing component has: the name of the component that fired it and the
   * AWT event ID.
   */
  public static final TableFormat EFT_EVENT = new TableFormat(1, 1);
  
  public static final EventDefinition ED_EXCEPTION;
  
  static
  {
    EFT_EXCEPTION.addField(FieldFormat.create(EF_EXCEPTION_MESSAGE, FieldFormat.STRING_FIELD, Cres.get().getString("message")).setNullable(true));
    EFT_EXCEPTION.addField(FieldFormat.create(EF_EXCEPTION_DETAILS, FieldFormat.STRING_FIELD, Cres.get().getString("details")).setNullable(true));
    
    EFT_EVENT.addField(FieldFormat.create(EF_EVENT_SOURCE, FieldFormat.STRING_FIELD, Res.get().getString("wSource")).setNullable(true));
    EFT_EVENT.addField(FieldFormat.create(EF_EVENT_ID, FieldFormat.INTEGER_FIELD, Res.get().getString("wEventId")));
    
    ED_EXCEPTION = new EventDefinition(E_EXCEPTION, EFT_EXCEPTION, Res.get().getString("wException"), "default");
  }
  
  private final T component;
  private final WidgetTemplate widget;
  
  private String defaultPropertyName;
  
  // Variables declared as component properties, also those the component holds elsewhere
  private final Set<String> propertyVariables = new HashSet<String>();
  
  /**
   * Tells the variables' listeners about changes of the component's properties.
   */
  private final PropertyChangeListener propertyListener = new PropertyChangeListener()
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      componentPropertyChanged(evt);
    }
  };
  
  public WComponentContext(T component, WidgetTemplate widget)
  {
    // The context takes the component's name, so the context name and the name used for binding
    // lookups stay the same.
    super(component.getName());
    this.component = component;
    this.widget = widget;
    if (component.getDescription() != null)
    {
      setDescription(component.getDescription());
    }
    if (component.getIconId() != null)
    {
      setIconId(component.getIconId());
    }
    // The call runs while the object is being built, so overrides in subclasses see their own
    // fields uninitialized; WAbstractContext creates its name set lazily for this reason.
    createVariableDefinitions();
  }
  
  public T getComponent()
  {
    return component;
  }
  
  public WidgetTemplate getWidget()
  {
    return widget;
  }
  
  @Override
  public void setName(String name)
  {
    super.setName(name);
  }
  
  @Override
  public void setGroup(String group)
  {
    super.setGroup(group);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    // The exception event is added only if it is missing, so calling setup more than once, or a
    // subclass that defines the event itself, does not add a duplicate.
    if (getEventDefinition(E_EXCEPTION) == null)
    {
      addEventDefinition(ED_EXCEPTION);
    }
    // The listener is removed before it is added, so repeated setup leaves exactly one
    // registration and each change is reported only once.
    component.removePropertyChangeListener(propertyListener);
    component.addPropertyChangeListener(propertyListener);
  }
  
  @Override
  public void stop()
  {
    component.removePropertyChangeListener(propertyListener);
    super.stop();
  }
  
  @Override
  public void destroy(boolean moving)
  {
    component.removePropertyChangeListener(propertyListener);
    super.destroy(moving);
  }
  
  /**
   * Adds the variables of the component's properties. Subclasses add their own after calling this.
   * Called from the constructor, so the variables exist before setup; the fields of subclasses are
   * not initialized yet at that time.
   */
  protected void createVariableDefinitions()
  {
    addVariableDefinition(createBindingsVariableDefinition());
    
    // A context without a widget, or a component without a parent container, gets no constraints
    // variables.
    WContainer parent = widget != null ? WidgetUtils.getComponentParent(component, widget) : null;
    if (parent != null)
    {
      resetConstraintsVD(parent.getLayout());
    }
  }
  
  /**
   * Replaces the constraints variables of the component by those of the given layout of its
   * container.
   */
  public void resetConstraintsVD(int layout)
  {
    // The constraint variables of every layout are removed first, so switching layouts leaves no
    // stale variables from the old one. Headless components get no new ones.
    for (String prop : WContainerContext.getAllConstraintsProperties())
    {
      removeVariableDefinition(prop);
    }
    if (!component.isHeadless())
    {
      WContainerContext.getLayoutHelper(layout).createConstraintsVariables(this, widget);
    }
  }
  
  /**
   * The bindings of the widget that concern this component: reading gives them as a table,
   * writing replaces them.
   */
  protected VariableDefinition createBindingsVariableDefinition()
  {
    VariableDefinition vd = BINDINGS_VD.clone();
    vd.setGetter(new VariableGetter()
    {
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        return WBindingUtils.bindingSetAsTable(getRelatedBindings(), VFT_BINDINGS);
      }
    });
    vd.setSetter(new VariableSetter()
    {
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
      {
        // Without a widget there is nowhere to store bindings, so the setter reports that nothing
        // was set.
        if (widget == null)
        {
          return false;
        }
        List<ExtendedBinding> newBindings = new LinkedList<ExtendedBinding>(WBindingUtils.getBindingsFromDataTable(value));
        // Only the bindings related to this component are replaced by the new list; the widget's
        // other bindings stay as they are.
        widget.changeBindingSet(getRelatedBindings(), newBindings, true);
        return true;
      }
    });
    // The variable is not persistent, because reading it always rebuilds the table from the
    // widget's binding set.
    vd.setPersistent(false);
    return vd;
  }
  
  private List<ExtendedBinding> getRelatedBindings() throws ContextException
  {
    if (widget == null)
    {
      return new LinkedList<ExtendedBinding>();
    }
    try
    {
      return WBindingUtils.getBindingsRelatedToComponent(widget.getBindings(), getName());
    }
    catch (SyntaxErrorException ex)
    {
      // A binding expression that cannot be parsed becomes a ContextException, so callers of
      // variable access handle a single exception type.
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Adds a variable and makes it the default one, the one bindings and events refer to when no
   * property is named.
   */
  public void addDefaultVariableDefinition(VariableDefinition def)
  {
    addVariableDefinition(def);
    defaultPropertyName = def.getName();
  }
  
  public String getDefaultPropertyName()
  {
    return defaultPropertyName;
  }
  
  /**
   * Removes every variable of the component's properties, leaving only the hidden variables every
   * context has.
   */
  public void removeAllVariableDefinitions()
  {
    // The loop iterates over a copy, because each removal changes the context's definition list.
    for (VariableDefinition vd : new ArrayList<VariableDefinition>(getVariableDefinitions()))
    {
      if (!vd.isHidden())
      {
        removeVariableDefinition(vd.getName());
      }
    }
  }
  
  /**
   * All variables, or only the visible ones.
   */
  public List<VariableDefinition> getVariableDefinitions(CallerController caller, boolean includeHidden)
  {
    List<VariableDefinition> res = new ArrayList<VariableDefinition>();
    for (VariableDefinition vd : getVariableDefinitions(caller))
    {
      if (includeHidden || !vd.isHidden())
      {
        res.add(vd);
      }
    }
    return res;
  }
  
  /**
   * The component property a reference of the "form" schema points to: its entity, or the default
   * property when it names none.
   */
  public String getPropertyNameByReference(Reference ref)
  {
    return ref.getEntity() != null ? ref.getEntity() : getDefaultPropertyName();
  }
  
  /**
   * Adjusts the variables of a component just put into this one. Only containers take children,
   * so nothing is done here.
   */
  public void editAcceptedChildVariables(WComponentContext child)
  {
  }
  
  /**
   * The container holding this component, or null for the root panel.
   */
  public WContainer getParentContainer()
  {
    return widget != null ? WidgetUtils.getComponentParent(component, widget) : null;
  }
  
  // Variables as component properties
  
  @Override
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // A variable with its own getter, such as bindings or a custom property, always goes through
    // the standard path, even when the component has a bean property of the same name.
    if (def.getGetter() == null && isComponentProperty(def))
    {
      return getComponentVariable(def);
    }
    return super.getVariableImpl(def, caller, request);
  }
  
  @Override
  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // A value equal to the one held is no change: it fires no update, so a binding that reads the
    // variable and another that writes it back end there
    DataTable old = getVariableImpl(def, caller, request);
    // The setter reports true only when the value read back differs from the old one; an equal
    // value returns false even though the property was written.
    boolean set = def.getSetter() == null && isComponentProperty(def) ? setComponentVariable(def, value) : super.setVariableImpl(def, caller, request, value);
    return set && !Util.equals(old, getVariableImpl(def, caller, request));
  }
  
  protected DataTable getComponentVariable(VariableDefinition def)
  {
    return getComponentVariableAsProperty(def, component);
  }
  
  protected boolean setComponentVariable(VariableDefinition def, DataTable value) throws ContextException
  {
    setComponentVariableAsProperty(def, value, component);
    return true;
  }
  
  /**
   * True when the variable was declared as a component property, or the component has a readable
   * property of the variable's name.
   */
  protected boolean isComponentProperty(VariableDefinition def)
  {
    // A variable is also treated as a component property when the component has a readable bean
    // property of the same name, even without registration. This is how simple bean properties
    // become variables without any extra code.
    return propertyVariables.contains(def.getName()) || PropertyUtils.isReadable(component, def.getName());
  }
  
  /**
   * Declares a variable as a component property: its value is read from and written to the
   * component (see getComponentVariable and setComponentVariable).
   */
  protected void registerComponentProperty(String name)
  {
    propertyVariables.add(name);
  }
  
  /**
   * The value of a component property as a table of the variable's format. A property that cannot
   * be read gives an IllegalStateException.
   */
  public DataTable getComponentVariableAsProperty(VariableDefinition def, WComponent comp)
  {
    try
    {
      PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(comp, def.getName());
      Object value = PropertyUtils.getProperty(comp, def.getName());
      // The declared type from the descriptor, when there is one, guides how a null or simple
      // value is converted to the field.
      return propertyToTable(def, value, pd != null ? pd.getPropertyType() : null);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(Res.get().getString("wErrReadingProperty") + def.getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Sets a component property from a table of the variable's format.
   */
  public void setComponentVariableAsProperty(VariableDefinition def, DataTable value, WComponent comp) throws ContextException
  {
    try
    {
      PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(comp, def.getName());
      if (pd == null || pd.getWriteMethod() == null)
      {
        throw new ContextException(Res.get().getString("wErrPropertyReadOnly") + def.getName());
      }
      Method writer = pd.getWriteMethod();
      // The generic parameter type of the write method provides the element, key and value classes
      // of collection and map properties, for example String and Integer for a Map<String,
      // Integer>.
      Type genericType = writer.getGenericParameterTypes()[0];
      // The current value is passed down so that a format converter can update the existing object
      // through convertToBean instead of creating a new one.
      Object current = pd.getReadMethod() != null ? PropertyUtils.getProperty(comp, def.getName()) : null;
      Object converted = tableToProperty(def, value, pd.getPropertyType(), genericType, current);
      PropertyUtils.setProperty(comp, def.getName(), converted);
    }
    catch (ContextException ex)
    {
      // ContextExceptions, such as the read-only case, are passed on unchanged; only other
      // failures are wrapped with the writing message.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ContextException(Res.get().getString("wErrWritingProperty") + def.getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Converts a property value to a table of the variable's format. A map becomes one record per
   * entry (key, value), a collection one record per element, a value with a table converter that
   * converter's table, a simple value the only field of a one-record table. An unset (null) value
   * that the format's field does not accept gives null: the property stays unset.
   */
  public static DataTable propertyToTable(VariableDefinition def, Object value, Class propertyClass) throws Exception
  {
    TableFormat format = def.getFormat();
    
    // A property that already holds a table is returned as it is, without being fitted to the
    // variable's format. The exception is a table-holder format, where the table has to be wrapped
    // into its single cell.
    if (value instanceof DataTable && !isTableHolder(format))
    {
      return (DataTable) value;
    }
    
    if (format == null)
    {
      return null;
    }
    
    // A map needs at least a key field and a value field and a format that allows several records.
    // For example, {a=1, b=2} gives two records: ("a", 1) and ("b", 2).
    if (value instanceof Map && format.getFieldCount() >= 2 && !format.isSingleRecord())
    {
      DataTable res = new SimpleDataTable(format);
      for (Map.Entry en : ((Map<?, ?>) value).entrySet())
      {
        DataRecord rec = res.addRecord();
        rec.setValue(0, DataTableConversion.convertValueToField(format.getField(0), en.getKey()));
        rec.setValue(1, convertElementToField(format.getField(1), en.getValue(), def.getValueClass()));
      }
      return res;
    }
    
    // Arrays are handled like collections, except byte arrays, which fall through so they can be
    // stored as one binary value. For example, a String[] {"x", "y"} with a one-field list format
    // gives the two records "x" and "y".
    if ((value instanceof Collection || (value != null && value.getClass().isArray() && !(value instanceof byte[]))) && !format.isSingleRecord())
    {
      Collection<?> items = value instanceof Collection ? (Collection<?>) value : arrayToList(value);
      DataTable res = new SimpleDataTable(format);
      for (Object item : items)
      {
        addElementRecord(res, format, item, def.getValueClass());
      }
      return res;
    }
    
    // By the property's class first, as tableToProperty: a value may fit converters of several of
    // its supertypes (an XYZ tool tip generator is an XY one too)
    Class valueClass = def.getValueClass() != null ? def.getValueClass() : propertyClass;
    FormatConverter fc = findConverter(valueClass, value != null ? value.getClass() : null);
    
    // A converter whose format has several fields is not used for a one-field variable; in that
    // case the value goes through the single-field branch below.
    if (fc != null && fc.getFormat() != null && !(format.isSingleField() && fc.getFormat().getFieldCount() > 1))
    {
      Object table = fc.convertToTable(value, format);
      if (table instanceof DataTable)
      {
        return (DataTable) table;
      }
    }
    
    if (format.isSingleField() || value == null || isSimple(value))
    {
      // If the field does not accept null, null is returned instead of a table that would break
      // the format.
      if (value == null && !format.getField(0).isNullable())
      {
        return null;
      }
      DataTable res = new SimpleDataTable(format, true);
      if (res.getRecordCount() == 0)
      {
        res.addRecord();
      }
      res.rec().setValue(0, DataTableConversion.convertValueToField(format.getField(0), value, propertyClass));
      return res;
    }
    
    // Any other value is a bean, and its properties are mapped to the fields of the same names.
    return DataTableConversion.beanToTable(value, format, true);
  }
  
  /**
   * Converts a table of the variable's format back to a value of the property's class.
   */
  public static Object tableToProperty(VariableDefinition def, DataTable value, Class propertyClass, Type genericType, Object currentValue) throws Exception
  {
    TableFormat format = def.getFormat();
    
    if (propertyClass == null || DataTable.class.isAssignableFrom(propertyClass) || value == null)
    {
      // This is the reverse of propertyToTable's table-holder case: when both formats wrap a table
      // in their only cell, the inner table is returned. A null table sets the property to null.
      return value != null && isTableHolder(format) && isTableHolder(value.getFormat()) ? value.rec().getDataTable(0) : value;
    }
    
    if (Map.class.isAssignableFrom(propertyClass))
    {
      Class keyClass = typeArgument(genericType, 0);
      Class valueClass = def.getValueClass() != null ? def.getValueClass() : typeArgument(genericType, 1);
      Map<Object, Object> res = new LinkedHashMap<Object, Object>();
      for (DataRecord rec : value)
      {
        Object key = DataTableConversion.convertValueFromField(rec.getValue(0), keyClass);
        // A record without a second field stores the key with a null value.
        Object val = rec.getFieldCount() > 1 ? convertElementFromField(rec.getValue(1), valueClass) : null;
        res.put(key, val);
      }
      return res;
    }
    
    if (Collection.class.isAssignableFrom(propertyClass) || (propertyClass.isArray() && propertyClass != byte[].class))
    {
      Class elementClass = def.getValueClass() != null ? def.getValueClass() : (propertyClass.isArray() ? propertyClass.getComponentType() : typeArgument(genericType, 0));
      List<Object> items = new ArrayList<Object>();
      for (DataRecord rec : value)
      {
        items.add(recordToElement(rec, format, elementClass));
      }
      if (propertyClass.isArray())
      {
        Object array = Array.newInstance(propertyClass.getComponentType(), items.size());
        for (int i = 0; i < items.size(); i++)
        {
          Array.set(array, i, items.get(i));
        }
        return array;
      }
      // The collection class is chosen by assignability: a List or Collection property gets the
      // ArrayList itself, a Set or HashSet property gets a LinkedHashSet, a SortedSet gets a
      // TreeSet, and a Queue gets a LinkedList. Any other class is created through its no-argument
      // constructor.
      if (!propertyClass.isAssignableFrom(ArrayList.class))
      {
        Collection<Object> res = propertyClass.isAssignableFrom(LinkedHashSet.class) ? new LinkedHashSet<Object>() : propertyClass.isAssignableFrom(TreeSet.class) ? new TreeSet<Object>()
            : propertyClass.isAssignableFrom(LinkedList.class) ? new LinkedList<Object>() : (Collection<Object>) propertyClass.newInstance();
        res.addAll(items);
        return res;
      }
      return items;
    }
    
    Class valueClass = def.getValueClass() != null ? def.getValueClass() : propertyClass;
    FormatConverter fc = findConverter(valueClass, propertyClass);
    
    if (fc != null && fc.getFormat() != null && !(format != null && format.isSingleField() && fc.getFormat().getFieldCount() > 1))
    {
      // The converter receives the current property value, so it can change that object in place.
      return fc.convertToBean(value, currentValue);
    }
    
    // An empty table sets the property to null. This check comes after the converter, so a
    // converter can still handle an empty table.
    if (value.getRecordCount() == 0)
    {
      return null;
    }
    
    if (format == null || format.isSingleField() || fc != null)
    {
      // If a converter exists but was skipped because its format has several fields, the single
      // field is converted directly to the property type.
      return DataTableConversion.convertValueFromField(value.rec().getValue(0), propertyClass, genericType);
    }
    
    return DataTableConversion.beanFromTable(value, valueClass, format, true);
  }
  
  private static void addElementRecord(DataTable table, TableFormat format, Object item, Class valueClass) throws Exception
  {
    // Records and tables are copied instead of converted. A table adds one record for each of its
    // rows, copying only the fields whose names match.
    if (item instanceof DataRecord)
    {
      table.addRecord(((DataRecord) item).clone());
      return;
    }
    
    if (item instanceof DataTable)
    {
      for (DataRecord rec : (DataTable) item)
      {
        copyRecord(rec, table.addRecord());
      }
      return;
    }
    
    FormatConverter fc = findConverter(valueClass != null ? valueClass : (item != null ? item.getClass() : null), item != null ? item.getClass() : null);
    
    if (fc != null && fc.getFormat() != null && format.getFieldCount() > 1)
    {
      // The converter is given a one-record copy of the list format, and only the first record of
      // its result is taken as this element's row.
      Object converted = fc.convertToTable(item, format.clone().setMinRecords(1).setMaxRecords(1));
      if (converted instanceof DataTable && ((DataTable) converted).getRecordCount() > 0)
      {
        copyRecord(((DataTable) converted).rec(), table.addRecord());
        return;
      }
    }
    
    // A bean that sets the single field by name becomes a record through its properties, not
    // through a plain value conversion of the whole object.
    if (item != null && !isSimple(item) && isBeanOfField(item.getClass(), format))
    {
      table.addRecord(DataTableConversion.beanToRecord(item, format, true, true));
      return;
    }
    
    if (format.getFieldCount() == 1 || item == null || isSimple(item))
    {
      table.addRecord().setValue(0, convertElementToField(format.getField(0), item, valueClass));
      return;
    }
    
    table.addRecord(DataTableConversion.beanToRecord(item, format, true, true));
  }
  
  private static Object recordToElement(DataRecord rec, TableFormat format, Class elementClass) throws Exception
  {
    FormatConverter fc = findConverter(elementClass, null);
    
    // Converters apply only to records with several fields; a one-field record falls through to
    // the field conversion below.
    if (fc != null && fc.getFormat() != null && rec.getFieldCount() > 1)
    {
      return fc.convertToBean(rec.wrap(), null);
    }
    
    if (isBeanOfField(elementClass, rec.getFormat()))
    {
      return DataTableConversion.beanFromRecord(rec, elementClass, rec.getFormat(), true);
    }
    
    if (rec.getFieldCount() == 1)
    {
      return convertElementFromField(rec.getValue(0), elementClass);
    }
    
    // Without an element class, or for a record-typed element, the record itself is returned; a
    // table-typed element gets the record wrapped as a one-record table.
    if (elementClass == null || DataRecord.class.isAssignableFrom(elementClass))
    {
      return rec;
    }
    
    if (DataTable.class.isAssignableFrom(elementClass))
    {
      return rec.wrap();
    }
    
    return DataTableConversion.beanFromRecord(rec, elementClass, format, true);
  }
  
  private static Object convertElementToField(FieldFormat ff, Object value, Class valueClass)
  {
    // A nested table field whose value class has a converter stores the converter's table; all
    // other cases use the standard field conversion.
    if (value != null && ff.getType() == FieldFormat.DATATABLE_FIELD && valueClass != null)
    {
      FormatConverter fc = DataTableConversion.getFormatConverter(valueClass);
      if (fc != null)
      {
        return fc.convertToTable(value);
      }
    }
    return DataTableConversion.convertValueToField(ff, value, valueClass);
  }
  
  /**
   * A bean class without a converter whose writable property is the single field of the format.
   */
  private static boolean isBeanOfField(Class cls, TableFormat format)
  {
    // A class that has a converter is never treated as a bean here, so the converter branches
    // always take precedence. For example, a class with setName and a format with the one field
    // "name" gives true.
    if (cls == null || format.getFieldCount() != 1 || DataTableConversion.getFormatConverter(cls) != null)
    {
      return false;
    }
    for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(cls))
    {
      if (pd.getName().equals(format.getField(0).getName()) && pd.getWriteMethod() != null)
      {
        return true;
      }
    }
    return false;
  }
  
  private static Object convertElementFromField(Object value, Class valueClass)
  {
    if (value instanceof DataTable && valueClass != null && !DataTable.class.isAssignableFrom(valueClass))
    {
      FormatConverter fc = DataTableConversion.getFormatConverter(valueClass);
      if (fc != null)
      {
        return fc.convertToBean(value, null);
      }
    }
    return valueClass != null ? DataTableConversion.convertValueFromField(value, valueClass) : value;
  }
  
  private static void copyRecord(DataRecord from, DataRecord to)
  {
    // Only fields present in both formats are copied; the other fields of the target keep their
    // default values.
    for (FieldFormat ff : to.getFormat())
    {
      if (from.getFormat().hasField(ff.getName()))
      {
        to.setValue(ff.getName(), from.getValue(ff.getName()));
      }
    }
  }
  
  private static FormatConverter findConverter(Class valueClass, Class propertyClass)
  {
    FormatConverter fc = valueClass != null ? DataTableConversion.getFormatConverter(valueClass) : null;
    // The property class is tried only when the value class has no converter, and never for
    // Object, so a plain Object property does not pick up a converter.
    if (fc == null && propertyClass != null && propertyClass != Object.class)
    {
      fc = DataTableConversion.getFormatConverter(propertyClass);
    }
    return fc;
  }
  
  private static boolean isSimple(Object value)
  {
    return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Date || value instanceof Enum
        || value instanceof java.awt.Color || value instanceof com.renretec.aggregate.common.data.Data;
  }
  
  private static Class typeArgument(Type type, int index)
  {
    if (type instanceof ParameterizedType)
    {
      Type[] args = ((ParameterizedType) type).getActualTypeArguments();
      if (args.length > index)
      {
        Type arg = args[index];
        if (arg instanceof Class)
        {
          // For Map<String, List<Integer>>, index 1 gives List, the raw type; wildcards and type
          // variables give null, and the element stays unconverted.
          return (Class) arg;
        }
        if (arg instanceof ParameterizedType && ((ParameterizedType) arg).getRawType() instanceof Class)
        {
          return (Class) ((ParameterizedType) arg).getRawType();
        }
      }
    }
    return null;
  }
  
  private static List<Object> arrayToList(Object array)
  {
    List<Object> res = new ArrayList<Object>();
    for (int i = 0; i < Array.getLength(array); i++)
    {
      res.add(Array.get(array, i));
    }
    return res;
  }
  
  /**
   * The value a variable has for a new component of the same type: the property of the
   * registered sample component, else the default of the definition.
   */
  public DataTable getVariableDefaultValue(VariableDefinition vd)
  {
    try
    {
      if (vd.getGetter() == null)
      {
        // A fresh component of the same class is created on every call, so the default reflects
        // the component's constructor settings, for example 320 by 240 for a video player.
        WComponent sample = WidgetComponentFactory.createWComponent(component.getClass(), component.getName());
        if (PropertyUtils.isReadable(sample, vd.getName()))
        {
          return getComponentVariableAsProperty(vd, sample);
        }
      }
    }
    catch (Exception ex)
    {
      // Failures are logged only at debug level, because the definition's default value below
      // still gives a usable result.
      Log.WIDGETS.debug("Cannot get default value of property '" + vd.getName() + "' of " + component + ": " + ex.getMessage(), ex);
    }
    return getDefaultValue(vd);
  }
  
  /**
   * Sets one field of a variable: row null means the first record.
   */
  public void setVariable(String variable, String field, Integer row, Object value) throws ContextException
  {
    // The table is cloned, so the current value is not modified in place and setVariable sees a
    // real change.
    DataTable table = getVariable(variable).clone();
    int index = row != null ? row : 0;
    // Row 0 of an empty table also throws, because the method never adds records.
    if (table.getRecordCount() <= index)
    {
      throw new ContextException(Res.get().getString("wErrNoSuchRecord") + index);
    }
    table.getRecord(index).setValueSmart(field != null ? field : table.getFormat().getField(0).getName(), value);
    setVariable(variable, table);
  }
  
  /**
   * A format holding a table as the only field of its only record, as a table editor's dataTable:
   * the property is the table in that field.
   */
  private static boolean isTableHolder(TableFormat format)
  {
    return format != null && format.isSingleRecord() && format.isSingleField() && format.getField(0).getType() == FieldFormat.DATATABLE_FIELD;
  }
  
  /**
   * Writes a binding result to the property a reference points to: a table without a field
   * replaces the whole value (or is the table of a property that holds one, as a table editor's),
   * anything else, or the cell of a one-cell table that does not fit, as another component's
   * property, goes to the field (first one if none) of the row (first one if none).
   */
  public void writeReference(Reference ref, Object value) throws ContextException
  {
    String property = getPropertyNameByReference(ref);
    VariableDefinition def = getVariableDefinition(property);
    if (ref.getField() == null && value instanceof DataTable && def != null && isTableHolder(def.getFormat()) && !isTableHolder(((DataTable) value).getFormat()))
    {
      // The incoming table is wrapped into the single cell of the holder format; an incoming table
      // that already is a holder falls to the next branch and replaces the value directly.
      setVariable(property, new SimpleDataTable(def.getFormat(), value));
    }
    else if (ref.getField() == null && value instanceof DataTable && (def == null || !((DataTable) value).isOneCellTable() || checkFormat(def.getFormat(), (DataTable) value) == null))
    {
      setVariable(property, (DataTable) value);
    }
    else
    {
      setVariable(property, ref.getField(), ref.getRow(), ref.getField() == null && value instanceof DataTable ? ((DataTable) value).get() : value);
    }
  }
  
  // Property changes
  
  /**
   * Called when a property of the component changed: listeners of the variable of that name get an
   * update event.
   */
  protected void componentPropertyChanged(PropertyChangeEvent evt)
  {
    // Changes before setup are ignored, because nobody is listening yet; null means that several
    // properties changed and cannot be mapped to one variable.
    if (evt.getPropertyName() == null || !isSetupComplete())
    {
      return;
    }
    
    VariableDefinition vd = getVariableDefinition(evt.getPropertyName());
    // Variables with their own getter are skipped, since their values do not come from the bean
    // property that changed, and so are variables that do not allow update events.
    if (vd == null || vd.getGetter() != null || getEventDefinition("updated") == null || !vd.isAllowUpdateEvents())
    {
      return;
    }
    
    try
    {
      // The new value is read again from the component instead of being taken from the event, so
      // listeners get it in the variable's format.
      DataTable value = getComponentVariableAsProperty(vd, component);
      fireEvent("updated", vd.getName(), value, null);
    }
    catch (Exception ex)
    {
      Log.WIDGETS.debug("Cannot report change of property '" + evt.getPropertyName() + "' of " + component + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Whether a renderer should redraw after the given change of the component. Children of the
   * component are given for containers.
   */
  public boolean shouldInformRendererAboutChange(PropertyChangeEvent evt, List<WComponentContext> childContexts)
  {
    // The renderer also redraws when the old value is null, even if both values are null; for
    // example, "a" to "a" gives false, and null to null gives true.
    return !Util.equals(evt.getOldValue(), evt.getNewValue()) || evt.getOldValue() == null;
  }
  
  // Events
  
  /**
   * Logs the error and fires the "exception" event of the component.
   */
  public Event fireExceptionEvent(String message, Exception ex)
  {
    // The error is logged even when there is no exception event to fire.
    Log.WIDGETS.warn(getName() + ": " + message, ex);
    
    if (getEventData(E_EXCEPTION) == null)
    {
      return null;
    }
    
    // An exception without a message is described by its toString, which at least names its class.
    String details = ex != null ? (ex.getMessage() != null ? ex.getMessage() : ex.toString()) : null;
    return fireEvent(E_EXCEPTION, new SimpleDataTable(EFT_EXCEPTION, message, details));
  }
  
  /**
   * A record of the event format with the fields of EFT_EVENT filled from an AWT event.
   */
  public DataRecord createAWTEventData(AWTEvent e, TableFormat format)
  {
    DataRecord rec = new DataRecord(format);
    if (format.hasField(EF_EVENT_SOURCE))
    {
      rec.setValue(EF_EVENT_SOURCE, getName());
    }
    // A null AWT event leaves the id field at its default value.
    if (format.hasField(EF_EVENT_ID) && e != null)
    {
      rec.setValue(EF_EVENT_ID, e.getID());
    }
    return rec;
  }
  
  @Override
  public String toString()
  {
    // The component key is added after the name, which lets contexts with the same name be told
    // apart in logs.
    return getName() + " (" + component.getKey() + ")";
  }
}
