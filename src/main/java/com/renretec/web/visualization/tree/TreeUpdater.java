/*
 * Listens to the tree model and applies each change to a Tree that has already been built. Every
 * callback opens a named rendering session, changes nodes inside sessionContext.lockAndExecute,
 * calls render, and commits the session in a finally block, so the session is closed even when the
 * update fails. The last element of the event path is taken as the affected TreeNode. After
 * inserts, removals and structural changes, lazy parents are marked as not loaded so that their
 * children are fetched again.
 */
package com.renretec.web.visualization.tree;

import com.renretec.aggregate.component.entityselector.EntitySelectorHelper;
import com.renretec.web.SessionContext;
import com.renretec.web.model.LazyTreeNode;
import com.renretec.web.model.Tree;
import com.renretec.web.model.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class TreeUpdater implements TreeModelListener {

  private Tree tree;
  private LazyTreeNode.TreeModelProvider treeModelProvider;
  private SessionContext sessionContext;

  /**
   * All three collaborators are required, and a null value fails fast with NullPointerException.
   */
  public TreeUpdater(Tree tree, LazyTreeNode.TreeModelProvider treeModelProvider, SessionContext sessionContext) {
    if (tree==null){
      throw new NullPointerException();
    }
    if (treeModelProvider==null){
      throw new NullPointerException();
    }
    if (sessionContext==null){
      throw new NullPointerException();
    }
    this.tree=tree;
    this.treeModelProvider = treeModelProvider;
    this.sessionContext=sessionContext;
  }

  @Override
  public void treeNodesChanged(final TreeModelEvent e) {
    sessionContext.startRenderingSession("treeNodesChanged");
    try {
      sessionContext.lockAndExecute(new Runnable() {

        public void run() {
          Object[] userObjectPath = e.getPath();
          int[] childIndices = e.getChildIndices();
          // Event paths must contain TreeNode instances; the cast fails if the model sends any
          // other kind of object.
          TreeNode parent = (TreeNode) userObjectPath[userObjectPath.length-1];
          // When child indices are given, only those children are set up again; a null array means
          // the parent itself changed. Example: indices {0, 2} refresh the first and third
          // children.
          if (childIndices!=null){
            for(int index : childIndices){
              TreeNode child = tree.getChild(parent,index);
              treeModelProvider.setupNode(child);
            }
          } else {
            treeModelProvider.setupNode(parent);
          }  
        }
      });
      // render runs after the locked block has applied the changes.
      sessionContext.render();
    } finally {
      sessionContext.commitRenderingSession();
    }
  }

  @Override
  public void treeNodesInserted(final TreeModelEvent e) {
    sessionContext.startRenderingSession("treeNodesInserted");
    try {

      final Object[] userObjectPath = e.getPath();
      final int[] childIndices = e.getChildIndices();
      // The indices are sorted in place, which changes the event's own array, and then boxed into
      // a list so createNode can test membership.
      Arrays.sort(childIndices);
      final List indexList = new ArrayList();
      for (int childIndex : childIndices) indexList.add(childIndex);

      final TreeNode parent = (TreeNode) userObjectPath[userObjectPath.length-1];

      // The provider lists all of parent's children in order, and createNode counts each one,
      // keeping only those whose position is among the inserted indices. Example: with indices {1,
      // 3} and children a, b, c, d, b is inserted at 1 and d at 3, because index-1 is the position
      // after the increment.
      EntitySelectorHelper.NodeCreator nodeCreator = new EntitySelectorHelper.NodeCreator(){
        // The index counter tracks the position of each created child and is compared against the
        // inserted indices.
        private int index=0;
        @Override
        public void createNode(Object object) {
          if (!indexList.contains(index++)) return;
          // Inserted children are always lazy nodes, even when the tree was first built eagerly.
          TreeNode node = new LazyTreeNode(tree,object,treeModelProvider);
          treeModelProvider.setupNode(node);
          parent.insert(node,index-1);
        }
      };

      sessionContext.lockAndExecute(new Runnable() {

        @Override
        public void run() {
          // The provider receives parent's user-object path as a list, the same form buildTree
          // passes.
          treeModelProvider.createChildren(Arrays.asList(tree.getUserObjectPath(parent)), nodeCreator);
          if ((parent instanceof LazyTreeNode)){
            ((LazyTreeNode) parent).setChildrenLoaded(false);
          }
        }

      });
      sessionContext.render();
    } finally {
      sessionContext.commitRenderingSession();
    }
  }

  @Override
  public void treeNodesRemoved(final TreeModelEvent e) {
    sessionContext.startRenderingSession("treeNodesRemoved");
    try {
      final Object[] userObjectPath = e.getPath();
      
      sessionContext.lockAndExecute(new Runnable() {

        @Override
        public void run() {
          int[] childIndices = e.getChildIndices();
          Arrays.sort(childIndices);
          TreeNode parent = (TreeNode) userObjectPath[userObjectPath.length-1];
          // Remove from the highest index down so lower indices stay valid
          for(int index=childIndices.length-1;index>=0;index--){
            // Example: indices {1, 3} remove child 3 first and then child 1; removing child 1
            // first would shift the old child 3 to position 2.
            TreeNode node = tree.getChild(parent,childIndices[index]);
            parent.remove(node);
          }
          if ((parent instanceof LazyTreeNode)){
            ((LazyTreeNode) parent).setChildrenLoaded(false);
          }
        }

      });
      sessionContext.render();
    } finally {
      sessionContext.commitRenderingSession();
    }
  }

  @Override
  public void treeStructureChanged(final TreeModelEvent e) {
    sessionContext.startRenderingSession("treeStructureChanged");
    try {
      
      sessionContext.lockAndExecute(new Runnable() {
        
        @Override
        public void run() {
          Object[] userObjectPath = e.getPath();
          TreeNode parent = (TreeNode) userObjectPath[userObjectPath.length-1];
          // The first child is removed repeatedly until none remain, which clears the parent
          // without any index bookkeeping; no new children are added here.
          while (tree.getChildCount(parent)>0){
            TreeNode child = tree.getChild(parent,0);
            parent.remove(child);
          }
          // Only this flag lets the children load again later, so a plain TreeNode parent stays
          // empty.
          if ((parent instanceof LazyTreeNode)){
            ((LazyTreeNode) parent).setChildrenLoaded(false);
          } 
        }
      });  
      sessionContext.render();
    } finally {
      sessionContext.commitRenderingSession();
    }  
  }

}
