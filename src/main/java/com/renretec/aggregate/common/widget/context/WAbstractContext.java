/*
 * Builds the variables and events shared by every visual component on top of WComponentContext.
 * The static block extends the common event format into mouse, key, focus and caret formats, and
 * it builds the cursor choice list. createVariableDefinitions, which runs inside the base
 * constructor, adds the property variables, a hidden variable holding the custom property table,
 * and the input events. It then calls recreateCustomProperties, which turns each stored custom
 * property into a variable whose getter and setter go to the component. The fire methods copy AWT
 * events into records of those formats and fire them only when the event is defined.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCBorder;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Context of a visual component: variables of the common Swing properties (state, size, colors,
 * font, border, tooltip, cursor), the user's custom properties, and the mouse, keyboard, focus and
 * caret events of the rendered component.
 */
public abstract class WAbstractContext<C extends WComponentContext, T extends WAbstractComponent> extends WComponentContext<C, T>
{
  public static final String E_MOUSE_CLICKED = "mouseClicked";
  public static final String E_MOUSE_PRESSED = "mousePressed";
  public static final String E_MOUSE_RELEASED = "mouseReleased";
  public static final String E_MOUSE_ENTERED = "mouseEntered";
  public static final String E_MOUSE_EXITED = "mouseExited";
  public static final String E_KEY_PRESSED = "keyPressed";
  public static final String E_KEY_RELEASED = "keyReleased";
  public static final String E_KEY_TYPED = "keyTyped";
  public static final String E_FOCUS_GAINED = "focusGained";
  public static final String E_FOCUS_LOST = "focusLost";
  public static final String E_CARET_UPDATE = "caretUpdate";
  
  public static final String EF_MODIFIERS = "modifiers";
  public static final String EF_X = "x";
  public static final String EF_Y = "y";
  public static final String EF_X_ON_SCREEN = "xOnScreen";
  public static final String EF_Y_ON_SCREEN = "yOnScreen";
  public static final String EF_BUTTON = "button";
  public static final String EF_CLICK_COUNT = "clickCount";
  public static final String EF_KEY_CODE = "keyCode";
  public static final String EF_KEY_CHAR = "keyChar";
  public static final String EF_KEY_TEXT = "keyText";
  public static final String EF_TEMPORARY = "temporary";
  public static final String EF_DOT = "dot";
  public static final String EF_MARK = "mark";
  
  public static final String GROUP_CUSTOM = ContextUtils.createGroup("default", Res.get().getString("wCustomProperties"));
  
  /**
   * These are cloned from the superclass's EFT_EVENT, so every input event starts with its source
   * and id fields; each is a separate clone, so adding fields to one format does not change the
   * others. EFT_EVENT is already complete here, because the superclass's static block runs before
   * this one.
   */
  public static final TableFormat EFT_MOUSE = EFT_EVENT.clone();
  public static final TableFormat EFT_KEY = EFT_EVENT.clone();
  public static final TableFormat EFT_FOCUS = EFT_EVENT.clone();
  public static final TableFormat EFT_CARET_UPDATE = EFT_EVENT.clone();
  
  public static final TableFormat VFT_WIDTH = new TableFormat(1, 1, "<width><I><A=0>");
  public static final TableFormat VFT_HEIGHT = new TableFormat(1, 1, "<height><I><A=0>");
  public static final TableFormat VFT_VISIBLE = new TableFormat(1, 1, "<visible><B><A=1>");
  public static final TableFormat VFT_ENABLED = new TableFormat(1, 1, "<enabled><B><A=1>");
  public static final TableFormat VFT_OPAQUE = new TableFormat(1, 1, "<opaque><B><A=0>");
  public static final TableFormat VFT_FOCUSABLE = new TableFormat(1, 1, "<focusable><B><A=1>");
  public static final TableFormat VFT_BACKGROUND = new TableFormat(1, 1, "<background><C><F=N>");
  public static final TableFormat VFT_FOREGROUND = new TableFormat(1, 1, "<foreground><C><F=N>");
  public static final TableFormat VFT_TOOL_TIP_TEXT = new TableFormat(1, 1, "<toolTipText><S><F=N>");
  public static final TableFormat VFT_CURSOR = new TableFormat(1, 1);
  
