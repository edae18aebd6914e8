/*
 * Swing drag-and-drop handler for the system tree. On export, createTransferable gathers the
 * reference of each selected node. On import, canImport and importData both resolve the receiving
 * context from the JTree drop location. A drop between children is treated as a reorder of the
 * receiver's children, and a drop onto a node hands the references to the receiver's context. A
 * reorder is allowed only when the tree is not filtered, the receiver permits reordering, exactly
 * one reference is dragged and that reference matches one of the receiver's children.
 */
package com.renretec.aggregate.component.systemtree;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.systemtree.context.SystemTreeContext;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class SystemTreeTransferHandler extends TransferHandler
{
  private SystemTree systemTree;

  protected SystemTreeTransferHandler(SystemTree systemTree)
  {
    this.systemTree = systemTree;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Transferable createTransferable(JComponent c)
  {
    JTree tree = (JTree) c;

    // Every selected path is transferred, so any selection mode is handled
    TreePath[] paths = tree.getSelectionPaths();
    
    // With no selection there is nothing to drag, and returning null means no transfer starts.
    if (paths == null || paths.length == 0)
    {
      return null;
    }


    Reference[] infos = new Reference[paths.length];

    for (int i = 0; i < paths.length; i++)
    {
      SystemTreeNode draggedNode = (SystemTreeNode) paths[i].getLastPathComponent();

      infos[i] = draggedNode.getSystemTreeContext().getReference();
    }

    return new TransferableReferences(infos);
  }

  @Override
  public int getSourceActions(JComponent c)
  {
    // Only copy is offered as a drag action, so a drop never asks the source to remove anything.
    return COPY;
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean importData(TransferSupport ts)
  {
    try
    {
      SystemTreeContext receiver = getReceivingContext(ts);

      if (receiver == null)
      {
        return false;
      }

      Reference[] transferred = TransferableReferences.getTransferredReferences(ts);

      if (transferred == null)
      {
        return false;
      }

      JTree.DropLocation dl = (JTree.DropLocation) ts.getDropLocation();

      // JTree reports child index -1 for a drop onto a node and a real index for a drop between
      // its children; the latter is treated as a reorder.
      boolean reorderRequest = dl.getChildIndex() != -1;

      SystemTreeContext target = getTargetSystemTreeContext(receiver, transferred[0]);


      if (reorderRequest)
      {
        // If the dragged reference matches no child of the receiver, the drop is still reported as
        // handled, but nothing moves.
        if (target != null)
        {
          receiver.reorder(target, dl.getChildIndex());
        }

        return true;
      }
      else
        receiver.accept(transferred);
      return true;
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.system_tree").warn("Error during drag and drop operation", ex);
      return false;
    }
  }

  private SystemTreeContext getTargetSystemTreeContext(SystemTreeContext receiver, Reference reference)
  {
    SystemTreeContext target = null;

    for (Context con : (java.util.List<Context>) receiver.getChildren())
    {
      SystemTreeContext stc = (SystemTreeContext) con;

      // A child matches when its device's name equals the reference's server and, if the reference
      // names a context, its remote context path equals that context; a reference without a
      // context matches on the server alone. When several children match, the last one wins.
      boolean serverEquals = stc.getDeviceController() != null && Util.equals(stc.getDeviceController().getDevice().getName(), reference.getServer());

      boolean pathEquals = reference.getContext() != null ? stc.getRemoteContext() != null && Util.equals(stc.getRemoteContext().getPath(), reference.getContext()) : true;

      if(serverEquals && pathEquals)
        target = stc;

    }
    return target;
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean canImport(TransferSupport ts)
  {
    try
    {
      if (!ts.isDataFlavorSupported(TransferableReferences.REFERENCE_FLAVOR))
      {
        return false;
      }

      SystemTreeContext receiver = getReceivingContext(ts);

      if (receiver == null)
      {
        return false;
      }

      Reference[] transferred = TransferableReferences.getTransferredReferences(ts);


      JTree.DropLocation dl = (JTree.DropLocation) ts.getDropLocation();

      boolean reorderRequest = dl.getChildIndex() != -1;

      SystemTreeContext target = getTargetSystemTreeContext(receiver, transferred[0]);


      boolean mayReorder = !systemTree.isFiltered() && receiver.isChildrenReorderable() && transferred.length == 1 && target != null;

      if(reorderRequest)
        return mayReorder;

      // Drops onto a node are left to the receiving context to judge.
      return receiver.willAccept(transferred);
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.system_tree").warn("Error during drag and drop operation", ex);
      return false;
    }
  }

  private SystemTreeContext getReceivingContext(TransferSupport ts)
  {
    // Non-drop transfers such as a paste are refused, because the receiver can only come from a
    // drop location.
    if (!ts.isDrop())
    {
      return null;
    }

    JTree.DropLocation dl = (JTree.DropLocation) ts.getDropLocation();
    SystemTreeNode dropTargetNode = getTreeDropLocationNode(dl);

    if (dropTargetNode == null)
    {
      return null;
    }
 
    SystemTreeContext receiver = dropTargetNode.getSystemTreeContext();
    return receiver;
 
  }

  private SystemTreeNode getTreeDropLocationNode(JTree.DropLocation dl)
  {
    // A location with no path yields no node, so the drop is refused.
    if (dl.getPath() != null)
    {
      return (SystemTreeNode) dl.getPath().getLastPathComponent();
    }

    return null;
  }
}
