/*
 * Callbacks for a properties editor's lifecycle: shown and hidden, loaded and saved, closed, and
 * error. Each one receives a PropertiesEditorEvent whose source is the editor.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.client.macro.PlatformEventListener;

public interface PropertiesEditorListener extends PlatformEventListener {
  
  public void editorShown(PropertiesEditorEvent event);
  public void loaded(PropertiesEditorEvent event);
  public void saved(PropertiesEditorEvent event);
  public void closed(PropertiesEditorEvent event);
  public void error(PropertiesEditorEvent event);
  public void editorHidden(PropertiesEditorEvent event);

}
