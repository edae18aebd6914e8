/*
 * Shows a Swing tree of contexts, starting at rootContext, in which the user picks entities. A
 * node's children are loaded in the background when the node is expanded. Depending on the flags,
 * these children are child contexts, variables, functions and events, plus field nodes under
 * those. Nodes are built off the event thread, and changes to the model are posted to it through
 * insertNodeInto, nodeChanged and expandPath. Expansions run on one ExpandNodeThread at a time.
 * While loading, the tree opens level by level toward expandedContext and finally selects it.
 * Selection changes are filtered by context type and published as the "selection" property.
 * Double-clicks are reported to EntitySelectorListeners.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.systemtree.TransferableReferences;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Can be used to let user select a set of entities in the context tree. The selection is bound to the "selection"
 * property.
 */
public class EntitySelector extends DmfComponent
{
  /**
   * Property fired by the selection listener; the new value is the Reference array from
   * getSelection.
   */
  private static final String SELECTION_PROPERTY = "selection";
  
  private ContextManager contextManager;
  /**
   * Type filter: a selected node is kept only when ContextUtils.matchesToType accepts its context
   * type parameter against this list.
   */
  private List<String> contextTypes;
  private Context rootContext, defaultContext;
  /**
   * Selected nodes that passed the type filter, in selection-path order; cleared and rebuilt on
   * every selection event and read by getSelection.
   */
  private final LinkedList<EntityNode> selectedNodes = new LinkedList<EntityNode>();
  private final List<EntitySelectorListener> listeners = new LinkedList<EntitySelectorListener>();
  
  /**
   * showChildren lists child contexts on expansion; the next three flags add a context node's
   * variables, functions and events, and showFields adds field nodes under those through
   * addFields.
   */
  private boolean showChildren;
  private boolean showVars;
  private boolean showFuncs;
  private boolean showEvents;
  private boolean showFields;
  
  private JTree tree;
  private JScrollPane scrollPane;
  private DefaultTreeModel model;
  /**
   * While true, insertChildNode queues nodes on the path to expandedContext for automatic
   * expansion; cleared by the first relative node on that path.
   */
  private boolean defaultConExpansion;
  /**
   * The expansion thread last created; expandNode checks whether it is alive so that only one
   * expansion runs at a time.
   */
  private ExpandNodeThread expandNodeThread;
  /**
   * Target whose path the initial loading opens toward and whose matching node is selected and
   * scrolled to.
   */
  private Context expandedContext;
  private boolean allowMasks;
  private final boolean showHidden = false;
  /**
   * When true, child contexts, variables, functions and events whose group is null are left out of
   * the tree.
   */
  private boolean skipNullGroup = true;
  
  private Window owner;
  
  /**
   * Same as the full constructor, with discontiguous multiple selection.
   */
  public EntitySelector(Window owner, ContextManager cm, List<String> contextTypes, Context rootContext, Context defaultContext, Context expandedContext, boolean showChildren, boolean allowMasks, boolean showVars, boolean showFuncs, boolean showEvents, boolean showFields)
  {
    this(owner, cm, contextTypes, rootContext, defaultContext, expandedContext, showChildren, allowMasks, showVars, showFuncs, showEvents, showFields, false);
  }
  
  public EntitySelector(Window owner, ContextManager cm, List<String> contextTypes, Context rootContext, Context defaultContext, Context expandedContext, boolean showChildren, boolean allowMasks, boolean showVars, boolean showFuncs, boolean showEvents, boolean showFields, boolean singleSelection)
  {
    init(owner, cm, contextTypes, rootContext, defaultContext, expandedContext, showChildren, allowMasks, showVars, showFuncs, showEvents, showFields, singleSelection);
  }
  