  public static final EventDefinition ED_MOUSE_CLICKED;
  public static final EventDefinition ED_MOUSE_PRESSED;
  public static final EventDefinition ED_MOUSE_RELEASED;
  public static final EventDefinition ED_MOUSE_ENTERED;
  public static final EventDefinition ED_MOUSE_EXITED;
  public static final EventDefinition ED_KEY_PRESSED;
  public static final EventDefinition ED_KEY_RELEASED;
  public static final EventDefinition ED_KEY_TYPED;
  public static final EventDefinition ED_FOCUS_GAINED;
  public static final EventDefinition ED_FOCUS_LOST;
  public static final EventDefinition ED_CARET_UPDATE;
  
  static
  {
    EFT_MOUSE.addField('I', EF_MODIFIERS, Res.get().getString("wModifiers"));
    EFT_MOUSE.addField('I', EF_X, "X");
    EFT_MOUSE.addField('I', EF_Y, "Y");
    EFT_MOUSE.addField('I', EF_X_ON_SCREEN, Res.get().getString("wXOnScreen"));
    EFT_MOUSE.addField('I', EF_Y_ON_SCREEN, Res.get().getString("wYOnScreen"));
    EFT_MOUSE.addField('I', EF_BUTTON, Res.get().getString("wButton"));
    EFT_MOUSE.addField('I', EF_CLICK_COUNT, Res.get().getString("wClickCount"));
    
    EFT_KEY.addField('I', EF_MODIFIERS, Res.get().getString("wModifiers"));
    EFT_KEY.addField('I', EF_KEY_CODE, Res.get().getString("wKeyCode"));
    // The key character field is nullable because fireKeyEvent stores null for keys that produce
    // no character, such as arrows or function keys.
    EFT_KEY.addField('S', EF_KEY_CHAR, Res.get().getString("wKeyChar"), null, true);
    EFT_KEY.addField('S', EF_KEY_TEXT, Res.get().getString("wKeyText"), null, true);
    
    EFT_FOCUS.addField('B', EF_TEMPORARY, Res.get().getString("wTemporary"));
    
    EFT_CARET_UPDATE.addField('I', EF_DOT, Res.get().getString("wCaretDot"));
    EFT_CARET_UPDATE.addField('I', EF_MARK, Res.get().getString("wCaretMark"));
    
    // The field defaults to Cursor.DEFAULT_CURSOR, and the selection values below map AWT cursor
    // type constants to labels; the LinkedHashMap keeps the choices in the order they are put.
    FieldFormat<Integer> cursorF = FieldFormat.create("<cursor><I><A=" + Cursor.DEFAULT_CURSOR + ">");
    Map<Object, String> cursors = new LinkedHashMap<Object, String>();
    cursors.put(Cursor.DEFAULT_CURSOR, Res.get().getString("wCursorDefault"));
    cursors.put(Cursor.HAND_CURSOR, Res.get().getString("wCursorHand"));
    cursors.put(Cursor.CROSSHAIR_CURSOR, Res.get().getString("wCursorCrosshair"));
    cursors.put(Cursor.TEXT_CURSOR, Res.get().getString("wCursorText"));
    cursors.put(Cursor.WAIT_CURSOR, Res.get().getString("wCursorWait"));
    cursors.put(Cursor.MOVE_CURSOR, Res.get().getString("wCursorMove"));
    cursorF.setSelectionValues(cursors);
    VFT_CURSOR.addField(cursorF);
    
    ED_MOUSE_CLICKED = new EventDefinition(E_MOUSE_CLICKED, EFT_MOUSE, Res.get().getString("wMouseClicked"), "default");
    ED_MOUSE_PRESSED = new EventDefinition(E_MOUSE_PRESSED, EFT_MOUSE, Res.get().getString("wMousePressed"), "default");
    ED_MOUSE_RELEASED = new EventDefinition(E_MOUSE_RELEASED, EFT_MOUSE, Res.get().getString("wMouseReleased"), "default");
    ED_MOUSE_ENTERED = new EventDefinition(E_MOUSE_ENTERED, EFT_MOUSE, Res.get().getString("wMouseEntered"), "default");
    ED_MOUSE_EXITED = new EventDefinition(E_MOUSE_EXITED, EFT_MOUSE, Res.get().getString("wMouseExited"), "default");
    ED_KEY_PRESSED = new EventDefinition(E_KEY_PRESSED, EFT_KEY, Res.get().getString("wKeyPressed"), "default");
    ED_KEY_RELEASED = new EventDefinition(E_KEY_RELEASED, EFT_KEY, Res.get().getString("wKeyReleased"), "default");
    ED_KEY_TYPED = new EventDefinition(E_KEY_TYPED, EFT_KEY, Res.get().getString("wKeyTyped"), "default");
    ED_FOCUS_GAINED = new EventDefinition(E_FOCUS_GAINED, EFT_FOCUS, Res.get().getString("wFocusGained"), "default");
    ED_FOCUS_LOST = new EventDefinition(E_FOCUS_LOST, EFT_FOCUS, Res.get().getString("wFocusLost"), "default");
    ED_CARET_UPDATE = new EventDefinition(E_CARET_UPDATE, EFT_CARET_UPDATE, Res.get().getString("wCaretUpdate"), "default");
  }
  
