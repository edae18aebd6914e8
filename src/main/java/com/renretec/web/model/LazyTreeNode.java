/*
 * Builds a tree node's children only on request, asking a TreeModelProvider for them. loadChildren
 * clears the current children and passes the provider the user objects on the path from the root
 * down to this node. The provider hands each child back through nodeCreator, which inserts it as
 * another lazy node sharing the same provider. A flag records that loading finished.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.component.entityselector.EntitySelectorHelper;

import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TreeModelListener;

public class LazyTreeNode extends TreeNode {

  private boolean childrenLoaded;
  private boolean loadingChildren;
  private final TreeModelProvider treeModelProvider;
  private int index = 0;
  /**
   * Callback the provider invokes once per child. A null value is skipped, and anything else is
   * cast to String, wrapped in a new node, appended after the current last child and then passed
   * to the provider's setupNode.
   */
  private final EntitySelectorHelper.NodeCreator nodeCreator = new EntitySelectorHelper.NodeCreator() {
    @Override
    public void createNode(Object userObject) {
      final String child = (String) userObject;
      if (child == null) {
        return;
      }
      final LazyTreeNode childNode = new LazyTreeNode(getTree(), child, treeModelProvider);
      getTree().insertNodeInto(childNode, LazyTreeNode.this, getTree().getChildCount(LazyTreeNode.this));
      treeModelProvider.setupNode(childNode);
    }
  };

  public LazyTreeNode(final Tree tree, final Object userObject, final TreeModelProvider treeModelProvider) {
    super(tree, userObject);
    // Every lazy node needs a provider, since loading and child setup both go through it.
    if (treeModelProvider == null) {
      throw new NullPointerException();
    }
    this.treeModelProvider = treeModelProvider;
  }

  LazyTreeNode(Tree tree, TreeNodeWrapper treeNode, TreeModelProvider treeModelProvider) {
    super(tree, treeNode);
    if (treeModelProvider == null) {
      throw new NullPointerException();
    }
    this.treeModelProvider = treeModelProvider;
  }

  public void loadChildren() {
    // The check and set under the lock stop a second call from loading into the same node at once,
    // whether it comes from another thread or re-enters through the provider. Such a call returns
    // without loading.
    synchronized (this) {
      if (loadingChildren) {
        return;
      }
      loadingChildren = true;
    }
    try {
      // Old children are removed first so a reload doesn't duplicate them.
      while (getTree().getChildCount(this) > 0) {
        remove(getTree().getChild(this, 0));
      }

      final TreeNode[] treeNodePath = getTree().getPathToRoot(this);
      final List<Object> path = new LinkedList<Object>();
      for (final TreeNode treeNode : treeNodePath) {
        path.add(treeNode.getUserObject());
      }
      treeModelProvider.createChildren(path, nodeCreator);

      index = 0;
      setChildrenLoaded(true);
    } finally {
      // Cleared in finally so a provider failure doesn't block later loads. In that case
      // childrenLoaded keeps its previous value.
      loadingChildren = false;
    }
  }

  public boolean isChildrenLoaded() {
    return childrenLoaded;
  }

  public TreeModelProvider getTreeModelProvider() {
    return treeModelProvider;
  }

  public void setChildrenLoaded(boolean childrenLoaded) {
    this.childrenLoaded = childrenLoaded;
  }

  public interface TreeModelProvider {

    void setupNode(TreeNode treeNode);

    void createChildren(List path, EntitySelectorHelper.NodeCreator nodeCreator);

    void addTreeModelListener(TreeModelListener treeModelListener);

    void removeTreeModelListener(TreeModelListener treeModelListener);

    String getTitle();

    String getIcon();

    Context getDefaultContext();
  }
}