  /**
   * The selection listener is attached after initView because the tree and its selection model are
   * only created there.
   */
  protected void init(Window owner, ContextManager cm, List<String> contextTypes, Context rootContext, Context defaultContext, Context expandedContext, boolean showChildren, boolean allowMasks, boolean showVars, boolean showFuncs, boolean showEvents, boolean showFields, boolean singleSelection)
  {
    this.owner = owner;
    this.contextManager = cm;
    this.contextTypes = contextTypes;
    this.rootContext = rootContext;
    this.defaultContext = defaultContext;
    // Without an explicit target, the default context is expanded toward; if both are null, no
    // automatic expansion or preselection happens.
    if (expandedContext == null)
    {
      this.expandedContext = defaultContext != null ? defaultContext : null;
    }
    else
    {
      this.expandedContext = expandedContext;
    }
    this.showChildren = showChildren;
    this.allowMasks = allowMasks;
    this.showVars = showVars;
    this.showFuncs = showFuncs;
    this.showEvents = showEvents;
    this.showFields = showFields;
    initView(singleSelection);
    EntitySelectionListener listener = new EntitySelectionListener();
    this.tree.getSelectionModel().addTreeSelectionListener(listener);
  }
  
    
  /**
   * Loads fields for a dynamic-format node by reading its variable or calling its function after
   * the user confirms. The parent node's content is cast to Context, so the node must sit directly
   * under a context node. The node is marked initialized on every path, including a refusal, so
   * treeExpanded does not ask again; refresh can trigger it anew after removing the children.
   */
  public void loadFormatChildren(final EntityNode node)
  {
    final Context con = (Context) ((EntityNode) node.getParent()).getEntityObject().getContent();
    if (node.getEntityObject().getType() == EntityObject.VARIABLE)
    {
      // Nothing is read unless the user confirms; a refusal only marks the node initialized at the
      // end.
      boolean confirmed = ClientUtils.confirm(this.tree, Pres.get().getString("esRetrieveVariableConfirm"), Pres.get().getString("stConfirmation"));
      if (confirmed)
      {
        SwingWorker sw = new SwingWorker<TableFormat, Object>()
        {
          public TableFormat doInBackground()
          {
            try
            {
              // Any failure while reading yields null, and done() then adds no nodes.
              DataTable dt = con.getVariable(((VariableDefinition) node.getEntityObject().getContent()).getName());
              return dt.getFormat();
            }
            catch (Exception e)
            {
              return null;
            }
          }
          
          @Override
          public void done()
          {
            try
            {
              // done() runs on the event thread after doInBackground completes, so get() returns
              // at once; null means failure or no format.
              if (get() != null)
              {
                EntitySelector.this.tableFormatFieldsToChildNodes(get(), node, false);
              }
            }
            catch (Exception ex)
            {
              throw new IllegalStateException(ex);
            }
            
          }
        };
        
        // SwingWorker is a RunnableFuture, so the shared IO pool can run it, and done() is still
        // delivered on the event thread.
        ComponentHelper.getIoThreadPool().submit(sw);
        
      }
    }
    else if (node.getEntityObject().getType() == EntityObject.FUNCTION)
    {
      boolean confirmed = ClientUtils.confirm(this.tree, Pres.get().getString("esExecuteFuncConfirm"), Pres.get().getString("stConfirmation"));
      if (confirmed)
      {
        // A function with an input format gets its parameters from a modal editor dialog;
        // otherwise it is called with an empty DataTable.
        final TableFormat inputF = ((FunctionDefinition) node.getEntityObject().getContent()).getInputFormat();
        final DataTable params;
        if (inputF != null)
        {
          DataTableEditor dte = new DataTableEditor(this.owner, new DataTable(inputF, true), null, false);
          DataTableEditorDialog dial = new DataTableEditorDialog(this.owner, Pres.get().getString("esFunctionParams"), true, false, dte);
          // A cancelled dialog is treated like declining: the function is not called.
          if (dial.run() != JOptionPane.OK_OPTION)
          {
            // Cancelling marks the node initialized and returns before the function is called.
            node.setInitialized(true);
            return;
          }
          else
          {
            params = dte.getDataTable();
          }
        }
        else
        {
          params = new DataTable();
        }
        SwingWorker sw = new SwingWorker<TableFormat, Object>()
        {
          public TableFormat doInBackground()
          {
            try
            {
              FunctionDefinition fd = (FunctionDefinition) node.getEntityObject().getContent();
              // The function is actually executed only to learn the format of its result table.
              return con.callFunction(fd.getName(), params).getFormat();
            }
            catch (Exception e)
            {
              return null;
            }
          }
          
          @Override
          public void done()
          {
            try
            {
              if (get() != null)
              {
                EntitySelector.this.tableFormatFieldsToChildNodes(get(), node, false);
              }
            }
            catch (Exception ex)
            {
              throw new IllegalStateException(ex);
            }
            
          }
        };
        
        ComponentHelper.getIoThreadPool().submit(sw);
        
        // Input fields are queued now with direction true, while output fields arrive later from
        // done(), so input field nodes always come first.
        this.tableFormatFieldsToChildNodes(inputF, node, true);
      }
    }
    node.setInitialized(true);
  }
  
