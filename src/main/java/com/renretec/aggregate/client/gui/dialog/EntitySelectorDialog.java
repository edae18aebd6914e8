/*
 * Hosts an EntitySelector in a modal OK/Cancel dialog. The OK and All buttons start disabled and
 * follow the selector's "selection" property: they are enabled for a non-empty array and disabled
 * for an empty one. show builds the selector and the dialog, runs the dialog, and returns a
 * SelectionResult holding the chosen option. The selection is included only for OK and All. pack
 * is overridden to force a fixed 500x700 size and to turn off packing on run.
 */
package com.renretec.aggregate.client.gui.dialog;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.component.entityselector.EntitySelector;

import java.awt.BorderLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class EntitySelectorDialog extends OkCancelDialog
{
  private EntitySelector entitySelector;
  
  public EntitySelectorDialog(final Window owner, final String title, final boolean showAllButton, final EntitySelector entitySelector)
  {
    super(owner, title, true, true, true, showAllButton);
    
    // Setup exceptions are only printed, and construction still goes on to attach the selector.
    try
    {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jbInit();
      // This call goes through the override below: it fixes the size at 500x700 and clears
      // packOnRun, so run does not pack again.
      pack();
    } catch (Exception exception)
    {
      exception.printStackTrace();
    }
    
    setEntitySelector(entitySelector);
  }
  
  public static SelectionResult show(final Window owner, final String title, final boolean showAllButton, final ContextManager cm, final List<String> contextTypes, final Context rootContext, final Context defaultContext, final Context expandedContext, final boolean showChildren, final boolean allowMasks,
      final boolean showVars, final boolean showFuncs, final boolean showEvents, final boolean showFields, final boolean singleSelection)
  {
    EntitySelector e = new EntitySelector(owner, cm, contextTypes, rootContext, defaultContext, expandedContext, showChildren, allowMasks, showVars, showFuncs, showEvents, showFields, singleSelection);
    
    EntitySelectorDialog d = new EntitySelectorDialog(owner, title, showAllButton, e);
    d.run();
    
    // Selection is only returned for the OK and All options
    SelectionResult res = new SelectionResult(d.getSelectedOption(), d.getSelectedOption() == OK_OPTION || d.getSelectedOption() == ALL_OPTION ? e.getSelection() : null);
    
    return res;
  }
  
  private void jbInit() throws Exception
  {
    getOkButton().setEnabled(false);
    getAllButton().setEnabled(false);
  }
  
  public EntitySelector getEntitySelector()
  {
    return entitySelector;
  }
  
  public void setEntitySelector(final EntitySelector entitySelector)
  {
    this.entitySelector = entitySelector;
    
    // Each call adds the component and one more listener; the field keeps only the most recent
    // selector.
    getContentPane().add(entitySelector, BorderLayout.CENTER);
    
    entitySelector.addPropertyChangeListener("selection", new PropertyChangeListener()
    {
      @Override
      public void propertyChange(final PropertyChangeEvent evt)
      {
        // The selector must fire a Reference array here; a length of 0 disables both buttons and
        // any other length enables them.
        Reference[] selection = (Reference[]) evt.getNewValue();
        
        getOkButton().setEnabled(selection.length > 0);
        getAllButton().setEnabled(selection.length > 0);
      }
    });
  }
  
  @Override
  public void pack()
  {
    super.pack();
    
    resizeDialogWindow();
  }
  
  private void resizeDialogWindow()
  {
    // The size is fixed whatever the content needs. Clearing packOnRun stops run from repacking,
    // and validate lays out the children at the new size.
    setSize(500, 700);
    setPackOnRun(false);
    
    validate();
    repaint();
  }
  
  /**
   * Holds the chosen option and the selection array as given. The selection is null for options
   * other than OK and All.
   */
  public static class SelectionResult
  {
    private final int selectedOption;
    private final Reference[] selection;
    
    public SelectionResult(final int selectedOption, final Reference[] selection)
    {
      this.selectedOption = selectedOption;
      this.selection = selection;
    }
    
    public Reference[] getSelection()
    {
      return selection;
    }
    
    public int getSelectedOption()
    {
      return selectedOption;
    }
    
  }
}
