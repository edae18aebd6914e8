/*
 * Ties each tree entry to a TreeNodeWrapper whose user object points back to this node, so paths
 * read from the wrapper can be cast to TreeNode. Selection, insertion and removal go through the
 * owning Tree. The node itself keeps a selected flag, a default action, a context menu and a
 * visual effect. A click either adds the node to the tree's selection (Ctrl held) or runs the
 * default action. A right-click picks between the tree's multi-node menu and the node's own menu,
 * and changes to the selected flag are sent to registered property listeners.
 */
package com.renretec.web.model;

import com.icesoft.faces.component.tree.IceUserObject;
import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Pulsate;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.ContextMenuBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class TreeNode extends IceUserObject
{

private static final String DATA_PROPERTY = "data";
private static final String SELECTED_PROPERTY = "selected";
private Action defaultAction;
private ActionMenu contextMenu;
private Tree tree;
private Object userObject;
private boolean selectable;
private boolean selected;
/**
 * Filtered, selectable and the effect are plain flags here; nothing in this class reads them
 * except their getters.
 */
private boolean filtered;

private Effect effect;
private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

public TreeNode(Tree tree, Object userObject)
{
  // The wrapper gets the tree's default context and the session's caller controller, which its
  // getNodeContext passes on when resolving a context.
  super(new TreeNodeWrapper(tree.getDefaultContext(), tree.getSessionContext().getCallerController()));
  
  super.getWrapper().setUserObject(this);
  
  if (userObject == null)
    throw new NullPointerException();
  
  this.tree = tree;
  this.userObject = userObject;
}

/**
 * Adopts an existing wrapper instead of building one; userObject stays null until setUserObject is
 * called.
 */
TreeNode(Tree tree, TreeNodeWrapper treeNode)
{
  super(treeNode);
  
  treeNode.setUserObject(this);
  
  if (tree == null)
    throw new NullPointerException();
  
  this.tree = tree;
}

public TreeNode[] getPath()
{
  // Each wrapper on the path is expected to hold a TreeNode, as both constructors arrange; any
  // other user object makes the cast throw ClassCastException.
  Object[] path = getWrapper().getUserObjectPath();
  TreeNode[] result = new TreeNode[path.length];
  
  for (int i = 0; i < path.length; i++)
    result[i] = (TreeNode) path[i];
  
  return result;
}

public void actionPerformed(ActionEvent e)
{
  if (defaultAction == null)
    return;
  
  Map parameter = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
  // A missing ice.event.ctrl parameter parses as false, so the click is treated as a plain one.
  boolean ctrl = Boolean.parseBoolean((String) parameter.get("ice.event.ctrl"));
  
  if (ctrl)
  {
    tree.selectNode(this);
  }
  else
  {
    // A 0.75-second pulsate is stored for the page to render, then the default action runs with
    // the current session and the selection is cleared, so a plain click leaves nothing selected.
    Pulsate pulsate = new Pulsate();
    pulsate.setDuration(0.75f);
    effect = pulsate;
    
    defaultAction.actionPerformed(new WebActionEvent(SessionContext.getSessionContext()));
    
    tree.emptySelection();
  }
}

public void selectionPerformed(ValueChangeEvent event)
{
  tree.setSingleSelectedNode(this);
}

public void showContextMenu(ActionEvent e)
{
  ActionMenu menu = null;
  
  // Right-clicking an already selected node offers the tree's multi-node menu; otherwise the
  // selection is reset to just this node. In either case the node's own menu is the fallback, and
  // a menu with no children is not shown.
  if (isSelected())
  {
    menu = tree.getMultipleNodeContextMenu();
  }
  else
  {
    tree.emptySelection();
    tree.selectNode(this);
  }
  
  if (menu == null)
    menu = contextMenu;
  
  if (menu != null && menu.getChildren() != null && !menu.getChildren().isEmpty())
    ContextMenuBean.get(tree.getSessionContext()).showContextMenu(menu, e.getComponent(),
        tree.getSessionContext().getModalComponents());
}

public Action getDefaultAction()
{
  return defaultAction;
}

public ActionMenu getContextMenu()
{
  return contextMenu;
}

public Tree getTree()
{
  return tree;
}

public Object getUserObject()
{
  return userObject;
}

public boolean isSelectable()
{
  return selectable;
}

public boolean isSelected()
{
  // In single-selection mode only the tree's single selected node can report true, and even then
  // its own flag must be set.
  if (tree.isSingleSelection() && tree.getSingleSelectedNode() != this)
    return false;
  
  return selected;
}

public Effect getEffect()
{
  return effect;
}

public Object[] getUserObjectPath()
{
  return tree.getUserObjectPath(this);
}

public void setDefaultAction(Action defaultAction)
{
  this.defaultAction = defaultAction;
}

void setUserObject(Object userObject)
{
  this.userObject = userObject;
}

public void setContextMenu(ActionMenu contextMenu)
{
  this.contextMenu = contextMenu;
}

public void setSelectable(boolean selectable)
{
  this.selectable = selectable;
}

public void setSelected(boolean selected)
{
  boolean oldValue = this.selected;
  this.selected = selected;
  // The boolean values are boxed, and PropertyChangeSupport sends no event when the old and new
  // values are equal.
  firePropertyChange(SELECTED_PROPERTY, oldValue, selected);
}

/**
 * True while the tree's filter hides this node.
 */
public boolean isFiltered()
{
  return filtered;
}

public void setFiltered(boolean filtered)
{
  this.filtered = filtered;
}

public void setEffect(Effect effect)
{
  this.effect = effect;
}

public void insert(TreeNode childNode, int childIndex)
{
  tree.insertNodeInto(childNode, this, childIndex);
}

public void remove(TreeNode childNode)
{
  tree.removeNodeFromParent(childNode);
}

@Override
public TreeNodeWrapper getWrapper()
{
  return (TreeNodeWrapper) super.getWrapper();
}

public boolean isBoundToListeners()
{
  // Returns true in single-selection mode, or when someone listens for the data property.
  if (!tree.isSingleSelection() && !propertyChangeSupport.hasListeners(DATA_PROPERTY))
    return false;
  
  return true;
}

public void addPropertyChangeListener(PropertyChangeListener l)
{
  propertyChangeSupport.addPropertyChangeListener(l);
}

public void removePropertyChangeListener(PropertyChangeListener l)
{
  propertyChangeSupport.removePropertyChangeListener(l);
}

protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
{
  propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
}

protected void firePropertyChange(PropertyChangeEvent evt)
{
  propertyChangeSupport.firePropertyChange(evt);
}

}