  public boolean isSkipNullGroup()
  {
    return this.skipNullGroup;
  }
  
  public void setSkipNullGroup(boolean skipNullGroup)
  {
    this.skipNullGroup = skipNullGroup;
  }
  
  /**
   * Copies the references of selectedNodes in order; an empty array when nothing passed the type
   * filter.
   */
  public Reference[] getSelection()
  {
    Reference[] refs = new Reference[this.selectedNodes.size()];
    int i = 0;
    for (EntityNode e : this.selectedNodes)
    {
      refs[i] = e.getReference();
      i++;
    }
    return refs;
  }
  
  public Reference getSelectedReference()
  {
    // With an empty selection, this index throws ArrayIndexOutOfBoundsException.
    return getSelection()[0];
  }
  
  public Context getDefaultContext()
  {
    return this.defaultContext;
  }
  
  private void initView(boolean singleSelection)
  {
    setLayout(new BorderLayout());
    // Every EntityNode in the tree receives defaultContext as its third argument, the root
    // included.
    EntityNode rootNode = new EntityNode(this.rootContext, null, this.defaultContext);
    // With asksAllowsChildren true, leaf status comes from getAllowsChildren instead of the child
    // count, so nodes that are not yet loaded still show an expand handle.
    this.model = new DefaultTreeModel(rootNode, true);
    this.tree = new JTree(this.model);
    this.tree.setCellRenderer(new EntityNodeRenderer(this));
    this.tree.setInvokesStopCellEditing(true);
    this.tree.setRootVisible(true);
    this.tree.setShowsRootHandles(true);
    DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
    if (singleSelection)
    {
      selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
    }
    else
    {
      selectionModel.setSelectionMode(DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }
    this.tree.setSelectionModel(selectionModel);
    this.tree.setScrollsOnExpand(true);
    // A toggle click count of 0 stops double-clicks from expanding or collapsing, so a
    // double-click only reports the entity to listeners.
    this.tree.setToggleClickCount(0);
    // JTree shows renderer tooltips only once it is registered with ToolTipManager.
    ToolTipManager.sharedInstance().registerComponent(this.tree);

    this.tree.addTreeExpansionListener(new EntityTreeExpansionListener());

    // The popup trigger is raised on press on some platforms and on release on others, so every
    // mouse event is passed to showPopupMenu.
    this.tree.addMouseListener(new MouseAdapter()
    {
      
      public void mousePressed(MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          TreePath selPath = EntitySelector.this.tree.getPathForLocation(e.getX(), e.getY());
          if (selPath == null)
          {
            return;
          }
          EntityNode node = (EntityNode) selPath.getLastPathComponent();
          if (node == null)
          {
            return;
          }
          for (EntitySelectorListener listener : EntitySelector.this.listeners)
          {
            listener.entitySelected(node.getReference());
          }
        }
        EntitySelector.this.showPopupMenu(e);
      }
      
      
      public void mouseReleased(MouseEvent e)
      {
        EntitySelector.this.showPopupMenu(e);
      }
      
      
      public void mouseClicked(MouseEvent e)
      {
        EntitySelector.this.showPopupMenu(e);
      }
      
      
      public void mouseEntered(MouseEvent e)
      {
        
      }
    });
    // The root starts collapsed; the posted expandPath below then fires
    // EntityTreeExpansionListener, which starts the first load.
    this.tree.collapsePath(this.tree.getPathForRow(0));
    this.scrollPane = new JScrollPane(this.tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    add(this.scrollPane, BorderLayout.CENTER);
    // Enables the chained expansion toward expandedContext for the initial load.
    this.defaultConExpansion = true;

    expandPath(new TreePath(this.model.getPathToRoot(rootNode)));
  }
  
  /**
   * Only one ExpandNodeThread runs at a time. If none is alive, a fresh unstarted thread is
   * created and started in the else branch. If one is still running, a helper thread joins it,
   * clears the field and retries. Example: A's expansion is requested while B's is running; the
   * helper waits for B, then calls expandNode(A), which now starts A's thread.
   */
  public void expandNode(final EntityNode node, final boolean autoExpand)
  {
    if (this.expandNodeThread == null || !this.expandNodeThread.isAlive())
    {
      this.expandNodeThread = new ExpandNodeThread(node, autoExpand);
    }
    if (this.expandNodeThread.isAlive())
    {
      new Thread()
      {
        public void run()
        {
          try
          {
            EntitySelector.this.expandNodeThread.join();
          }
          catch (InterruptedException ex)
          {
            Logger.getLogger("ag.entity_selector").warn("Error in Expand Node thread", ex);
          }
          EntitySelector.this.expandNodeThread = null;
          EntitySelector.this.expandNode(node, autoExpand);
        }
      }.start();
    }
    else
    {
      this.expandNodeThread.start();
    }
  }
  
  public void addListener(EntitySelectorListener listener)
  {
    this.listeners.add(listener);
  }
  
  public void removeListener(EntitySelectorListener listener)
  {
    this.listeners.remove(listener);
  }
  
  /**
   * Returns the node under a JTree drop location, or null for other drop locations or when there
   * is no path.
   */
  public EntityNode getTreeDropLocationNode(TransferHandler.DropLocation dl)
  {
    if (dl instanceof JTree.DropLocation && ((JTree.DropLocation) dl).getPath() != null)
    {
      return (EntityNode) ((JTree.DropLocation) dl).getPath().getLastPathComponent();
    }
    return null;
  }
  
  /**
   * The node nearest the click is selected first, so the menu acts on it and the selection
   * listener updates selectedNodes.
   */
  public void showPopupMenu(MouseEvent e)
  {
    if (e.isPopupTrigger())
    {
      this.tree.setSelectionPath(this.tree.getClosestPathForLocation(e.getX(), e.getY()));
      if (this.tree.getSelectionPath().getPathCount() > 0)
      {
        EntityNode node = (EntityNode) this.tree.getSelectionPath().getLastPathComponent();
        getPopupMenu(node).show(this.tree, e.getX(), e.getY());
      }
    }
    
  }
  
  /**
   * Copy puts a one-element Reference array on the system clipboard, with the node as clipboard
   * owner.
   */
  public JPopupMenu getPopupMenu(final EntityNode node)
  {
    JPopupMenu menu = new JPopupMenu();
    JMenuItem copy = new JMenuItem(Cres.get().getString("copy"));
    copy.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Reference refs[] =
        { node.getReference() };
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new TransferableReferences(refs), node);
      }
    });
    menu.add(copy);
    
    JMenuItem refresh = new JMenuItem(Pres.get().getString("stRefresh"));
    refresh.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Refresh is ignored while a load is running or before the first load; context nodes
        // reload through expandNode, dynamic-format nodes through loadFormatChildren, and other
        // nodes do nothing.
        if (!node.isBeingUpdated() && node.isInitialized())
        {
          if (node.getEntityObject().getType() == EntityObject.CONTEXT)
          {
            EntitySelector.this.removeAllChildren(node);
            EntitySelector.this.expandNode(node, false);
          }
          else if (node.isDynamicFormat())
          {
            EntitySelector.this.removeAllChildren(node);
            EntitySelector.this.loadFormatChildren(node);
          }
        }
      }
      
    });
    menu.add(refresh);
    return menu;
  }
  
  /**
   * Loads one node's children on its own thread; nodes are built here but reach the model only
   * through runnables posted to the event thread.
   */
  private class ExpandNodeThread extends Thread
  {
    private final EntityNode node;
    private final boolean autoExpand;
    /**
     * Set by insertChildNode to a created child lying on the path to expandedContext; when several
     * match, the last one created wins.
     */
    private EntityNode nextExpandNode;
    private final EntitySelectorHelper.NodeCreator nodeCreator;
    
    public ExpandNodeThread(EntityNode node, boolean autoExpand)
    {
      this.node = node;
      this.autoExpand = autoExpand;
      
      this.nodeCreator = new EntitySelectorHelper.NodeCreator()
      {
        public void createNode(Object c)
        {
          insertChildNode(c, node);
        }
      };
    }
    
    public void run()
    {
      if (this.node == null)
      {
        return;
      }
      // beingUpdated blocks refresh during the load and is cleared both on success and in the
      // catch.
      this.node.setBeingUpdated(true);
      this.nextExpandNode = null;
      try
      {
        Context con = null;
        // Variables, functions and events are listed only for context nodes; for other
        // nodes con stays null and those lists are skipped.
        if (this.node.getEntityObject().getType() == EntityObject.CONTEXT)
        {
          // The context is looked up again from rootContext by the node's path instead of using
          // the node's stored content.
          con = EntitySelector.this.rootContext.get(((Context) this.node.getEntityObject().getContent()).getPath());
        }
        // Old children are cleared before any new ones are queued.
        EntitySelector.this.removeAllChildren(this.node);
        if (EntitySelector.this.showChildren)
        {
          // The "*" group node is added only when masks are allowed and the node is not a group node.
          boolean addGroupNode = EntitySelector.this.allowMasks && this.node.getEntityObject().getType() != EntityObject.GROUP;
          List<Context> children = this.node.getChildren(EntitySelector.this.contextManager);
          Logger.getLogger("ag.entity_selector").debug("Children of " + this.node + ": " + children);
          // The "*" node comes first. Contexts with a null group are dropped when skipNullGroup is
          // set, and a later child with an already seen name is dropped because duplicates are not
          // allowed.
          EntitySelectorHelper.createChildNodes(children, this.nodeCreator, addGroupNode, EntitySelector.this.skipNullGroup, false);
        }
        // Variables, functions and events are gathered in that order, each skipping null-group
        // entries under skipNullGroup, and inserted after the child contexts.
        LinkedList entities = new LinkedList();
        if (EntitySelector.this.showVars && con != null)
        {
          for (VariableDefinition vd : (java.util.List<VariableDefinition>) con.getVariableDefinitions())
          {
            if ((vd.getGroup() == null) && (EntitySelector.this.skipNullGroup))
            {
              continue;
            }
            entities.add(vd);
          }
        }
        if (EntitySelector.this.showFuncs && con != null)
        {
          List<FunctionDefinition> fds = con.getFunctionDefinitions();
          for (FunctionDefinition fd : fds)
          {
            if ((fd.getGroup() == null) && (EntitySelector.this.skipNullGroup))
            {
              continue;
            }
            entities.add(fd);
          }
        }
        if (EntitySelector.this.showEvents && con != null)
        {
          for (EventDefinition ed : (java.util.List<EventDefinition>) con.getEventDefinitions())
          {
            if ((ed.getGroup() == null) && (EntitySelector.this.skipNullGroup))
            {
              continue;
            }
            entities.add(ed);
          }
        }
        for (Object e : entities)
        {
          EntityNode entityNode = new EntityNode(e, this.node, EntitySelector.this.defaultContext);
          // Field nodes are attached to the entity node, or it is marked dynamic, before the node
          // itself is queued for insertion.
          EntitySelector.this.addFields(entityNode, con);
          EntitySelector.this.insertNodeInto(entityNode, this.node);
        }
        this.node.setInitialized(true);
        this.node.setBeingUpdated(false);
        // Posts a repaint of the node so its rendering reflects the finished load.
        EntitySelector.this.nodeChanged(this.node);
      }
      catch (Exception ex)
      {
        this.node.setBeingUpdated(false);
        Logger.getLogger("ag.entity_selector").warn("Error updating context tree", ex);
      }
      // Chained expansions open the node in the view once it is loaded; this also happens when
      // loading failed.
      if (this.autoExpand)
      {
        EntitySelector.this.expandPath(new TreePath(EntitySelector.this.model.getPathToRoot(this.node)));
      }
      // Called from this still-running thread, expandNode finds it alive, so a helper starts the
      // next expansion once this run returns.
      if (this.nextExpandNode != null)
      {
        EntitySelector.this.expandNode(this.nextExpandNode, true);
      }
    }
    
    private void insertChildNode(Object o, EntityNode parent)
    {
      final EntityNode newNode = new EntityNode(o, parent, EntitySelector.this.defaultContext);
      EntitySelector.this.insertNodeInto(newNode, parent);
      // Drops a leading "." before comparing: for ".a.b" the base is "a.b". An expandedContext
      // path "a.b.c" starts with it, so this node is queued for the next expansion. An empty
      // target path never matches.
      String base = newNode.getContextPath().startsWith(".") ? newNode.getContextPath().substring(1) : newNode.getContextPath();
      if ((EntitySelector.this.defaultConExpansion) && (EntitySelector.this.expandedContext != null) && (EntitySelector.this.expandedContext.getPath().length() > 0) && (EntitySelector.this.expandedContext.getPath().startsWith(base)))
      {
        // A relative node turns off chained expansion for all later nodes, though this node is
        // still queued.
        if (newNode.isRelative())
        {
          EntitySelector.this.defaultConExpansion = false;
        }
        this.nextExpandNode = newNode;
      }
      // The expected context's path is compared with the node path without its leading ".".
      if (EntitySelector.this.expandedContext != null && Util.equals(base, EntitySelector.this.expandedContext.getPath()))
      {
        // Posted after the insert runnable, so the node is already in the model when it is
        // selected and scrolled to.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            TreePath path = new TreePath(EntitySelector.this.model.getPathToRoot(newNode));
            EntitySelector.this.tree.setSelectionPath(path);
            EntitySelector.this.tree.scrollPathToVisible(path);
          }
        });
      }
    }
  }
  
  /**
   * Context nodes that load children get a background load on every expansion; dynamic-format
   * nodes load their format only on the first expansion.
   */
  private class EntityTreeExpansionListener implements TreeExpansionListener
  {
    
    public void treeExpanded(TreeExpansionEvent event)
    {
      final EntityNode node = (EntityNode) event.getPath().getLastPathComponent();
      if (node.willLoadChildren())
      {
        EntitySelector.this.expandNode(node, false);
      }
      else if (node.isDynamicFormat() && !node.isInitialized())
      {
        EntitySelector.this.loadFormatChildren(node);
      }
    }
    
    
    public void treeCollapsed(TreeExpansionEvent event)
    {
    }
  }
  
  private class EntitySelectionListener implements TreeSelectionListener
  {

    /**
     * Rebuilds selectedNodes from all selection paths, keeping only type-matching nodes. The old
     * value is null, so the property change is fired even if the array is unchanged. An empty
     * selection clears the list and returns without firing.
     */
    public void valueChanged(TreeSelectionEvent e)
    {
      EntitySelector.this.selectedNodes.clear();
      TreePath sel = EntitySelector.this.tree.getSelectionPath();
      
      if ((sel == null) || (sel.getPathCount() == 0))
      {
        return;
      }
      
      List<EntityNode> nodes = new LinkedList<EntityNode>();
      
      for (TreePath path : EntitySelector.this.tree.getSelectionPaths())
      {
        nodes.add((EntityNode) path.getLastPathComponent());
      }
      
      for (EntityNode node : nodes)
      {
        String nodeType = node.getContextTypeParameter();
        if (ContextUtils.matchesToType(nodeType, EntitySelector.this.contextTypes))
        {
          EntitySelector.this.selectedNodes.add(node);
        }
      }
      
      EntitySelector.this.firePropertyChange(SELECTION_PROPERTY, null, getSelection());
    }
  }
  
  /**
   * Contexts get no field nodes, and none are added when showFields is off. A function with an
   * output format gets its input fields (direction true) and then its output fields. A function or
   * variable without a format is marked dynamic and loaded on expansion. An event always gets its
   * format's fields, which are none if the format is null.
   */
  private void addFields(EntityNode entityNode, Context con) throws ContextException
  {
    if (entityNode.getEntityObject().getType() == EntityObject.CONTEXT)
    {
      return;
    }
    if (!this.showFields)
    {
      return;
    }
    if (entityNode.getEntityObject().getType() == EntityObject.FUNCTION)
    {
      TableFormat outputF = ((FunctionDefinition) entityNode.getEntityObject().getContent()).getOutputFormat();
      if (outputF == null)
      {
        entityNode.setDynamicFormat(true);
      }
      else
      {
        TableFormat inputF = ((FunctionDefinition) entityNode.getEntityObject().getContent()).getInputFormat();
        tableFormatFieldsToChildNodes(inputF, entityNode, true);
        tableFormatFieldsToChildNodes(outputF, entityNode, false);
      }
    }
    else if (entityNode.getEntityObject().getType() == EntityObject.VARIABLE)
    {
      VariableDefinition vd = (VariableDefinition) entityNode.getEntityObject().getContent();
      if (vd.getFormat() == null)
      {
        entityNode.setDynamicFormat(true);
      }
      else
      {
        tableFormatFieldsToChildNodes(vd.getFormat(), entityNode, false);
      }
    }
    else if (entityNode.getEntityObject().getType() == EntityObject.EVENT)
    {
      tableFormatFieldsToChildNodes(((EventDefinition) entityNode.getEntityObject().getContent()).getFormat(), entityNode, false);
    }
  }
  
  /**
   * Hidden fields are skipped and a null format adds nothing; direction true additionally marks
   * each field node as input through setDirection.
   */
  private void tableFormatFieldsToChildNodes(TableFormat format, EntityNode parent, boolean direction)
  {
    if (format == null)
    {
      return;
    }
    for (Object o : format.getFields())
    {
      FieldFormat ff = (FieldFormat) o;
      if (ff.isHidden())
      {
        continue;
      }
      if (direction)
      {
        EntityNode cNode = new EntityNode(ff, parent, this.defaultContext);
        cNode.getEntityObject().setDirection(direction);
        insertNodeInto(cNode, parent);
      }
      else
      {
        EntityNode newNode = new EntityNode(ff, parent, this.defaultContext);
        insertNodeInto(newNode, parent);
      }
    }
  }
  
  public JTree getTree()
  {
    return tree;
  }
  
  public List getContextTypes()
  {
    return this.contextTypes;
  }
  
  /**
   * Appends at the end of the parent's children on the event thread; runnables run in posting
   * order, so children keep their creation order.
   */
  public void insertNodeInto(final MutableTreeNode newChild, final MutableTreeNode parent)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        model.insertNodeInto(newChild, parent, parent.getChildCount());
      }
    });
  }
  
  public void nodeChanged(final TreeNode node)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        model.nodeChanged(node);
      }
    });
  }
  
  /**
   * Clears the children and notifies the model of the structure change through an
   * AggreGateSwingWorker.
   */
  public void removeAllChildren(final EntityNode node)
  {
    new AggreGateSwingWorker<Exception>()
    {
      @Override
      public void run()
      {
        node.removeAllChildren();
        model.nodeStructureChanged(node);
      }
    }.execute();
    
  }
  
  /**
   * Posted to the event thread because worker threads call it.
   */
  public void expandPath(final TreePath path)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        tree.expandPath(path);
      }
    });
  }
}
