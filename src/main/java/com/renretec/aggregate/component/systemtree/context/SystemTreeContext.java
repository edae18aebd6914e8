/*
 * Provides the base context behind each node of the Swing system tree, pairing one AbstractContext
 * with one SystemTreeNode. addChild, removeChild and reorderChild change the context's children
 * under the children write lock, then queue an AggreGateSwingWorker task that makes the same
 * change in the tree node and tells the tree's DefaultTreeModel. Popup menu items and operations
 * are kept in two lists; getPopupMenu combines them with the operations of the children, and
 * refresh rechecks whether each operation is available. CopyOperation and PasteOperation move
 * References through the system clipboard. Hooks such as onClick, loadChildren, willAccept, accept
 * and reorder do nothing here.
 */
package com.renretec.aggregate.component.systemtree.context;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.operation.AbstractOperation;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.WorkerManager;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.systemtree.ContextActionMenuHelper;
import com.renretec.aggregate.component.systemtree.SystemTree;
import com.renretec.aggregate.component.systemtree.SystemTreeNode;
import com.renretec.aggregate.component.systemtree.TransferableReferences;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SystemTreeContext extends AbstractContext
{
  /**
   * These are the names under which the copy and paste operations are created.
   */
  private static final String                    OPERATION_COPY_TO_CLIPBOARD = "copyToClipboard",
      OPERATION_PASTE_FROM_CLIPBOARD = "pasteFromClipboard";

  protected static final String HTML_LINE_BREAK = "<br>";

  protected static final String HTML_TOOLTIP_PREFIX = "<html>";

  /**
   * This list is filled only by addPopupMenuItem, and every menu that getPopupMenu builds reuses
   * these same JMenuItem objects.
   */
  private final List<JMenuItem>         popupMenuItems = new LinkedList<JMenuItem>();
  
  /**
   * Both are set in initPopupMenu, which setupMyself queues; getPopupMenu dereferences them, so it
   * needs that step to have run.
   */
  private JMenuItem                              expandItem, collapseItem;
  
  /**
   * When autoExpand is true, addChild and reorderChild expand this node afterwards; dynamic is
   * only stored and returned by isDynamic.
   */
  private boolean                                autoExpand, dynamic;
  
  private boolean                                childrenReorderable;

  private final SystemTree systemTree;

  /**
   * Each context owns exactly one node. Child contexts' nodes are inserted into its child list by
   * the add, remove and reorder handlers below.
   */
  private final SystemTreeNode treeNode = new SystemTreeNode(this);

  private Icon icon = null;

  private final WorkerManager workerManager = new WorkerManager();

  /**
   * Because this is a synchronized list, any iteration must hold its lock, as removeOperation and
   * checkOperationsAvailability do.
   */
  private final List<Operation> operations = Collections.synchronizedList(new LinkedList<Operation>());

  private boolean childrenLoaded;

  public SystemTreeContext(SystemTree systemTree, String name)
  {
    super(name);
    this.systemTree = systemTree;
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    // Event firing, permission checking and child sorting are switched off on the underlying
    // AbstractContext for every tree context.
    setFireUpdateEvents(false);
    setPermissionCheckingEnabled(false);
    setChildrenSortingEnabled(false);
      
    // The popup items are created inside a worker after the base setup has finished.
    new AggreGateSwingWorker()
    {
      @Override
      public void run()
      {
        initPopupMenu();
      }
    }.execute();
  }

  public void loadChildren()
  {

  }

  @Override
  public void setDescription(String description)
  {
    // After storing the text, it asks the tree model to redraw this node.
    super.setDescription(description);
    contextInfoChanged();
  }

  public String getTooltip()
  {
    // The description is passed through StringUtils.escapeHtml before it goes after the "<html>"
    // prefix.
    return HTML_TOOLTIP_PREFIX + StringUtils.escapeHtml(getDescription());
  }
  
  private void initPopupMenu()
  {
    addPopupMenuItem(Pres.get().getString("stRefresh"), ResourceManager.getImageIcon("cm_refresh"), new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Refresh is run as a SwingWorker submitted to the IO thread pool, so the menu click
        // returns at once. Any exception from refresh is shown through ClientUtils.showError at
        // INFO level.
        SwingWorker sw = new SwingWorker()
        {

          @Override
          public Object doInBackground()
          {
            try
            {
              refresh();
            }
            catch (Exception ex)
            {
              ClientUtils.showError(Level.INFO, null, Cres.get().getString("error"), ex);
            }
            
            return null;
          }

        };
        ComponentHelper.getIoThreadPool().submit(sw);
        
  
      }
    }
    );

    // The expand and collapse items are kept in fields so that getPopupMenu can enable or disable
    // them each time a menu is built.
    expandItem = addPopupMenuItem(Pres.get().getString("stExpand"), ResourceManager.getImageIcon("cm_expand"), new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ClientUtils.treeExpandPath(getSystemTree().getTree(), getTreeNode().getPath(), true);
      }
    });

    collapseItem = addPopupMenuItem(Pres.get().getString("stCollapse"), ResourceManager.getImageIcon("cm_collapse"), new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // This differs from the expand action only in the final false flag passed to
        // treeExpandPath.
        ClientUtils.treeExpandPath(getSystemTree().getTree(), getTreeNode().getPath(), false);
      }
    });
  }

  public JPopupMenu getPopupMenu()
  {
    // A new menu is built on each call. It holds the own items, then a separator only if there are
    // operations, then the grouped operation items, and last a submenu for children's operations,
    // which is added only when that set is non-empty.
    JPopupMenu menu = new JPopupMenu();

    // With zero children, both expand and collapse are disabled.
    expandItem.setEnabled(getChildren().size() > 0);
    collapseItem.setEnabled(getChildren().size() > 0);

    for (JMenuItem item : popupMenuItems)
    {
      menu.add(item);
    }
    
    Collection<Operation> ops = getOperations();

    if (ops.size() > 0)
    {
      menu.addSeparator();
    }

    for (JMenuItem item : ContextActionMenuHelper.getGroupedMenuItems(ops))
    {
      menu.add(item);
    }

    List children = getChildren();
    Set<Operation> childrenOps = ContextActionMenuHelper.getOperations(children, null, false);
    Set<JMenuItem> items = ContextActionMenuHelper.getMenuItems(childrenOps);

    if (!items.isEmpty())
    {
      JMenu groupMenu = new JMenu(Pres.get().getString("actionGroupActions"));
      menu.add(groupMenu);

      for (JMenuItem item : items)
      {
        groupMenu.add(item);
      }
    }

    return menu;
  }

  public Icon getIcon()
  {
    return icon;
  }

  public void onClick()
  {

  }

  public void onDoubleClick()
  {

  }

  /**
   * The expansion is posted with invokeLater, because addChild and reorderChild call this while
   * they hold the children write lock.
   */
  protected void expand()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        systemTree.getTree().expandPath(getTreeNode().getPath());
      }
    });
  }

  public synchronized void refresh()
  {
    checkOperationsAvailability();
  }

  private void checkOperationsAvailability()
  {
    List<Operation> ops;
    // The list is copied under its lock, and checkAvailability is called outside the lock, so no
    // operation's check runs while other threads are blocked on the list.
    synchronized (operations)
    {
      ops = new LinkedList<Operation>(getOperations());
    }
    for (Operation op : ops)
    {
      op.checkAvailability();
    }
  }

  private void contextInfoChanged()
  {
    new AggreGateSwingWorker()
    {
      @Override
      public void run()
      {
        try
        {
          DefaultTreeModel model = (DefaultTreeModel) getSystemTree().getTree().getModel();
          model.nodeChanged(getTreeNode());
        }
        catch (Exception ex)
        {
          Logger.getLogger("ag.system_tree").warn("Error updating tree node " + getTreeNode().getSystemTreeContext().getPath(), ex);
        }
      }
    }.execute();
  }

  /**
   * Called only from addChild, with the write lock held, so the index read here is the child's
   * position right after super.addChild.
   */
  private void childAddedToContext(final Context child)
  {
    try
    {
      // Read here, under the children lock the caller holds: the event thread would wait for it
      final int index = getChildren().indexOf(child);
      
      new AggreGateSwingWorker()
      {

        @Override
        public void run()
        {
          try
          {
            DefaultTreeModel model = (DefaultTreeModel) getSystemTree().getTree().getModel();

            // When the tree is filtered, the whole subtree of this node is reported as changed
            // instead of inserting at a context index.
            if (systemTree.isFiltered())
            {
              model.nodeStructureChanged(getTreeNode());
            }
            else
            {
              // The cast needs the child to be a SystemTreeContext; if it fails, the exception is
              // caught below and logged, and the tree is not updated.
              getTreeNode().getChildren().add(index, ((SystemTreeContext) child).getTreeNode());
              model.nodesWereInserted(getTreeNode(), new int[]
              {
                index
              });
            }

          }
          catch (Exception ex)
          {
            Logger.getLogger("ag.system_tree").warn("Error updating tree node " + getTreeNode().getSystemTreeContext().getPath(), ex);
          }
        }
      }.execute();

    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.system_tree").warn("Error calling tree node updater " + getTreeNode().getSystemTreeContext().getPath(), ex);
    }

  }

  /**
   * The index and node come from removeChild, which reads them before super.removeChild drops the
   * child from the context.
   */
  private void childRemovedFromContext(final int index, final TreeNode childNode)
  {
    try
    {
      new AggreGateSwingWorker()
      {
        @Override
        public void run()
        {
          try
          {
            DefaultTreeModel model = (DefaultTreeModel) getSystemTree().getTree().getModel();

            if (systemTree.isFiltered())
            {
              model.nodeStructureChanged(getTreeNode());
            }
            else
            {
              getTreeNode().getChildren().remove(childNode);
              model.nodesWereRemoved(getTreeNode(), new int[]
              {
                index
              }, new Object[]
              {
                childNode
              });
            }
          }
          catch (Exception ex)
          {
            Logger.getLogger("ag.system_tree").warn("Error updating tree node " + getTreeNode().getSystemTreeContext().getPath(), ex);
          }
        }
      }.execute();
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.system_tree").warn("Error calling tree node updater " + getTreeNode().getSystemTreeContext().getPath(), ex);
    }
    
  }

  /**
   * The position is taken from the tree node's own list, not from the context, and then the node
   * is removed and re-inserted.
   */
  private void childrenReordered(final SystemTreeContext child, final int index)
  {
    try
    {
      new AggreGateSwingWorker()
      {
        @Override
        public void run()
        {
          try
          {
            int oi = getTreeNode().getChildren().indexOf(child.getTreeNode());

            DefaultTreeModel model = (DefaultTreeModel) getSystemTree().getTree().getModel();

            // If the child's node is not in this node's list, remove returns false and the tree is
            // left unchanged.
            if (getTreeNode().getChildren().remove(child.getTreeNode()))
            {
              model.nodesWereRemoved(getTreeNode(), new int[]
                {
                  oi
                }, new Object[]
                {
                  child.getTreeNode()
                });

              // The target index is shifted down by one when the node came from before it, because
              // removing the node moved later entries up. For example, oi=1 and index=4 give ni=3,
              // while oi=4 and index=1 give ni=1.
              int ni = index - (oi < index ? 1 : 0);

              getTreeNode().getChildren().add(ni, child.getTreeNode());
              model.nodesWereInserted(getTreeNode(), new int[]
                {
                  ni
                });
            }
          }
          catch (Exception ex)
          {
            Logger.getLogger("ag.system_tree").warn("Error updating tree node " + getTreeNode().getSystemTreeContext().getPath(), ex);
          }
        }
      }.execute();
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.system_tree").warn("Error calling tree node updater " + getTreeNode().getSystemTreeContext().getPath(), ex);
    }
  }

  public WorkerManager getWorkerManager()
  {
    return workerManager;
  }

  public SystemTreeNode getTreeNode()
  {
    return treeNode;
  }

  public SystemTree getSystemTree()
  {
    return systemTree;
  }

  public AggreGateDeviceController getDeviceController()
  {
    return null;
  }

  public ProxyContext getRemoteContext()
  {
    return null;
  }

  /**
   * Both sources return null in this class, so the base reference is new Reference(null, null).
   */
  public Reference getReference()
  {
    String server = getDeviceController() == null ? null : getDeviceController().getDevice().getName();
    String context = getRemoteContext() == null ? null : getRemoteContext().getPath();

    return new Reference(server, context);
  }

  public boolean isDynamic()
  {
    return dynamic;
  }

  public boolean isChildrenLoaded()
  {
    return childrenLoaded;
  }

  public boolean isChildrenReorderable()
  {
    return childrenReorderable;
  }

  protected void setIcon(Icon icon)
  {
    this.icon = icon;
    contextInfoChanged();
  }

  public void setChildrenLoaded(boolean childrenLoaded)
  {
    this.childrenLoaded = childrenLoaded;
  }

  protected void setDynamic(boolean dynamic)
  {
    this.dynamic = dynamic;
  }

  public void setAutoExpand(boolean autoExpand)
  {
    this.autoExpand = autoExpand;
  }

  protected void setChildrenReorderable(boolean childrenReorderable)
  {
    this.childrenReorderable = childrenReorderable;
  }

  @SuppressWarnings("unused")
  public void processKeyEvent(KeyEvent e)
  {

  }

  protected JMenuItem addPopupMenuItem(String name, ActionListener listener)
  {
    return addPopupMenuItem(name, null, listener);
  }

  protected JMenuItem addPopupMenuItem(final String name, final Icon icon, final ActionListener listener)
  {
    // The item is built inside the worker, appended to popupMenuItems and passed to set(), and
    // execute() hands that same item back to the caller.
    return new AggreGateSwingWorker<JMenuItem>()
    {
      @Override
      public void run()
      {
        JMenuItem item = new JMenuItem(name, icon);
        item.addActionListener(listener);
        popupMenuItems.add(item);
        set(item);
      }
    }.execute();
  }

  /**
   * A null item is ignored, so callers can pass fields that have not been set yet.
   */
  protected void showPopupMenuItem(JMenuItem item)
  {
    if (item != null)
    {
      item.setVisible(true);
    }
  }

  protected void hidePopupMenuItem(JMenuItem item)
  {
    if (item != null)
    {
      item.setVisible(false);
    }
  }

  @Override
  public void addChild(Context child, Integer index)
  {
    // The write lock covers both super.addChild and the index lookup in childAddedToContext, so no
    // other change can shift the index in between.
    getChildrenLock().writeLock().lock();
    try
    {
      super.addChild(child, index);
      childAddedToContext(child);
      
      if (autoExpand)
      {
        expand();
      }
    }
    finally
    {
      getChildrenLock().writeLock().unlock();
    }
  }

  @Override
  public void removeChild(Context child)
  {
    getChildrenLock().writeLock().lock();
    try
    {
      // The position is read before removal. If it is -1, the context still gets
      // super.removeChild, but no tree update is queued.
      int pos = getChildren().indexOf(child);
  
      if (pos != -1)
      {
        TreeNode childNode = ((SystemTreeContext) child).getTreeNode();

        if (childNode == null)
        {
          // This throws before super.removeChild, so the context's children are left unchanged.
          throw new IllegalStateException();
        }

        super.removeChild(child);
  
        childRemovedFromContext(pos, childNode);
      }
      else
      {
        super.removeChild(child);
      }
    }
    finally
    {
      getChildrenLock().writeLock().unlock();
    }
  }

  @Override
  public void reorderChild(Context child, int index)
  {
    getChildrenLock().writeLock().lock();
    try
    {
      super.reorderChild(child, index);
      childrenReordered((SystemTreeContext) child, index);
      
      if (autoExpand)
      {
        expand();
      }
    }
    finally
    {
      getChildrenLock().writeLock().unlock();
    }
  }

  @SuppressWarnings("unused")
  public boolean willAccept(Reference[] references)
  {
    return false;
  }
  
  @SuppressWarnings("unused")
  public void accept(Reference[] references)
  {

  }

  @SuppressWarnings("unused")
  public void reorder(SystemTreeContext con, int index)
  {

  }

  protected void addOperation(Operation op)
  {
    operations.add(op);
  }

  /**
   * Every operation with a matching name is removed, not just the first. The explicit lock is
   * needed because the iterator of a synchronized list is not guarded by the list itself.
   */
  protected void removeOperation(String name)
  {
    synchronized (operations)
    {
      Iterator iter = operations.iterator();

      while (iter.hasNext())
      {
        Operation op = (Operation) iter.next();
  
        if (op.getName().equals(name))
        {
          iter.remove();
        }
      }
    }
  }

  protected void clearOperations()
  {
    operations.clear();
  }

  /**
   * This returns the live synchronized list, not a copy; callers that iterate it must hold its
   * lock.
   */
  public Collection<Operation> getOperations()
  {
    return operations;
  }

  public boolean isFilterable()
  {
    return false;
  }

  /**
   * Copying puts the enclosing context's getReference() onto the system clipboard, wrapped in
   * TransferableReferences, with this operation as the owner; losing ownership does nothing.
   */
  public class CopyOperation extends AbstractOperation implements ClipboardOwner
  {

    public CopyOperation()
    {
      super(OPERATION_COPY_TO_CLIPBOARD, Cres.get().getString("copy"), "cm_copy", null, SystemTreeContext.this);
    }

    public void execute(DataTable params)
    {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      Transferable transferable = new TransferableReferences(getReference());

      clipboard.setContents(transferable, this);
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
  
    }

  }

  public class PasteOperation extends AbstractOperation
  {
    public PasteOperation()
    {
      super(OPERATION_PASTE_FROM_CLIPBOARD, Cres.get().getString("paste"), "cm_paste", null, SystemTreeContext.this);
    }

    /**
     * The clipboard is read on every call. With no readable references the result is false;
     * otherwise it is willAccept, which returns false in this class, so paste is disabled unless a
     * subclass overrides willAccept.
     */
    @Override
    public boolean isEnabled()
    {
      Reference[] transferred = getReferencesInClipboard();

      return transferred == null ? false : willAccept(transferred);
    }

    private Reference[] getReferencesInClipboard()
    {
      try
      {
        // Each string in the clipboard data is parsed into a Reference. An IOException or an
        // UnsupportedFlavorException gives null, and an empty array gives an empty Reference[].
        String[] source = (String[]) Toolkit.getDefaultToolkit().getSystemClipboard().getData(TransferableReferences.REFERENCE_FLAVOR);

        if (source == null)
        {
          return null;
        }

        List<Reference> res = new LinkedList<Reference>();

        for (int i = 0; i < source.length; i++)
        {
          res.add(new Reference(source[i]));
        }
  
        return res.toArray(new Reference[0]);
      }
      catch (IOException ex)
      {
        return null;
      }
      catch (UnsupportedFlavorException ex)
      {
        return null;
      }
    }

    /**
     * The clipboard is read again at execution time, and any references found are passed to
     * accept.
     */
    public void execute(DataTable params)
    {
      Reference[] transferred = getReferencesInClipboard();

      if (transferred != null)
      {
        accept(transferred);
      }
    }
  }
}
