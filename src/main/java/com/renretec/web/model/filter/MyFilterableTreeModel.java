/*
 * Wraps a DefaultTreeModel of TreeNodeWrapper nodes as a Swing TreeModel and filters it by
 * flagging nodes rather than removing them. Each node's TreeNode user object gets a filtered flag,
 * set when its text fails a plain-text match against the filter string. A filter pass runs when
 * the filter string is set and again on every getChild call. The pass walks depth-first, parent
 * before children, starting at the root's first child only. It hides nodes that do not match, and
 * for a node that does match it clears the flag on that node and on its ancestors. All structural
 * queries go straight to the wrapped model, so hidden nodes still count.
 */
package com.renretec.web.model.filter;

import com.renretec.aggregate.common.datatable.FilterHelper;
import com.renretec.web.model.TreeNode;
import com.renretec.web.model.TreeNodeWrapper;

import java.io.Serializable;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class MyFilterableTreeModel implements Serializable, TreeModel
{
  /**
   * The wrapped model; every TreeModel call and every structural change is delegated to it.
   */
  DefaultTreeModel filteredModel;
  /**
   * Starts empty, which matches every node, so nothing is hidden until a filter string is set.
   */
  private String filterString = "";
  
  public MyFilterableTreeModel(DefaultTreeModel baseModel)
  {
    this.filteredModel = baseModel;
  }

    @Override
    public Object getRoot()
    {
        return filteredModel.getRoot();
    }
  
  private void filter()
  {
    TreeNodeWrapper root = (TreeNodeWrapper) filteredModel.getRoot();
    // A null or childless root leaves every flag as it was.
    if (root == null || root.getChildCount() == 0)
    {
      return;
    }
    // Filtering starts from the first child of the root
    TreeNodeWrapper rootChild = (TreeNodeWrapper) root.getChildAt(0);
    filterChildren(rootChild);
  }
  
  private void filterChildren(TreeNodeWrapper nodeWrapper)
  {
    if (nodeWrapper == null)
    {
      return ;
    }
    
    filtering( nodeWrapper);
    
    
    // Each child is flagged before its own children, so a matching descendant visited later can
    // still unhide a parent hidden earlier in the same pass.
    if (!nodeWrapper.isLeaf())
    {
      int count = nodeWrapper.getChildCount();
      for (int childIndex = 0; childIndex < count; childIndex++)
      {
        TreeNodeWrapper child = (TreeNodeWrapper) nodeWrapper.getChildAt(childIndex);
        filterChildren(child);
      }
    } 
  }
  
  private void filtering(TreeNodeWrapper nodeWrapper)
  {
    if (nodeWrapper == null)
    {
      return ;
    }
    
    boolean filtered = isFiltered(nodeWrapper);

    if (filtered)
    {
      hide(nodeWrapper);//but not delete its childrens
    }
    else
    {
      // Passing false clears the matched node's own flag unconditionally; only the climb through
      // ancestors is allowed to stop early.
      setVisibleThisAndAllParent(nodeWrapper, false);
    }
  }
  
  private void hide(TreeNodeWrapper nodeWrapper)
  {
    if (nodeWrapper == null)
    {
      return ;
    }
    TreeNode userObj = (TreeNode) nodeWrapper.getUserObject();
    if (userObj == null)
    {
      return ;
    }
    userObj.setFiltered(true);
  }
  
  private void setVisibleThisAndAllParent(TreeNodeWrapper nodeWrapper, boolean skipIfAlreadySet)
  {
    if (nodeWrapper == null)
    {
      return ;
    }
    TreeNode userObj = (TreeNode) nodeWrapper.getUserObject();
    if (userObj == null)
    {
      return ;
    }
    
    //if item didn't hide, it couldn't hide parent
    if (skipIfAlreadySet && !userObj.isFiltered())
    {
      return ;
    }
    userObj.setFiltered(false);
    // For example, with filter "ab" and a chain A("x") to B("abc"), A is hidden first, then B
    // matches and this call clears A's flag again.
    setVisibleThisAndAllParent((TreeNodeWrapper) nodeWrapper.getParent(), true);
  }
  
  
  private boolean isFiltered(TreeNodeWrapper nodeWrapper)
  {
    TreeNode userObj = (TreeNode) nodeWrapper.getUserObject();
    if (userObj == null)
    {
      return false;
    }
    // With a null or empty filter string every node counts as a match, so a pass clears all flags
    // it reaches.
    if (filterString == null || filterString.isEmpty())
    {
      return false;
    }
    
    // plainTextCheck returning true means the text matches, so a match means the node is not
    // filtered.
    return !FilterHelper.plainTextCheck(userObj.getText(), filterString);
  }
  
    @Override
    public Object getChild(Object parent, int index)
    {
        // A full filter pass runs before every child lookup, so its cost grows with tree size on
        // each call.
        filter();
        return filteredModel.getChild(parent, index);
    }

    @Override
    public int getChildCount(Object parent)
    {
        return filteredModel.getChildCount(parent);
    }

    @Override
    public boolean isLeaf(Object node)
    {
        return filteredModel.isLeaf(node);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        filteredModel.valueForPathChanged(path, newValue);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        return filteredModel.getIndexOfChild(parent, child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l)
    {
        filteredModel.addTreeModelListener(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l)
    {
        filteredModel.removeTreeModelListener(l);
    }
    
    public void insertNodeInto(TreeNodeWrapper newChild, TreeNodeWrapper parent, int index)
    {
        filteredModel.insertNodeInto(newChild, parent, index);
    }
    
    public void removeNodeFromParent(TreeNodeWrapper wrapper)
    {
        filteredModel.removeNodeFromParent(wrapper);
    }
  
  public void setRoot(TreeNodeWrapper wrapper) 
  {
    filteredModel.setRoot(wrapper);
  }

  public String getFilterString()
  {
    return filterString;
  }

  public void setFilterString(String filterString)
  {
    this.filterString = filterString;
    // The new string takes effect right away: a pass runs here, not at the next read.
    this.filter();
  }
}