  /**
   * Names of the variables of custom properties; made on first use, as the variables are created
   * from the constructor of the base class, before the fields of this class are initialized.
   */
  private Set<String> customPropertyNames;
  
  public WAbstractContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  /**
   * A format holding any number of records of the given one-record format.
   */
  public static TableFormat createListFormat(TableFormat format)
  {
    // The argument is cloned first, so the one-record format given by the caller is left
    // unchanged; for example, a 1..1 format of one string field becomes a 0..Integer.MAX_VALUE
    // list of string records.
    return format.clone().setMinRecords(0).setMaxRecords(Integer.MAX_VALUE);
  }
  
  /**
   * A format of key and value records, the form of a map property.
   */
  public static TableFormat createMapFormat(FieldFormat keyField, FieldFormat valueField)
  {
    TableFormat format = new TableFormat();
    format.addField(keyField);
    format.addField(valueField);
    return format;
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // The base class adds the bindings and layout-constraint variables first; the definitions here
    // come after them.
    super.createVariableDefinitions();
    
    addComponentPropertyDefinition(WAbstractComponent.V_VISIBLE, Cres.get().getString("wVisible"), VFT_VISIBLE);
    addComponentPropertyDefinition(WAbstractComponent.V_ENABLED, Cres.get().getString("wEnabled"), VFT_ENABLED);
    addComponentPropertyDefinition("width", Cres.get().getString("wWidth"), VFT_WIDTH);
    addComponentPropertyDefinition("height", Cres.get().getString("wHeight"), VFT_HEIGHT);
    addComponentPropertyDefinition(WAbstractComponent.V_OPAQUE, Cres.get().getString("wOpaque"), VFT_OPAQUE);
    addComponentPropertyDefinition(WAbstractComponent.V_FOCUSABLE, Res.get().getString("wFocusable"), VFT_FOCUSABLE);
    addComponentPropertyDefinition(WAbstractComponent.V_BACKGROUND, Cres.get().getString("wBackground"), VFT_BACKGROUND);
    addComponentPropertyDefinition(WAbstractComponent.V_FOREGROUND, Cres.get().getString("wForeground"), VFT_FOREGROUND);
    // Font and border use their converters' nullable formats, so the property can be cleared to
    // null instead of always holding a value.
    addComponentPropertyDefinition(WAbstractComponent.V_FONT, Cres.get().getString("wFont"), FCFont.FORMAT_NULLABLE).setHelpId("ls_widgets_font");
    addComponentPropertyDefinition(WAbstractComponent.V_BORDER, Cres.get().getString("wBorder"), FCBorder.FORMAT_NULLABLE);
    addComponentPropertyDefinition(WAbstractComponent.V_TOOL_TIP_TEXT, Cres.get().getString("wToolTip"), VFT_TOOL_TIP_TEXT);
    addComponentPropertyDefinition(WAbstractComponent.V_CURSOR, Res.get().getString("wCursor"), VFT_CURSOR);
    
    // The variable is hidden, so removeAllVariableDefinitions leaves it in place and the custom
    // property values survive a reset of the visible variables.
    VariableDefinition cpVd = new VariableDefinition(WAbstractComponent.V_CUSTOM_PROPERTIES, WAbstractComponent.CUSTOM_PROPERTIES_FORMAT, true, true, Res.get().getString("wCustomProperties"), "default");
    cpVd.setHidden(true);
    cpVd.setSetter(new VariableSetter()
    {
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
      {
        // The table is cloned so that the component never shares a table with the caller. All
        // custom property variables are then rebuilt, so that added, removed or reformatted
        // entries get matching variables.
        getComponent().setCustomProperties(value.clone());
        recreateCustomProperties();
        return true;
      }
    });
    addVariableDefinition(cpVd);
    
    addEventDefinition(ED_MOUSE_CLICKED);
    addEventDefinition(ED_MOUSE_PRESSED);
    addEventDefinition(ED_MOUSE_RELEASED);
    addEventDefinition(ED_MOUSE_ENTERED);
    addEventDefinition(ED_MOUSE_EXITED);
    addEventDefinition(ED_KEY_PRESSED);
    addEventDefinition(ED_KEY_RELEASED);
    addEventDefinition(ED_KEY_TYPED);
    addEventDefinition(ED_FOCUS_GAINED);
    addEventDefinition(ED_FOCUS_LOST);
    
    // This runs last, so a custom property that has the same name as one of the variables defined
    // above is skipped by recreateCustomProperties.
    recreateCustomProperties();
  }
  
