/*
 * Builds a Tree UI element from a list of root objects, drawing titles, icons, node setup and
 * children from a tree model provider, and then registers a TreeUpdater so that later model events
 * keep the tree in step. execute creates the tree and hands each root to buildTree under the
 * tree's root node. In eager mode, buildTree recurses through provider.createChildren and uses one
 * shared path list that mirrors the current depth. In lazy mode only the roots are inserted.
 */
package com.renretec.web.visualization.tree;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.component.entityselector.EntitySelectorHelper;
import com.renretec.linkserver.web.TreeProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.model.LazyTreeNode;
import com.renretec.web.model.Tree;
import com.renretec.web.model.TreeNode;
import com.renretec.web.visualization.UIProducer;

import java.util.LinkedList;
import java.util.List;

public class TreeUIProducer implements UIProducer<Tree> {

  private final boolean buildLazyTree;
  private final LazyTreeNode.TreeModelProvider treeModelProvider;
  private final SessionContext sessionContext;
  
  private List<Object> objects;
  
  /**
   * A null objects list is rejected, and the list is kept by reference rather than copied.
   */
  public TreeUIProducer(SessionContext sessionContext, LazyTreeNode.TreeModelProvider treeModelProvider, boolean buildLazyTree, List<Object> objects, Context defaultContext) {
    this(sessionContext,treeModelProvider,buildLazyTree);
    if (objects==null){
      throw new NullPointerException();
    }
    this.objects=objects;
  }
  
  public TreeUIProducer(SessionContext sessionContext, LazyTreeNode.TreeModelProvider treeModelProvider, boolean buildLazyTree) {
    if (sessionContext==null){
      throw new NullPointerException();
    }
    if (treeModelProvider==null){
      throw new NullPointerException();
    }
    this.sessionContext=sessionContext;
    this.treeModelProvider = treeModelProvider;
    this.buildLazyTree = buildLazyTree;
  }

  /**
   * Single-root variant: the given ServerContext becomes the only entry in objects.
   */
  public TreeUIProducer(SessionContext sessionContext, TreeProducer treeModelProvider, boolean buildLazyTree, ServerContext root) {
    this(sessionContext,treeModelProvider,buildLazyTree);
    objects=new LinkedList<Object>();
    objects.add(root);
  }
  
  protected void buildTree(final Object object, final Tree tree, final List path, final TreeNode parentNode) {
    Object item;
    // A Context root is shown by its path; any other object is used as the node item unchanged.
    if (object instanceof Context){
      item=((Context)object).getPath();
    } else {
      item=object;
    }
    final TreeNode node = buildLazyTree ? new LazyTreeNode(tree, item, treeModelProvider) : new TreeNode(tree, item);
    // Appending at the parent's current child count keeps nodes in the order in which the provider
    // supplies them.
    tree.insertNodeInto(node, parentNode, parentNode.getWrapper().getChildCount());

    treeModelProvider.setupNode(node);

    // Lazy nodes load their children on demand
    if (buildLazyTree && node instanceof LazyTreeNode) {
      return;
    }

    // path holds the items from the root down to this node while its children are requested, and
    // the item is removed afterwards so that siblings see the same prefix. Example: for root R
    // with child C, createChildren first sees [R] and then [R, C].
    path.add(item);
    EntitySelectorHelper.NodeCreator nodeCreator = new EntitySelectorHelper.NodeCreator() {
      @Override
      public void createNode(Object object) {
        // Children are cast to String, so in this step the provider must pass strings to
        // createNode; any other type throws ClassCastException.
        String child=(String) object;
        buildTree(child, tree, path, node);
      }
    };

    treeModelProvider.createChildren(path, nodeCreator);
    path.remove(item);
  }

  @Override
  public Tree execute() {
    Tree tree = new Tree(sessionContext,treeModelProvider.getDefaultContext());
    tree.setTitle(treeModelProvider.getTitle());
    tree.setIcon(treeModelProvider.getIcon());
    List path = new LinkedList();
    TreeNode parentNode = tree.getRoot();

    for (Object obj : objects) {
      buildTree(obj, tree, path, parentNode);
    }

    // The listener is registered only after the tree is built, so model events raised during
    // construction are not replayed to it.
    TreeUpdater treeUpdater = new TreeUpdater(tree, treeModelProvider, sessionContext);
    treeModelProvider.addTreeModelListener(treeUpdater);

    return tree;
  }
}
