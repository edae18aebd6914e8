/*
 * Builds a toolbar for a tree holding expand and collapse actions, a label and a filter editor.
 * The label and editor are created once and cached, so later toolbars reuse the same instances. A
 * changed value in the editor becomes the tree's filter string and triggers a re-render of the
 * system tree group.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.SessionContext;
import com.renretec.web.SessionInitializerBean;
import com.renretec.web.action.TreeCollapseAction;
import com.renretec.web.action.TreeExpandAction;

import javax.faces.event.AbortProcessingException;
import javax.faces.event.ValueChangeEvent;
import javax.faces.event.ValueChangeListener;

public class TreeToolbarCreator
{
  private final Tree tree;
  
  private Label label;
  private FilterEditor filter;
  
  public TreeToolbarCreator(Tree tree)
  {
    this.tree = tree;
  }
  
  /**
   * Creates an appropriate Toolbar component filled with necessary controls
   */
  public Toolbar createToolbar()
  {
    SessionContext sessionContext = tree.getSessionContext();
    
    Toolbar toolbar = new Toolbar(sessionContext);
    toolbar.addAction(new TreeExpandAction(tree));
    toolbar.addAction(new TreeCollapseAction(tree));
    toolbar.addChild(getLabel(sessionContext));
    toolbar.addChild(getFilter(sessionContext));
    
    return toolbar;
  }
  
  public Label getLabel(SessionContext sessionContext)
  {
    // Only the first call's session context is used; later calls return the cached label whatever
    // context they pass.
    if (label == null)
    {
      label = new Label(sessionContext, Cres.get().getString("dteFilter"));
    }
    return label;
  }
  
  public FilterEditor getFilter(SessionContext sessionContext)
  {
    if (filter == null)
    {
      filter = new FilterEditor(sessionContext);
      filter.setValueChangeListener(new ValueChangeListener()
      {
        public void processValueChange(ValueChangeEvent event) throws AbortProcessingException
        {
          // Null-safe equality: both null, or "a" to "a", returns early, while null to "" still
          // updates the filter.
          if (event.getNewValue() == null ? event.getOldValue() == null : event.getNewValue().equals(event.getOldValue()))
            return;
          
          tree.setFilterString((String) event.getNewValue());
          // Takes the session from the editor itself rather than from the tree.
          SessionInitializerBean notifier = filter.getSessionContext().getSessionInitializerBean();
          notifier.render(notifier.getSystemTreeGroup());
        }
      });
    }
    return filter;
  }
}