  /**
   * Adds a variable for the component property of the given name.
   */
  public VariableDefinition addComponentPropertyDefinition(String name, String description, TableFormat format)
  {
    return addComponentPropertyDefinition(name, description, format, null, false);
  }
  
  /**
   * Adds a variable for the component property of the given name; valueClass is the class of the
   * property (or of its elements, for a list) that the records are converted to.
   */
  public VariableDefinition addComponentPropertyDefinition(String name, String description, TableFormat format, Class valueClass)
  {
    return addComponentPropertyDefinition(name, description, format, valueClass, false);
  }
  
  /**
   * Same, the variable becoming the default one of the component if isDefault is set.
   */
  public VariableDefinition addComponentPropertyDefinition(String name, String description, TableFormat format, Class valueClass, boolean isDefault)
  {
    // Any existing definition of the same name is removed first, so a subclass can redefine a
    // property with another format. Registering the name makes isComponentProperty true even when
    // the component has no readable bean property of that name.
    removeVariableDefinition(name);
    registerComponentProperty(name);
    
    VariableDefinition vd = new VariableDefinition(name, format, true, true, description, "default");
    if (valueClass != null)
    {
      vd.setValueClass(valueClass);
    }
    
    if (isDefault)
    {
      // The default variable also becomes defaultPropertyName, which references without an entity
      // resolve to.
      addDefaultVariableDefinition(vd);
    }
    else
    {
      addVariableDefinition(vd);
    }
    return vd;
  }
  
  // Custom properties
  
  /**
   * Adds a variable for a custom property of the component, in the group of custom properties.
   */
  public VariableDefinition addCustomPropertyVD(String name, String description, TableFormat format, boolean initializeValue) throws ContextException
  {
    return addCustomPropertyVDToGroup(name, description, format, initializeValue, GROUP_CUSTOM);
  }
  
