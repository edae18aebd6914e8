/*
 * Keeps the common visual properties of a widget component and a table of user-defined custom
 * properties. Every setter stores the new value and then fires a property change with the old and
 * new values, so listeners see each change under the property's name. Custom properties are
 * records of one shared table: the setters and remover look a record up by name, change or remove
 * it, and fire the change under the custom property's own name rather than under
 * V_CUSTOM_PROPERTIES. clone gives the copy its own custom property table.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.border.Border;

/**
 * A visual component of a widget: the properties every Swing-like component has (state, colors,
 * font, border, tooltip, cursor) and the custom properties that a user adds to it, each a table.
 */
public abstract class WAbstractComponent extends WComponent
{
  public static final String V_ENABLED = "enabled";
  public static final String V_VISIBLE = "visible";
  public static final String V_OPAQUE = "opaque";
  public static final String V_FOCUSABLE = "focusable";
  public static final String V_BACKGROUND = "background";
  public static final String V_FOREGROUND = "foreground";
  public static final String V_FONT = "font";
  public static final String V_BORDER = "border";
  public static final String V_TOOL_TIP_TEXT = "toolTipText";
  public static final String V_CURSOR = "cursor";
  public static final String V_CUSTOM_PROPERTIES = "customProperties";
  
  public static final String CPF_NAME = "name";
  public static final String CPF_VALUE = "format";
  public static final String CPF_DESCRIPTION = "description";
  public static final String CPF_GROUP = "group";
  
  /**
   * One record per custom property; the name is the only field that is not nullable, and the value
   * is itself a table.
   */
  public static final TableFormat CUSTOM_PROPERTIES_FORMAT = new TableFormat();
  
  static
  {
    CUSTOM_PROPERTIES_FORMAT.addField(FieldFormat.create(CPF_NAME, FieldFormat.STRING_FIELD, Cres.get().getString("name")));
    CUSTOM_PROPERTIES_FORMAT.addField(FieldFormat.create(CPF_VALUE, FieldFormat.DATATABLE_FIELD, Cres.get().getString("value")).setNullable(true));
    CUSTOM_PROPERTIES_FORMAT.addField(FieldFormat.create(CPF_DESCRIPTION, FieldFormat.STRING_FIELD, Cres.get().getString("description")).setNullable(true));
    CUSTOM_PROPERTIES_FORMAT.addField(FieldFormat.create(CPF_GROUP, FieldFormat.STRING_FIELD, Cres.get().getString("group")).setNullable(true));
  }
  
  /**
   * Defaults: enabled, visible and focusable, not opaque, default cursor, and no colors, font,
   * border or tooltip.
   */
  private boolean enabled = true;
  private boolean visible = true;
  private boolean opaque;
  private boolean focusable = true;
  private Color background;
  private Color foreground;
  private Font font;
  private Border border;
  private String toolTipText;
  private int cursor = Cursor.DEFAULT_CURSOR;
  /**
   * Each component starts with its own empty property table.
   */
  private DataTable customProperties = new DataTable(CUSTOM_PROPERTIES_FORMAT);
  
  public WAbstractComponent(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    boolean old = this.enabled;
    this.enabled = enabled;
    // Fired after the field is assigned, so a listener that reads the component sees the new
    // value.
    firePropertyChange(V_ENABLED, old, enabled);
  }
  
  public boolean isVisible()
  {
    return visible;
  }
  
  public void setVisible(boolean visible)
  {
    boolean old = this.visible;
    this.visible = visible;
    firePropertyChange(V_VISIBLE, old, visible);
  }
  
  public boolean isOpaque()
  {
    return opaque;
  }
  
  public void setOpaque(boolean opaque)
  {
    boolean old = this.opaque;
    this.opaque = opaque;
    firePropertyChange(V_OPAQUE, old, opaque);
  }
  
  public boolean isFocusable()
  {
    return focusable;
  }
  
  public void setFocusable(boolean focusable)
  {
    boolean old = this.focusable;
    this.focusable = focusable;
    firePropertyChange(V_FOCUSABLE, old, focusable);
  }
  
  public Color getBackground()
  {
    return background;
  }
  
  public void setBackground(Color background)
  {
    Color old = this.background;
    this.background = background;
    firePropertyChange(V_BACKGROUND, old, background);
  }
  
  public Color getForeground()
  {
    return foreground;
  }
  
