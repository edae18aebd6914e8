/*
 * A toolbar action that flips the properties model between read-only and editable, applies the new
 * state as a lock on every editor the producer holds, reinitializes each editor's toolbar and
 * swaps the lock icon to match.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.client.Pres;
import com.renretec.linkserver.web.properties.PropertiesUIProducer;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

public class ToggleReadOnlyModeAction extends GenericToolbarAction {
  
  private final PropertiesUIProducer propertiesUIProducer;
  
  public ToggleReadOnlyModeAction (PropertiesUIProducer propertiesUIProducer) {
    super();
    this.propertiesUIProducer = propertiesUIProducer;
    
    String title = Pres.get().getString("peToggleRoTooltip");
    setTitle(title);
    setDescription(title);
    
    // Sets the starting icon from the model's read-only flag at construction.
    setupIcon();
  }
  
  @Override
  public void actionPerformed (WebActionEvent e) {
    // The inverted flag is computed once, so the model and every editor get the same value.
    boolean readOnly = !propertiesUIProducer.getModel().isReadOnly();
    propertiesUIProducer.getModel().setReadOnly(readOnly);
    
    for (WebDataTableEditor editor : propertiesUIProducer.getEditors()) {
      editor.getEditorModel().setLockedByPropertiesEditor(readOnly);
      // Runs after this editor's lock is set.
      editor.toolbarReinit();
    }
    
    // Re-reads the flag just written, so the icon matches the new state.
    setupIcon();
  }
  
  private void setupIcon () {
    if (propertiesUIProducer.getModel().isReadOnly()) {
      setIcon(ResourceManager.getIconPath("pe_lock_on"));
    } else {
      setIcon(ResourceManager.getIconPath("pe_lock_off"));
    }
  }
}
