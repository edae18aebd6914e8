/*
 * Tree model that hides children failing the system tree's current filter. Each call to the child
 * count, child and index methods rescans the real children through pass, so every index refers to
 * visible nodes only. pass reads the filter mode and text from the SystemTree on every call.
 * Expression results are cached per device context until fireFilterUpdated clears the cache and
 * tells listeners the root's structure changed.
 */
package com.renretec.aggregate.component.systemtree;

import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.component.systemtree.context.SystemTreeDeviceContext;

import java.awt.Cursor;
import java.util.WeakHashMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

public class FilterTreeModel extends DefaultTreeModel
{
  
  private final SystemTree systemTree;
  
  /**
   * Weak keys keep cached results from holding discarded device contexts in memory; only
   * expression mode reads or writes this cache.
   */
  private final WeakHashMap<SystemTreeDeviceContext, Boolean> cache = new WeakHashMap<SystemTreeDeviceContext, Boolean>();
  
  public FilterTreeModel(SystemTree systemTree, TreeNode root)
  {
    super(root, true);
    
    this.systemTree = systemTree;
  }
  
  /**
   * Call after the filter text or mode changes; the cache is cleared first so that listeners
   * re-querying the model trigger fresh evaluations.
   */
  public void fireFilterUpdated()
  {
    cache.clear();
    
    Object[] path = { root };
    
    int[] childIndices = new int[root.getChildCount()];
    Object[] children = new Object[root.getChildCount()];
    
    for (int i = 0; i < root.getChildCount(); i++)
    {
      childIndices[i] = i;
      children[i] = root.getChildAt(i);
    }
    
    fireTreeStructureChanged(this, path, childIndices, children);
  }
  
  @Override
  public int getChildCount(Object parent)
  {
    int realCount = super.getChildCount(parent);
    int filterCount = 0;
    
    for (int i = 0; i < realCount; i++)
    {
      Object node = super.getChild(parent, i);
      
      if (pass(node))
        ++filterCount;
    }
    
    return filterCount;
  }
  
  @Override
  public Object getChild(Object parent, int index)
  {
    // Example: with real children [a hidden, b, c] and index 1, cnt becomes 0 at b and 1 at c, so
    // c is returned.
    int cnt = -1;
    
    for (int i = 0; i < super.getChildCount(parent); i++)
    {
      Object child = super.getChild(parent, i);
      
      if (pass(child))
        ++cnt;
      
      if (cnt == index)
        return child;
    }
    
    // Reached when index is at or beyond the number of visible children.
    return null;
  }
  
  @Override
  public int getIndexOfChild(Object parent, Object child)
  {
    // Returns the index among passing children, matching getChild; -1 if the child is hidden or absent.
    if (parent == null || child == null)
      return -1;
    
    int cnt = -1;
    
    for (int i = 0; i < super.getChildCount(parent); i++)
    {
      Object node = super.getChild(parent, i);
      boolean passed = pass(node);
      
      if (passed)
        ++cnt;
      
      if (child.equals(node))
        return passed ? cnt : -1;
    }
    
    return -1;
  }
  
  public boolean pass(Object obj)
  {
    DataTableUtils.FilterMode mode = systemTree.getFilterMode();
    String filterText = systemTree.getFilterText();
    
    // A null filter text disables filtering entirely.
    if (filterText == null)
      return true;
    
    SystemTreeNode node = (SystemTreeNode) obj;
    
    // Nodes whose context is not filterable are always shown, whatever the mode.
    if (!node.getSystemTreeContext().isFilterable())
      return true;
    
    String nodeText = node.toString();
    
    switch (mode)
    {
      case TEXT:
        // Case-sensitive substring match; nodes without text stay visible.
        return nodeText == null ? true : nodeText.contains(filterText);
      
      case REGEXP:
        try
        {
          return nodeText.matches(filterText); // '^'and '$' will be added automatically
        }
        catch (Exception ex)
        {
          Logger.getLogger("ag.system_tree").warn("Error matching node '" + nodeText + "' to regex '" + filterText + "'", ex);
          // An invalid regular expression hides every filterable node and logs a warning each time
          // a node is checked.
          return false;
        }
        
      case EXPRESSION:
        // Expressions only apply to device nodes; other filterable nodes stay visible.
        if (!(node.getSystemTreeContext() instanceof SystemTreeDeviceContext))
          return true;
        
        SystemTreeDeviceContext con = (SystemTreeDeviceContext) node.getSystemTreeContext();
        if (cache.containsKey(con))
          return cache.get(con);
        
        // The expression is evaluated against the device's remote context through that context's
        // own context manager.
        Evaluator evaluator = new Evaluator(con.getRemoteContext().getContextManager(), con.getRemoteContext(), null, null);
        try
        {
          // A wait cursor is shown during evaluation and restored in the finally block, whether
          // evaluation succeeds or fails.
          systemTree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          boolean result = evaluator.evaluateToBoolean(new Expression(filterText));
          cache.put(con, result);
          return result;
        }
        catch (Exception ex)
        {
          Logger.getLogger("ag.system_tree").warn("Error evaluating expression '" + filterText + "' for node '" + node + "'", ex);
          // A failure is cached as false, so the node stays hidden without re-evaluation until
          // fireFilterUpdated clears the cache.
          cache.put(con, false);
          return false;
        }
        finally
        {
          systemTree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        
      default:
        throw new IllegalStateException("Unknown filter mode");
    }
  }
  
}
