/*
 * Keeps the listener list for a LazyTreeNode.TreeModelProvider and sends Swing TreeModelEvent
 * notices for inserted, removed and changed nodes and for structure changes. The list is
 * copy-on-write: add and remove build a new Vector and swap it in, so each fire method loops over
 * the list that was current when it began, even if a listener registers or unregisters during
 * delivery.
 */
package com.renretec.web.model;

import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public abstract class AbstractTreeModelProvider implements LazyTreeNode.TreeModelProvider
{
   /**
    * Null until the first listener is added; transient, so it is left out when the object is
    * serialized.
    */
   private transient Vector<TreeModelListener> treeModelListeners;

   public void addTreeModelListener(TreeModelListener listener)
   {
      // Adding a listener that is already present changes nothing, so each listener is notified
      // once per event.
      Vector v = treeModelListeners == null ? new Vector(2) : (Vector) treeModelListeners.clone();
      if (!v.contains(listener))
      {
         v.addElement(listener);
         treeModelListeners = v;
      }
   }

   public void removeTreeModelListener(TreeModelListener listener)
   {
      // Removing an unknown listener, or any listener before the first add, does nothing.
      if (treeModelListeners != null && treeModelListeners.contains(listener))
      {
         Vector v = (Vector) treeModelListeners.clone();
         v.removeElement(listener);
         treeModelListeners = v;
      }
   }

   public void fireNodeInserted(TreeNode[] path, int index)
   {
      // The event names one child index under the given parent path, with null children; e.g. path
      // [root, folder] and index 3 reports a new fourth child of folder.
      TreeModelEvent e = new TreeModelEvent(this, path, new int[]
      {
            index
      }, null);
      // With no listeners the event is still built but sent to nobody.
      if (treeModelListeners != null)
      {
         Vector listeners = treeModelListeners;
         int count = listeners.size();
         for (int i = 0; i < count; i++)
         {
            TreeModelListener tml = (TreeModelListener) listeners.elementAt(i);
            tml.treeNodesInserted(e);
         }
      }
   }

   public void fireNodeRemoved(TreeNode[] path, int index)
   {
      // Same shape as an insertion event: the index is where the child sat under the path's last
      // node.
      TreeModelEvent e = new TreeModelEvent(this, path, new int[]
      {
            index
      }, null);
      if (treeModelListeners != null)
      {
         Vector listeners = treeModelListeners;
         int count = listeners.size();
         for (int i = 0; i < count; i++)
         {
            TreeModelListener tml = (TreeModelListener) listeners.elementAt(i);
            tml.treeNodesRemoved(e);
         }
      }
   }

   public void fireNodeChanged(TreeNode[] path)
   {
      // No child indices or children are given, so listeners learn only the path.
      TreeModelEvent e = new TreeModelEvent(this, path, null, null);
      if (treeModelListeners != null)
      {
         Vector listeners = treeModelListeners;
         int count = listeners.size();
         for (int i = 0; i < count; i++)
         {
            TreeModelListener tml = (TreeModelListener) listeners.elementAt(i);
            tml.treeNodesChanged(e);
         }
      }
   }

   public void fireStrucureChanged(TreeNode[] path)
   {
      // The path names the node whose structure changed; again only the path is sent.
      TreeModelEvent e = new TreeModelEvent(this, path, null, null);
      if (treeModelListeners != null)
      {
         Vector listeners = treeModelListeners;
         int count = listeners.size();
         for (int i = 0; i < count; i++)
         {
            TreeModelListener tml = (TreeModelListener) listeners.elementAt(i);
            tml.treeStructureChanged(e);
         }
      }
   }

}