  /**
   * Adds a variable for a custom property of the component. With initializeValue, the property
   * gets the default value of the format (a stored value of the same format is kept otherwise).
   */
  public VariableDefinition addCustomPropertyVDToGroup(final String name, String description, TableFormat format, boolean initializeValue, String group)
  {
    // A property that the component already holds keeps its stored value unless initializeValue is
    // set. This keeps values that were loaded with the component when the variables are rebuilt.
    if (initializeValue || getComponent().getCustomProperty(name) == null)
    {
      DataTable value = new SimpleDataTable(format, true);
      // SimpleDataTable is built with the format's defaults; if it still has no record although
      // the format requires one, an empty record is added, so the stored value satisfies the
      // minimum.
      if (value.getRecordCount() == 0 && format.getMinRecords() > 0)
      {
        value.addRecord();
      }
      getComponent().setOrCreateCustomProperty(name, value, description, group);
    }
    
    removeVariableDefinition(name);
    
    VariableDefinition vd = new VariableDefinition(name, format, true, true, description, group);
    vd.setGetter(new VariableGetter()
    {
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
      {
        DataTable value = getComponent().getCustomProperty(name);
        // If the property is missing, for example after it was removed from the component's table,
        // a table of the format's defaults is returned instead of null.
        return value != null ? value : new SimpleDataTable(def.getFormat(), true);
      }
    });
    vd.setSetter(new VariableSetter()
    {
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
      {
        // The value is cloned so that later changes to the caller's table do not reach the stored
        // property.
        getComponent().setCustomProperty(name, value.clone());
        return true;
      }
    });
    addVariableDefinition(vd);
    // The name is recorded so that recreateCustomProperties and removeCustomPropertyVD can find
    // this variable again.
    getCustomPropertyNames().add(name);
    return vd;
  }
  
  /**
   * Removes the variable and the value of a custom property.
   */
  public void removeCustomPropertyVD(String name)
  {
    removeVariableDefinition(name);
    getCustomPropertyNames().remove(name);
    getComponent().removeCustomProperty(name);
  }
  
  public Set<String> getCustomPropertyNames()
  {
    if (customPropertyNames == null)
    {
      customPropertyNames = new LinkedHashSet<String>();
    }
    return customPropertyNames;
  }
  
  /**
   * Rebuilds the variables of the custom properties from the values the component holds.
   */
  public void recreateCustomProperties()
  {
    // Only the variables are removed in this loop, and it iterates over a copy of the name set;
    // the set itself is cleared after the loop.
    for (String name : new ArrayList<String>(getCustomPropertyNames()))
    {
      removeVariableDefinition(name);
    }
    getCustomPropertyNames().clear();
    
    // The loop iterates over a clone of the component's table, because addCustomPropertyVDToGroup
    // may write properties back to the component while the loop runs.
    for (DataRecord rec : getComponent().getCustomProperties().clone())
    {
      String name = rec.getString(WAbstractComponent.CPF_NAME);
      DataTable value = rec.getDataTable(WAbstractComponent.CPF_VALUE);
      // Records that have no name or no value are skipped, and so are records whose name is
      // already taken by a variable, such as a built-in "width"; otherwise such a record would
      // replace a component property.
      if (name == null || value == null || getVariableDefinition(name) != null)
      {
        continue;
      }
      String description = rec.getString(WAbstractComponent.CPF_DESCRIPTION);
      String group = rec.getString(WAbstractComponent.CPF_GROUP);
      // initializeValue is false, so the stored value is kept. The missing description falls back
      // to the name, and the missing group falls back to GROUP_CUSTOM.
      addCustomPropertyVDToGroup(name, description != null ? description : name, value.getFormat(), false, group != null ? group : GROUP_CUSTOM);
    }
  }
  
  // Events of the rendered component
  
  /**
   * Fills the mouse fields of an event record.
   */
  public void fillMouseEvent(MouseEvent e, DataRecord rec)
  {
    // The source is set even when the AWT event is null, so callers can fill a record that has no
    // event behind it.
    if (rec.getFormat().hasField(EF_EVENT_SOURCE))
    {
      rec.setValue(EF_EVENT_SOURCE, getName());
    }
    if (e == null)
    {
      return;
    }
    if (rec.getFormat().hasField(EF_EVENT_ID))
    {
      rec.setValue(EF_EVENT_ID, e.getID());
    }
    rec.setValue(EF_MODIFIERS, e.getModifiersEx());
    rec.setValue(EF_X, e.getX());
    rec.setValue(EF_Y, e.getY());
    rec.setValue(EF_X_ON_SCREEN, e.getXOnScreen());
    rec.setValue(EF_Y_ON_SCREEN, e.getYOnScreen());
    rec.setValue(EF_BUTTON, e.getButton());
    rec.setValue(EF_CLICK_COUNT, e.getClickCount());
  }
  
