/*
 * Controllable-component contract for a properties editor, adding load and save and using
 * PropertiesEditorListener listeners.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.client.macro.ControllableComponent;

public interface PropertiesEditorControllable extends ControllableComponent<PropertiesEditorListener> {
  
  public void load();
  public void save();
  
}
