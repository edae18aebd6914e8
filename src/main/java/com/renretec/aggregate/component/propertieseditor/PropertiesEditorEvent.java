/*
 * Platform event whose source is the properties editor that raised it.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.client.macro.PlatformEvent;

public class PropertiesEditorEvent extends PlatformEvent<PropertiesEditorControllable> {

  public PropertiesEditorEvent(PropertiesEditorControllable source) {
    super(source);
  }
  
}