  /**
   * Fires the mouse event of the given name (one of the E_MOUSE_ constants).
   */
  public Event fireMouseEvent(String event, MouseEvent e)
  {
    // If the event has no definition, no record is built and null is returned; the same check
    // guards the key, focus and caret events.
    if (getEventData(event) == null)
    {
      return null;
    }
    DataRecord rec = createAWTEventData(e, EFT_MOUSE);
    fillMouseEvent(e, rec);
    return fireEvent(event, rec.wrap());
  }
  
  public Event fireKeyEvent(String event, KeyEvent e)
  {
    if (getEventData(event) == null)
    {
      return null;
    }
    DataRecord rec = createAWTEventData(e, EFT_KEY);
    // The BUTTON1_DOWN_MASK bit is cleared from the extended modifiers. For example, Shift pressed
    // while the left button is held gives 64 | 1024 = 1088, and the record stores 64.
    rec.setValue(EF_MODIFIERS, e.getModifiersEx() & ~InputEvent.BUTTON1_DOWN_MASK);
    rec.setValue(EF_KEY_CODE, e.getKeyCode());
    rec.setValue(EF_KEY_CHAR, e.getKeyChar() != KeyEvent.CHAR_UNDEFINED ? String.valueOf(e.getKeyChar()) : null);
    // KeyEvent.getKeyText gives the platform's readable name of the key code, for example "Enter",
    // even for keys that have no character.
    rec.setValue(EF_KEY_TEXT, KeyEvent.getKeyText(e.getKeyCode()));
    return fireEvent(event, rec.wrap());
  }
  
  public Event fireFocusEvent(String event, FocusEvent e)
  {
    if (getEventData(event) == null)
    {
      return null;
    }
    DataRecord rec = createAWTEventData(e, EFT_FOCUS);
    rec.setValue(EF_TEMPORARY, e.isTemporary());
    return fireEvent(event, rec.wrap());
  }
  
  /**
   * Fires the caret update event of a text component: dot and mark are the caret's position and
   * the other end of the selection.
   */
  public Event fireCaretUpdate(int dot, int mark)
  {
    if (getEventData(E_CARET_UPDATE) == null)
    {
      return null;
    }
    // There is no AWT event here, so the record is built directly from the format, and only
    // source, dot and mark are filled.
    DataRecord rec = new DataRecord(EFT_CARET_UPDATE);
    rec.setValue(EF_EVENT_SOURCE, getName());
    rec.setValue(EF_DOT, dot);
    rec.setValue(EF_MARK, mark);
    return fireEvent(E_CARET_UPDATE, rec.wrap());
  }
  
  /**
   * Moves and resizes the component to the given bounds: the position goes to the absolute layout
   * constraints when the component has them, the size to the width and height properties. Returns
   * null, or the reason the bounds were not applied.
   */
  public String resizeTo(Rectangle bounds) throws ContextException
  {
    // Invalid sizes are checked before anything is set, so a rejected call changes nothing. For
    // example, 0 by 240 returns the message followed by "0x240".
    if (bounds.width <= 0 || bounds.height <= 0)
    {
      return Res.get().getString("wErrIllegalSize") + bounds.width + "x" + bounds.height;
    }
    // The position is written only when both coordinate variables exist; layouts that do not have
    // them ignore x and y.
    if (getVariableDefinition("xCoordinate") != null && getVariableDefinition("yCoordinate") != null)
    {
      setVariable("xCoordinate", bounds.x);
      setVariable("yCoordinate", bounds.y);
    }
    setVariable(WComponent.V_WIDTH, bounds.width);
    setVariable(WComponent.V_HEIGHT, bounds.height);
    return null;
  }
}
