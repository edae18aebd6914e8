/*
 * Exposes each EditorType constant as a read-only bean property, and checks at class load that the
 * getters cover every constant.
 */
package com.renretec.web.controller;

import com.renretec.web.model.EditorType;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class EditorTypeBean
{
  public EditorType getTextField()
  {
    return EditorType.TEXTFIELD;
  }

  public EditorType getTextArea()
  {
    return EditorType.TEXTAREA;
  }

  public EditorType getCheckbox()
  {
    return EditorType.CHECKBOX;
  }

  public EditorType getDate()
  {
    return EditorType.DATE;
  }

  public EditorType getTable()
  {
    return EditorType.TABLE;
  }

  public EditorType getColor()
  {
    return EditorType.COLOR;
  }
  
  public EditorType getFile()
  {
    return EditorType.FILE;
  }

  /**
   * Each enum name must equal a property name ignoring case; for example TEXTFIELD matches
   * textField from getTextField. A missing getter makes class initialization fail with
   * ExceptionInInitializerError, so every new EditorType constant needs a getter here.
   */
  static
  {
    PropertyDescriptor[] pds;
    BeanInfo beanInfo;
    try
    {
      beanInfo = Introspector.getBeanInfo(EditorTypeBean.class);
    } catch (IntrospectionException ex)
    {
      throw new ExceptionInInitializerError(ex);
    }
    pds = beanInfo.getPropertyDescriptors();
    for (EditorType type : EditorType.values())
    {
      boolean found = false;
      for (PropertyDescriptor pd : pds)
      {
        if (type.name().equalsIgnoreCase(pd.getName()))
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        throw new ExceptionInInitializerError("This bean hasn't getter for enum type: " + type);
      }
    }
  }
}
