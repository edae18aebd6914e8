/*
 * Shows a tree inside a fixed 300 by 400 scroll pane in a modal OK/Cancel dialog and records the
 * chosen nodes. OK is accepted only when at least one node is selected; otherwise a message is
 * shown and the selection is not taken. The accepted set is kept in the result field, which
 * callers read through getResult once the dialog has closed. A default title is applied only when
 * the tree has none.
 */
package com.renretec.web.action;

import com.renretec.web.SessionContext;
import com.renretec.web.model.Scroll;
import com.renretec.web.model.Tree;
import com.renretec.web.model.TreeNode;
import com.renretec.web.resource.ResourceManager;

import java.util.Set;

/**
 * Allows to select one or more tree nodes, opens it in dialog window
 */
public class TreeSelectionDialog 
{
  /**
   * Last accepted selection; showDialog never clears it, so a cancelled dialog leaves the previous
   * value in place.
   */
  private Set<TreeNode> result;
  
  public void showDialog(final Tree tree, final SessionContext sessionContext, boolean synchronous)
  {
    final ResourceManager resourceManager = sessionContext.getStyleManager();
    // A caller-supplied title is kept; the resource title is only a fallback.
    if (tree.getTitle() == null)
      tree.setTitle(resourceManager.getResourceString("webDesktop_TreeSelection_title"));
    
    OkCancelButtons dialogButtons = new OkCancelButtons(sessionContext)
    {
      @Override
      public boolean additionalOkCondition()
      {
        Set<TreeNode> selection = tree.getSelectedNodes();
        // An empty selection shows a message and refuses the OK.
        if (selection.isEmpty())
        {
          Utilities.showMessage(sessionContext, 
              resourceManager.getResourceString("webDesktop_TreeSelection_noSelection_title"), 
              resourceManager.getResourceString("webDesktop_TreeSelection_noSelection_text"), true);
          return false;
        }
        
        // Stores the set returned by the tree as it is.
        result = selection;
        return true;
      }
    };
    
    // Renames the OK button to the resource text for selecting.
    dialogButtons.setFirstButtonTitle(resourceManager.getResourceString("webDesktop_TreeSelection_select"));

    // Expand root node
    tree.getRoot().setExpanded(true);

    // The tree is wrapped in a scroll pane of fixed size so a large tree does not stretch the
    // dialog.
    Scroll scroll = new Scroll(sessionContext, tree);
    scroll.setWidth(300);
    scroll.setHeight(400);
    
    Utilities.showDialog(sessionContext, scroll, dialogButtons, null, synchronous);    
  }

  public Set<TreeNode> getResult()
  {
    return result;
  }

  public void setResult(Set<TreeNode> result)
  {
    this.result = result;
  }
}
