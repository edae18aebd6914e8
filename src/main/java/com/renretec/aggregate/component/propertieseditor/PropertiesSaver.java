/*
 * Saves the edited properties in the background and reports the result. It first finishes any open
 * cell edits, then shows a progress bar and passes every property to the model's saveProperty. The
 * result is true only if no save failed. done advances the editor's state, sets the status label
 * and fires either the saved or the error notification.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;

import java.util.LinkedList;

import javax.swing.SwingWorker;

class PropertiesSaver extends SwingWorker<Boolean, Object>
{
  private final PropertiesEditor editor;
  
  PropertiesSaver(PropertiesEditor propertiesEditor)
  {
    this.editor = propertiesEditor;
  }
  
  @Override
  public Boolean doInBackground()
  {
    boolean errors = false;
    final int changed = editor.getModel().detectChangedProperties(editor);
    
    // If any property editor refuses to stop editing, the save is aborted before anything is
    // written, and the result is false.
    for (ClientPropertyInfo pi : editor.getModel().getProperties())
      if (pi != null && pi.getEditor() != null && !pi.getEditor().stopEditing())
        return false;
      
    new AggreGateSwingWorker()
    {
      public void run()
      {
        editor.getStatusLabel().setText(Pres.get().getString("peSavingProps"));
        editor.getProgressBar().setVisible(true);
        editor.getProgressBar().setMinimum(0);
        // The maximum is the changed count times one plus the number of slaves. For example, 3
        // changed properties with 2 slaves gives 9, and null slaves count as none.
        editor.getProgressBar().setMaximum(changed * (1 + (editor.getModel().getSlaves() != null ? editor.getModel().getSlaves().size() : 0)));
        editor.getProgressBar().setValue(0);
      }
    }.execute();
    
    // A failed save only marks the result as an error, and the remaining properties are still
    // saved.
    for (ClientPropertyInfo pi : new LinkedList<ClientPropertyInfo>(editor.getModel().getProperties()))
    {
      if (isCancelled())
        return null;
      
      if (!editor.getModel().saveProperty(editor, pi))
        errors = true;
    }
    
    editor.revalidate();
    editor.repaint();
    
    return !errors;
  }
  
  @Override
  public void done()
  {
    try
    {
      editor.setState(editor.getState().processEvent(1));
      // A cancelled save counts as unsuccessful without calling get(). Any exception here is
      // rethrown as an IllegalStateException.
      processPropertiesSaved(isCancelled() ? false : get());
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  private void processPropertiesSaved(boolean successful)
  {
    if (successful)
    {
      editor.getStatusLabel().setText(Pres.get().getString("peSaveSuccessful"));
      editor.fireSaved();
    }
    else
    {
      editor.getStatusLabel().setText(Pres.get().getString("peSaveError"));
      editor.fireError();
    }
  }
}
