/*
 * A toolbar action that flips the editor model's "show advanced fields" flag and then
 * reinitialises the editor. Its title, description and icon always offer the opposite of the
 * current state, so they must be refreshed after every flip.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

public class ShowAdvancedSettings extends DataTableAction
{
  private final WebDataTableEditor editor;
  
  public ShowAdvancedSettings(WebDataTableEditor editor)
  {
    this.editor = editor;
    setup();
  }
  
  public void actionPerformed(WebActionEvent e)
  {
    boolean selected = !editor.getEditorModel().isShowAdvancedFields();
    editor.getEditorModel().setShowAdvancedFields(selected);
    // Refresh the labels before reinit so that the editor is rebuilt with the action's new text
    // and icon.
    setup();
    editor.reinit();
  }
  
  private void setup()
  {
    // When advanced fields are hidden, the action offers to enable them, and the reverse.
    if (!editor.getEditorModel().isShowAdvancedFields())
    {
      setTitle(Cres.get().getString("dteEnableAdvanced"));
      setDescription(Cres.get().getString("dteEnableAdvanced"));
      setIcon(ResourceManager.getIconPath("dte_enable_advanced"));
    }
    else
    {
      setTitle(Cres.get().getString("dteDisableAdvanced"));
      setDescription(Cres.get().getString("dteDisableAdvanced"));
      setIcon(ResourceManager.getIconPath("dte_disable_advanced"));
    }
  }
}