  public void setForeground(Color foreground)
  {
    Color old = this.foreground;
    this.foreground = foreground;
    firePropertyChange(V_FOREGROUND, old, foreground);
  }
  
  public Font getFont()
  {
    return font;
  }
  
  public void setFont(Font font)
  {
    Font old = this.font;
    this.font = font;
    firePropertyChange(V_FONT, old, font);
  }
  
  public Border getBorder()
  {
    return border;
  }
  
  public void setBorder(Border border)
  {
    Border old = this.border;
    this.border = border;
    firePropertyChange(V_BORDER, old, border);
  }
  
  public String getToolTipText()
  {
    return toolTipText;
  }
  
  public void setToolTipText(String toolTipText)
  {
    String old = this.toolTipText;
    this.toolTipText = toolTipText;
    firePropertyChange(V_TOOL_TIP_TEXT, old, toolTipText);
  }
  
  /**
   * One of the predefined cursor types of java.awt.Cursor.
   */
  public int getCursor()
  {
    return cursor;
  }
  
  public void setCursor(int cursor)
  {
    int old = this.cursor;
    this.cursor = cursor;
    firePropertyChange(V_CURSOR, old, cursor);
  }
  
  /**
   * The custom properties: one record per property with its name, value, description and group.
   */
  public DataTable getCustomProperties()
  {
    // Returns the live table; records changed through it directly fire no property change.
    return customProperties;
  }
  
  public void setCustomProperties(DataTable customProperties)
  {
    DataTable old = this.customProperties;
    // A null table is replaced by an empty one, so the lookups below can always iterate it.
    this.customProperties = customProperties != null ? customProperties : new DataTable(CUSTOM_PROPERTIES_FORMAT);
    // Listeners receive the table actually stored, which is a new empty one when null was passed.
    firePropertyChange(V_CUSTOM_PROPERTIES, old, this.customProperties);
  }
  
  private DataRecord findCustomProperty(String name)
  {
    // Linear scan where the first match wins, so with duplicate names the later records are never
    // found; name must not be null because it is the receiver of equals.
    for (DataRecord rec : customProperties)
    {
      if (name.equals(rec.getString(CPF_NAME)))
      {
        return rec;
      }
    }
    return null;
  }
  
  /**
   * The value of a custom property, null if the component has none of that name.
   */
  public DataTable getCustomProperty(String name)
  {
    DataRecord rec = findCustomProperty(name);
    // Null also when the property exists but holds a null value.
    return rec != null ? rec.getDataTable(CPF_VALUE) : null;
  }
  
  /**
   * Sets the value of a custom property, adding it if missing; listeners get a change of the
   * property under its own name.
   */
  public void setCustomProperty(String name, DataTable value)
  {
    setOrCreateCustomProperty(name, value, null, null);
  }
  
  /**
   * Sets the value of a custom property, creating it with the given description and group if
   * missing.
   */
  public void setOrCreateCustomProperty(String name, DataTable value, String description, String group)
  {
    DataRecord rec = findCustomProperty(name);
    DataTable old = null;
    if (rec == null)
    {
      rec = customProperties.addRecord();
      rec.setValue(CPF_NAME, name);
      // An empty or null description falls back to the name, so a new property speed with
      // description "" is described as speed.
      rec.setValue(CPF_DESCRIPTION, description != null && description.length() > 0 ? description : name);
      rec.setValue(CPF_GROUP, group);
    }
    else
    {
      // Only an existing property has an old value; for a new one the event reports null as old.
      old = rec.getDataTable(CPF_VALUE);
    }
    rec.setValue(CPF_VALUE, value);
    firePropertyChange(name, old, value);
  }
  
  public void removeCustomProperty(String name)
  {
    // Removes only the first record with that name and fires with null as the new value; an
    // unknown name does nothing and fires nothing.
    for (int i = 0; i < customProperties.getRecordCount(); i++)
    {
      DataRecord rec = customProperties.getRecord(i);
      if (name.equals(rec.getString(CPF_NAME)))
      {
        DataTable old = rec.getDataTable(CPF_VALUE);
        customProperties.removeRecord(i);
        firePropertyChange(name, old, null);
        return;
      }
    }
  }
  
  @Override
  public WAbstractComponent clone()
  {
    WAbstractComponent clone = (WAbstractComponent) super.clone();
    // super.clone leaves both components pointing at one table, so the field is reassigned to that
    // table's clone.
    clone.customProperties = customProperties.clone();
    return clone;
  }
}
