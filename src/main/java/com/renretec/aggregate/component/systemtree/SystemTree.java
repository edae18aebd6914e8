/*
 * Swing component that shows a tree of contexts, with refresh, expand and collapse buttons and,
 * when related actions are on, a task pane of operations below a split divider. Every constructor
 * first calls init(), which builds the widgets, listeners, shortcuts and a fresh context manager.
 * It then submits a SwingWorker to the shared I/O pool that builds and registers the root context,
 * and the worker's done() installs a FilterTreeModel on the event thread. Selection listeners
 * drive the button state and the task pane, and expanding a node loads its children in the
 * background. Popup menus, drag and drop and SystemTreeListener events all go through the selected
 * nodes' contexts.
 */
package com.renretec.aggregate.component.systemtree;

import com.l2fprod.common.swing.JTaskPane;
import com.l2fprod.common.swing.JTaskPaneGroup;
import com.l2fprod.common.swing.plaf.windows.WindowsTaskPaneUI;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.device.DeviceControllerFactory;
import com.renretec.aggregate.client.device.DeviceList;
import com.renretec.aggregate.client.gui.dialog.ExpressionBuilderDialog;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.macro.PlatformEventMulticaster;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.SystemColors;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.AggreGateDeviceControllerProvider;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;
import com.renretec.aggregate.component.FilterToolbar;
import com.renretec.aggregate.component.Filterable;
import com.renretec.aggregate.component.expressionbuilder.ExpressionBuilder;
import com.renretec.aggregate.component.expressionbuilder.ReferenceListElement;
import com.renretec.aggregate.component.systemtree.context.SystemTreeContext;
import com.renretec.aggregate.component.systemtree.context.SystemTreeDeviceContext;
import com.renretec.aggregate.component.systemtree.context.SystemTreeRootContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Also resolves device controllers by server name under the servers context, and supplies filter
 * expressions and filter notifications to the filter toolbar.
 */
public class SystemTree extends DmfComponent<SystemTreeFrameData> implements SystemTreeControllable, AggreGateDeviceControllerProvider, Filterable
{
  /**
   * Parent context name that getDeviceController combines with a server name to find that server's
   * device context.
   */
  public static final String CTX_SERVERS = "servers";
  public static final String CTX_CONFIG = "config";
  
  /**
   * Set only by the primary constructor; isPrimary treats a non-null list as the primary tree.
   */
  private DeviceList deviceList;
  /**
   * Set only by the primary constructor, so getDeviceControllerFactory throws for subsidiary
   * trees.
   */
  private DeviceControllerFactory deviceControllerFactory;
  /**
   * Created at the end of init(); the root is set later from the background worker of whichever
   * constructor ran.
   */
  private DefaultContextManager<SystemTreeContext> contextManager;
  /**
   * Final and assigned before init() runs, because init() reads it to choose the layout and to
   * register the task pane updater. The primary tree always uses true.
   */
  private final boolean relatedActions;
  
  /**
   * Null until the constructor's worker finishes and createTreeModel installs it; filter() and
   * getModel() can see null before then.
   */
  private FilterTreeModel model;
  
  /**
   * Sorts paths by descending depth: for counts 2 and 4, compare returns 4 - 2 = 2, so the
   * 4-element path comes first. Expand and collapse use it so deeper paths are handled before
   * their ancestors.
   */
  private class TreePathComparator implements Comparator<TreePath>
  {
    public int compare(TreePath p1, TreePath p2)
    {
      // Sort so that the longest paths are first.
      return p2.getPathCount() - p1.getPathCount();
    }
  }
  
  /**
   * Holds the refresh, expand and collapse buttons and, in subsidiary trees, the filter controls.
   */
  private final JToolBar toolBar = new JToolBar();
  private final JScrollPane treeScrollPane = new JScrollPane();
  /**
   * Toolbar above the tree scroll pane; it is the whole component when related actions are off,
   * else the top half of the split pane.
   */
  private final JPanel topPane = new JPanel();
  /**
   * Scrolls the task pane in the bottom half of the split pane; it is only added to the component
   * when related actions are on.
   */
  private final JScrollPane bottomPane = new JScrollPane();
  
  private JTree tree;
  private final JButton collapseButton = new JButton();
  private final JButton expandButton = new JButton();
  private final JButton refreshButton = new JButton();
  /**
   * The single group that lists operations for the current selection; its contents are rebuilt on
   * each selection change.
   */
  private JTaskPaneGroup systemGroup;
  private JTaskPane taskPane;
  private final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  
  private FilterToolbar filterToolbar;
  
  /**
   * Saved layout passed in through writeFrameData; read only once, the first time the split pane's
   * showing state changes.
   */
  private SystemTreeFrameData systemTreeFrameData;
  
  private final EventListenerList listenerList = new EventListenerList();
  
  private static final String REFRESH_ACTION = "refresh";
  private static final String EXPAND_ACTION = "expand";
  private static final String COLLAPSE_ACTION = "collapse";
  
  /**
   * This constructor is used to create primary system tree instance
   */
  public SystemTree(DeviceList deviceList, DeviceControllerFactory deviceControllerFactory)
  {
    this.deviceList = deviceList;
    this.deviceControllerFactory = deviceControllerFactory;
    
    this.relatedActions = true;
    
    init();
    
    // The root context is built off the Swing thread because it may do I/O; the model is only
    // installed in done(), which runs on the event thread. Until then model is null, so filter()
    // has nothing to notify before the worker completes.
    SwingWorker sw = new SwingWorker<SystemTreeContext, Object>()
    {
      public SystemTreeContext doInBackground()
      {
        SystemTreeContext root = new SystemTreeRootContext(SystemTree.this);
        contextManager.setRoot(root);
        
        return root;
      }
      
      public void done()
      {
        try
        {
          createTreeModel(get());
        } catch (Exception ex)
        {
          // Nothing we can do here, throwing an unchecked exception.
          throw new IllegalStateException(ex.getMessage(), ex);
        }
      }
    };
    
    // SwingWorker is a RunnableFuture, so the pool runs doInBackground on one of its threads and
    // done() is still posted to the event thread.
    ComponentHelper.getIoThreadPool().submit(sw);
  }
  
  /**
   * Subsidiary tree of a context reached through a connector; the connector must be the device
   * controller of the server and the context a proxy of its context.
   */
  public SystemTree(final RemoteConnector connector, final Context remoteContext, final boolean relatedActions)
  {
    // The casts throw ClassCastException unless the connector is an AggreGateDeviceController and
    // the context a ProxyContext.
    this((AggreGateDeviceController) connector, (ProxyContext) remoteContext, relatedActions);
  }
  
  /**
   * This constructor is used to create subsidiary tree by a single context.
   */
  public SystemTree(final AggreGateDeviceController deviceController, final ProxyContext remoteContext, final boolean relatedActions)
  {
    // Must precede init(), which reads this field.
    this.relatedActions = relatedActions;
    
    init();
    // Only subsidiary trees get the filter toolbar; in the primary tree filterToolbar stays null,
    // so getFilterText returns null and isFiltered is false.
    initFilter();
    // The single context is the root itself, so it is shown as a node.
    tree.setRootVisible(true);
    tree.setShowsRootHandles(true);
    
    SwingWorker sw = new SwingWorker<SystemTreeContext, Object>()
    {
      public SystemTreeContext doInBackground()
      {
        SystemTreeDeviceContext root = new SystemTreeDeviceContext(SystemTree.this, deviceController, remoteContext);
        root.setAutoExpand(true);
        
        contextManager.setRoot(root);
        
        // The root and its children are loaded inside the worker, before the model is installed on
        // the event thread.
        root.load();
        root.loadChildren();
        
        return root;
      }
      
      public void done()
      {
        try
        {
          createTreeModel(get());
        } catch (Exception ex)
        {
          // Nothing we can do here, throwing an unchecked exception.
          throw new IllegalStateException(ex.getMessage(), ex);
        }
      }
    };
    
    ComponentHelper.getIoThreadPool().submit(sw);
  }
  
  /**
   * This constructor is used to create subsidiary tree by plain list of contexts.
   */
  public SystemTree(final AggreGateDeviceController deviceController, final List<ProxyContext> contexts, final boolean relatedActions)
  {
    this.relatedActions = relatedActions;
    
    init();
    initFilter();
    // The root is an unnamed container, so it stays hidden and each given context appears as a
    // top-level node.
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    
    SwingWorker sw = new SwingWorker<SystemTreeContext, Object>()
    {
      public SystemTreeContext doInBackground()
      {
        SystemTreeContext root = new SystemTreeContext(SystemTree.this, "");
        root.setAutoExpand(true);
        
        contextManager.setRoot(root);
        
        // Contexts are loaded one after another in list order; an exception from any load aborts
        // the worker, and done() rethrows it wrapped.
        for (ProxyContext context : contexts)
        {
          SystemTreeDeviceContext stc = new SystemTreeDeviceContext(SystemTree.this, deviceController, context);
          stc.setAutoExpand(true);
          
          // Each context loads itself and its children before it is attached to the root.
          stc.load();
          stc.loadChildren();
          
          root.addChild(stc);
        }
        
        return root;
      }
      
      public void done()
      {
        try
        {
          createTreeModel(get());
        } catch (Exception ex)
        {
          // Nothing we can do here, throwing an unchecked exception.
          throw new IllegalStateException(ex.getMessage(), ex);
        }
      }
    };
    
    ComponentHelper.getIoThreadPool().submit(sw);
  }
  
  private void initFilter()
  {
    filterToolbar = new FilterToolbar(this, 50);
    filterToolbar.install(toolBar, ComponentHelper.getMainFrame());
  }
  
  @Override
  public String buildFilterExpression(final String text)
  {
    // Builds the choices from the remote root's direct children; without a remote context there is
    // nothing to offer and null is returned.
    Context remoteRoot = getContextManager().getRoot().getRemoteContext();
    
    if (remoteRoot == null)
      return null;
    
    // Keeps the references in the order found; whether equal references from different children
    // merge depends on ReferenceListElement equality.
    Collection<ReferenceListElement> references = new LinkedHashSet<ReferenceListElement>();
    
    for (Context child : (java.util.List<Context>) remoteRoot.getChildren())
    {
      for (VariableDefinition vd : (java.util.List<VariableDefinition>) child.getVariableDefinitions())
      {
        // Only variables that have both a group and a format contribute, and within them only
        // fields that are not hidden.
        if (vd.getGroup() != null && vd.getFormat() != null)
        {
          for (FieldFormat ff : vd.getFormat())
          {
            if (ff.isHidden())
              continue;
            
            // The reference points at the variable's field, with a label like "variable -
            // field".
            references.add(new ReferenceListElement(new Reference(vd.getName(), Reference.ET_VARIABLE, ff.getName()), vd.toString() + " - " + ff.toString()));
          }
        }
      }
    }
    
    // The first child becomes the builder's default context; with no children it is null.
    Context defaultContext = remoteRoot.getChildren().size() > 0 ? (Context) remoteRoot.getChildren().get(0) : null;
    
    OkCancelDialog dial = new ExpressionBuilderDialog(ComponentHelper.getMainFrame());
    
    ExpressionBuilder eb = new ExpressionBuilder(ComponentHelper.getMainFrame(), new Expression(text), remoteRoot.getContextManager(), defaultContext, null, references, null, null);
    dial.setMainComponent(eb);
    
    // Only OK returns the edited expression text; cancelling returns null.
    if (dial.run() == JOptionPane.OK_OPTION)
      return eb.getExpression().getText();
    
    return null;
  }
  
  @Override
  public void filter(String text, DataTableUtils.FilterMode mode)
  {
    // The tree model reads the filter state when notified
    if (model == null)
      return;
    
    // The text and mode arguments are not used here; the model is just told that the filter
    // changed.
    model.fireFilterUpdated();
  }
  
  private void init()
  {
    // An empty Hashtable gives an empty placeholder model until createTreeModel replaces it.
    tree = new JTree(new Hashtable());
    tree.setCellRenderer(new SystemTreeCellRenderer(tree.getCellRenderer()));
    // Lets the user pick nodes in different branches, which the multi-node popup and the task pane
    // both read.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    // A click count of 0 stops double-clicks from toggling expansion, leaving double-clicks to the
    // context's onDoubleClick.
    tree.setToggleClickCount(0);
    
    tree.setDragEnabled(true);
    tree.setDropMode(DropMode.ON_OR_INSERT);
    tree.setTransferHandler(new SystemTreeTransferHandler(this));
    
    tree.addTreeExpansionListener(new SystemTreeExpansionListener());
    tree.addTreeSelectionListener(new ToolbarUpdater());
    // JTree shows tooltips only after it is registered with the shared tooltip manager.
    ToolTipManager.sharedInstance().registerComponent(tree);
    
    this.setLayout(new BorderLayout());
    
    tree.addMouseListener(new SystemTree_tree_mouseAdapter(this));
    collapseButton.setIcon(ResourceManager.getImageIcon("st_menu_collapse"));
    collapseButton.addActionListener(new SystemTree_collapseButton_actionAdapter(this));
    collapseButton.setToolTipText(Pres.get().getString("stCollapse"));
    // Expand and collapse stay disabled until ToolbarUpdater sees a selected node that may have
    // children.
    collapseButton.setEnabled(false);
    expandButton.setIcon(ResourceManager.getImageIcon("st_menu_expand"));
    expandButton.addActionListener(new SystemTree_expandButton_actionAdapter(this));
    expandButton.setToolTipText(Pres.get().getString("stExpand"));
    expandButton.setEnabled(false);
    refreshButton.setIcon(ResourceManager.getImageIcon("st_menu_refresh"));
    refreshButton.addActionListener(new SystemTree_refreshButton_actionAdapter(this));
    refreshButton.setToolTipText(Pres.get().getString("stRefresh"));
    topPane.setLayout(new BorderLayout());
    
    splitPane.setContinuousLayout(true);
    splitPane.setOneTouchExpandable(true);
    
    treeScrollPane.getViewport().add(tree);
    
    toolBar.add(refreshButton);
    toolBar.add(expandButton);
    toolBar.add(collapseButton);
    toolBar.setFloatable(false);
    
    topPane.add(toolBar, BorderLayout.NORTH);
    topPane.add(treeScrollPane, BorderLayout.CENTER);
    
    // With related actions the tree and task pane share a vertical split; without them only the
    // top pane is added.
    if (relatedActions)
    {
      splitPane.add(topPane, JSplitPane.TOP);
      splitPane.add(bottomPane, JSplitPane.BOTTOM);
      
      add(splitPane, BorderLayout.CENTER);
    } else
    {
      add(topPane, BorderLayout.CENTER);
    }
    
    bottomPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    
    Color paneTitleBackground = SystemColors.CONTROL;
    
    // These UIManager keys are global defaults, so they also affect other task panes created later
    // in the application; they are set before the task pane below is built.
    UIManager.put("TaskPane.useGradient", Boolean.FALSE);
    UIManager.put("TaskPane.backgroundGradientStart", Color.white);
    UIManager.put("TaskPane.backgroundGradientEnd", Color.white);
    UIManager.put("TaskPane.background", Color.white);
    UIManager.put("TaskPaneGroup.background", Color.white);
    UIManager.put("TaskPaneGroup.titleBackgroundGradientStart", paneTitleBackground);
    UIManager.put("TaskPaneGroup.titleBackgroundGradientEnd", paneTitleBackground);
    UIManager.put("TaskPaneGroup.titleForeground", Color.black);
    UIManager.put("TaskPaneGroup.borderColor", paneTitleBackground);
    
    taskPane = new JTaskPane();
    taskPane.setUI(new WindowsTaskPaneUI());
    bottomPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 500));
    bottomPane.setViewportView(taskPane);
    
    // Created even when related actions are off, but only TaskPaneUpdater, registered when they
    // are on, changes its contents.
    systemGroup = createTaskPaneGroup(Cres.get().getString("relatedActions"), true);
    if (relatedActions)
    {
      tree.addTreeSelectionListener(new TaskPaneUpdater());
    }
    
    systemGroup.add(new JLabel(Pres.get().getString("stTaskPaneSelectContext")));
    taskPane.add(systemGroup);
    
    getTree().addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(final KeyEvent e)
      {
        // Keys are ignored with no selection; otherwise they go to the context of the first
        // selected path.
        if (tree.getSelectionPath() == null)
          return;
        
        ((SystemTreeNode) tree.getSelectionPath().getLastPathComponent()).getSystemTreeContext().processKeyEvent(e);
      }
    });
    
    // WHEN_IN_FOCUSED_WINDOW makes Ctrl+R, Ctrl+E and Ctrl+C work anywhere in the window; they
    // call doClick, so a disabled button ignores its shortcut too.
    getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK), REFRESH_ACTION);
    getActionMap().put(REFRESH_ACTION, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        refreshButton.doClick();
      }
    });
    
    getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK), EXPAND_ACTION);
    getActionMap().put(EXPAND_ACTION, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        expandButton.doClick();
      }
    });
    
    getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK), COLLAPSE_ACTION);
    getActionMap().put(COLLAPSE_ACTION, new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        collapseButton.doClick();
      }
    });
    
    // hierarchyListener is declared further down but, as an instance field initializer, it is
    // already set before any constructor body calls init().
    splitPane.addHierarchyListener(hierarchyListener);
    
    // Created before the constructor submits its worker, which sets the root on it.
    contextManager = new DefaultContextManager<SystemTreeContext>(true);
    
    PlatformEventMulticaster.registerSystemTree(this);
  }
  
  private void createTreeModel(SystemTreeContext root)
  {
    // The model wraps the root context's tree node and reads filter state from this component when
    // told it changed.
    model = new FilterTreeModel(this, root.getTreeNode());
    tree.setModel(model);
  }
  
  private JTaskPaneGroup createTaskPaneGroup(String title, boolean expanded)
  {
    JTaskPaneGroup group = new JTaskPaneGroup();
    group.setUI(new AggreGateTaskPaneGroupUI());
    group.setTitle(title);
    group.setExpanded(expanded);
    group.setAnimated(true);
    
    return group;
  }
  
  private void updateToolbar(SystemTreeNode selectedNode)
  {
    // Buttons are disabled only for nodes that are leaves and cannot have children; a node that
    // allows children but has none loaded yet keeps them enabled.
    if (selectedNode.isLeaf() && !selectedNode.getAllowsChildren())
    {
      expandButton.setEnabled(false);
      collapseButton.setEnabled(false);
    } else
    {
      expandButton.setEnabled(true);
      collapseButton.setEnabled(true);
    }
  }
  
  public void tree_mousePressed(MouseEvent e)
  {
    // The popup trigger shows up on press on some platforms and on release on others, so both
    // handlers check it.
    if (e.isPopupTrigger())
      maybeShowPopup(e.getComponent(), e.getX(), e.getY(), null, false);
  }
  
  public void tree_mouseReleased(MouseEvent e)
  {
    if (e.isPopupTrigger())
      maybeShowPopup(e.getComponent(), e.getX(), e.getY(), null, false);
  }
  
  public void tree_mouseClicked(MouseEvent e)
  {
    TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
    if (selPath != null)
    {
      SystemTreeNode node = (SystemTreeNode) selPath.getLastPathComponent();
      // A double-click arrives as a click with count 1 and then one with count 2, so onClick runs
      // before onDoubleClick.
      if (e.getClickCount() == 1)
      {
        node.getSystemTreeContext().onClick();
      }
      if (e.getClickCount() == 2)
      {
        node.getSystemTreeContext().onDoubleClick();
      }
    }
  }
  
  /**
   * Returns true only when a context's own popup menu is shown; showing an operations menu,
   * running a single operation or finding nothing to show returns false.
   */
  public boolean maybeShowPopup(Component invoker, int x, int y, KeyStroke keyStroke, boolean forceSingleItem)
  {
    Set<Operation> ops;
    TreePath[] selectionPaths = tree.getSelectionPaths();
    
    TreePath selPath = tree.getPathForLocation(x, y);
    // Right-clicking outside the current selection replaces it with the clicked path, or clears it
    // when the point hits no node. The single-node branch below then handles it.
    if (selectionPaths == null || !Arrays.asList(selectionPaths).contains(selPath))
    {
      // If selected nodes do not contain the one on which popup is invoked, change selection.
      tree.setSelectionPath(selPath);
      selectionPaths = null;
    }
    
    // With several nodes selected and the clicked one among them, only the operations that fit all
    // the device contexts are offered.
    if (selectionPaths != null && selectionPaths.length > 1)
    {
      Set<SystemTreeDeviceContext> contexts = new LinkedHashSet<SystemTreeDeviceContext>();
      // Collect only nodes that are device contexts
      for (int i = 0; i < selectionPaths.length; i++)
      {
        SystemTreeNode node = (SystemTreeNode) selectionPaths[i].getLastPathComponent();
        SystemTreeContext context = node.getSystemTreeContext();
        if (context instanceof SystemTreeDeviceContext)
        {
          contexts.add((SystemTreeDeviceContext) context);
        }
      }
      
      // Context menu key shows all operations instead of filtering by shortcut
      if (keyStroke != null && keyStroke.getKeyCode() == KeyEvent.VK_CONTEXT_MENU)
      {
        keyStroke = null;
      }
      
      // A null key stroke asks for all operations rather than those bound to one shortcut.
      ops = ContextActionMenuHelper.getOperations(contexts, keyStroke, true);
      if (ops == null || ops.isEmpty())
      {
        // No operations that can process such set of nodes
        return false;
      }
    } else
    {
      // Nothing under the point and no multi-selection means no menu.
      if (selPath == null)
        return false;
      
      SystemTreeNode node = (SystemTreeNode) selPath.getLastPathComponent();
      // The context-menu key always opens the node's own popup menu, whatever kind of context it
      // is.
      if (keyStroke != null && keyStroke.getKeyCode() == KeyEvent.VK_CONTEXT_MENU)
      {
        JPopupMenu menu = node.getSystemTreeContext().getPopupMenu();
        if (menu != null)
        {
          menu.show(invoker, x, y);
          return true;
        }
        
        return false;
      }
      
      SystemTreeContext context = node.getSystemTreeContext();
      // Mouse triggers (no key stroke) and non-device nodes use the context's own popup menu; only
      // a device context with a shortcut key goes on to the operation lookup.
      if (!(context instanceof SystemTreeDeviceContext) || keyStroke == null)
      {
        JPopupMenu menu = node.getSystemTreeContext().getPopupMenu();
        if (menu != null)
        {
          menu.show(invoker, x, y);
          return true;
        }
        
        return false;
      }
      
      ops = ContextActionMenuHelper.getOperations(Collections.singleton((SystemTreeDeviceContext) context), keyStroke, true);
      if (ops == null || ops.isEmpty())
      {
        // No operations that can process such set of nodes
        return false;
      }
    }
    
    // If only this operation needs to perform, just perform it
    if (forceSingleItem && ops.size() == 1)
    {
      Operation op = ops.iterator().next();
      op.execute();
      return false;
    }
    
    Set<JMenuItem> items = ContextActionMenuHelper.getMenuItems(ops);
    JPopupMenu menu = new JPopupMenu();
    for (JMenuItem item : items)
    {
      menu.add(item);
    }
    
    menu.show(invoker, x, y);
    
    return false;
  }
  
  @Override
  public void shutdown()
  {
    if (contextManager != null)
    {
      // The root and its subtree are destroyed before the manager is stopped.
      contextManager.getRoot().destroy(false);
      
      contextManager.stop();
    }
  }
  
  @Override
  public SystemTreeFrameData readFrameData()
  {
    // Only the split divider position is saved.
    return new SystemTreeFrameData(splitPane.getDividerLocation());
  }
  
  @Override
  public void writeFrameData(SystemTreeFrameData data)
  {
    // Stored, not applied; the hierarchy listener applies the divider position when the component
    // is first shown.
    this.systemTreeFrameData = data;
  }
  
  public JTree getTree()
  {
    return tree;
  }
  
  public FilterTreeModel getModel()
  {
    return model;
  }
  
  public ContextManager<SystemTreeContext> getContextManager()
  {
    return contextManager;
  }
  
  public DeviceControllerFactory getDeviceControllerFactory()
  {
    if (deviceControllerFactory == null)
    {
      throw new IllegalStateException("Device controller factory is not defined");
    }
    
    return deviceControllerFactory;
  }
  
  public boolean isFiltered()
  {
    if (getFilterText() != null)
    {
      return true;
    }
    
    return false;
  }
  
  public DataTableUtils.FilterMode getFilterMode()
  {
    return filterToolbar != null ? filterToolbar.getFilterMode() : null;
  }
  
  public String getFilterText()
  {
    String text = filterToolbar != null ? filterToolbar.getFilterText() : null;
    
    // An empty filter string counts as no filter, so "" and null give the same result.
    return text != null && text.length() > 0 ? text : null;
  }
  
  public boolean isPrimary()
  {
    if (getDeviceList() != null)
    {
      return true;
    }
    
    return false;
  }
  
  public void refreshButton_actionPerformed(ActionEvent e)
  {
    // Each selected context is refreshed in its own worker, so the refreshes can finish in any
    // order.
    TreePath[] paths = tree.getSelectionPaths();
    
    if (paths != null)
    {
      for (int i = 0; i < paths.length; i++)
      {
        TreePath treePath = paths[i];
        SystemTreeNode node = (SystemTreeNode) treePath.getLastPathComponent();
        
        final SystemTreeContext con = node.getSystemTreeContext();
        SwingWorker sw = new SwingWorker()
        {
          public Object doInBackground()
          {
            con.refresh();
            return null;
          }
        };
        
        ComponentHelper.getIoThreadPool().submit(sw);
      }
    }
  }
  
  public void expandButton_actionPerformed(ActionEvent e)
  {
    TreePath[] paths = tree.getSelectionPaths();
    
    if (paths != null)
    {
      // Deepest paths first, so each node is expanded or collapsed before its ancestors.
      Arrays.sort(paths, new TreePathComparator());
      
      for (int i = 0; i < paths.length; i++)
      {
        ClientUtils.treeExpandPath(tree, paths[i], true);
      }
    }
  }
  
  public void collapseButton_actionPerformed(ActionEvent e)
  {
    TreePath[] paths = tree.getSelectionPaths();
    
    if (paths != null)
    {
      Arrays.sort(paths, new TreePathComparator());
      
      for (int i = 0; i < paths.length; i++)
      {
        ClientUtils.treeExpandPath(tree, paths[i], false);
      }
    }
  }
  
  private final class ToolbarUpdater implements TreeSelectionListener
  {
    public void valueChanged(TreeSelectionEvent e)
    {
      // Only the lead path decides the button state; clearing the selection returns early and
      // leaves the buttons as they were.
      TreePath path = e.getNewLeadSelectionPath();
      if (path == null)
      {
        return;
      }
      
      SystemTreeNode node = (SystemTreeNode) path.getLastPathComponent();
      
      if (node == null)
      {
        return;
      }
      
      updateToolbar(node);
    }
  }
  
  private final class SystemTreeExpansionListener implements TreeExpansionListener
  {
    public void treeCollapsed(TreeExpansionEvent e)
    {
    }
    
    public void treeExpanded(TreeExpansionEvent e)
    {
      final SystemTreeNode parent = (SystemTreeNode) e.getPath().getLastPathComponent();
      final SystemTreeContext con = parent.getSystemTreeContext();
      
      // Children are fetched on the I/O pool only on the first expansion of a context whose
      // children are not yet loaded.
      if (con.isChildrenLoaded())
      {
        return;
      }
      
      SwingWorker sw = new SwingWorker()
      {
        public Object doInBackground()
        {
          con.loadChildren();
          return null;
        }
      };
      
      ComponentHelper.getIoThreadPool().submit(sw);
    }
  }
  
  private final class TaskPaneUpdater implements TreeSelectionListener
  {
    public void valueChanged(TreeSelectionEvent e)
    {
      // Unlike ToolbarUpdater, this uses every selected path, not just the lead.
      TreePath[] paths = tree.getSelectionPaths();
      
      if (paths == null || paths.length == 0)
      {
        clearTaskPane();
        return;
      }
      
      LinkedList<SystemTreeDeviceContext> contexts = new LinkedList<SystemTreeDeviceContext>();
      for (int i = 0; i < paths.length; i++)
      {
        SystemTreeNode node = (SystemTreeNode) paths[i].getLastPathComponent();
        SystemTreeContext con = node.getSystemTreeContext();
        
        if ((con instanceof SystemTreeDeviceContext))
        {
          SystemTreeDeviceContext dc = (SystemTreeDeviceContext) con;
          
          // Device contexts that are not yet loaded are left out, so a selection made only of them
          // shows the no-actions label.
          if (dc.isLoaded())
            contexts.add((SystemTreeDeviceContext) con);
        }
      }
      
      if (contexts.isEmpty())
      {
        clearTaskPane();
        return;
      }
      
      // The pane and group are emptied before being refilled with the operations common to the
      // selected contexts.
      taskPane.removeAll();
      systemGroup.removeAll();
      
      Set<Operation> iops = ContextActionMenuHelper.getOperations(contexts, null, true);
      
      if (iops.isEmpty())
      {
        clearTaskPane();
      }
      
      // Arranges the operations into nested groups; processItems turns each subgroup into a
      // collapsed task pane group.
      EntityGroupInfo<Operation> root = EntityGroupHelper.buildGroupTree(iops, false, false);
      
      processItems(systemGroup, root);
      
      taskPane.add(systemGroup);
      
      revalidateSystemGroup();
    }
    
    private void processItems(JTaskPaneGroup target, EntityGroupInfo<Operation> root)
    {
      // Each level adds its own operations first and its subgroups after them, recursing through
      // the subgroups.
      for (Operation op : root.getEntities())
      {
        target.add(createItem(op));
      }
      
      for (EntityGroupInfo<Operation> subgroup : root.getSubgroups())
      {
        JTaskPaneGroup taskPaneGroup = createTaskPaneGroup(subgroup.getName(), false);
        processItems(taskPaneGroup, subgroup);
        target.add(taskPaneGroup);
      }
    }
    
    private Action createItem(Operation op)
    {
      Action action = ContextActionMenuHelper.getSwingAction(op);
      
      // Operations without an icon get an empty 16x16 one, so every item gets an icon slot.
      if (action.getValue(Action.SMALL_ICON) == null)
      {
        Icon emptyIcon = ResourceManager.getImageIcon("empty_16x16");
        action.putValue(Action.SMALL_ICON, emptyIcon);
      }
      
      return action;
    }
    
    private void clearTaskPane()
    {
      systemGroup.removeAll();
      systemGroup.add(new JLabel(Pres.get().getString("stTaskPaneNoActions")));
      revalidateSystemGroup();
    }
    
    private void revalidateSystemGroup()
    {
      systemGroup.revalidate();
      systemGroup.repaint();
      // The group is revalidated and repainted, and then the whole tree component is laid out
      // again.
      validate();
    }
  }
  
  @Override
  public AggreGateDeviceController getDeviceController(String name)
  {
    // Looks the server up by the context path made of the servers parent and the given name; a
    // missing context or one that is not a device context yields null.
    SystemTreeContext stc = contextManager.get(ContextUtils.createName(SystemTree.CTX_SERVERS, name));
    if (stc == null || !(stc instanceof SystemTreeDeviceContext))
      return null;
    
    SystemTreeDeviceContext dc = (SystemTreeDeviceContext) stc;
    
    return dc.getDeviceController();
  }
  
  public DeviceList getDeviceList()
  {
    return deviceList;
  }
  
  private final HierarchyListener hierarchyListener = new HierarchyListener()
  {
    public void hierarchyChanged(HierarchyEvent e)
    {
      long flags = e.getChangeFlags();
      
      // Acts only on a showing-state change. For example, with no saved data and a visible screen
      // height of 900, the divider goes to 450.
      if ((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)
      {
        Integer location = systemTreeFrameData != null ? systemTreeFrameData.getDividerLocation() : null;
        if (location != null)
        {
          splitPane.setDividerLocation(location);
        } else
        {
          // The half height is a double; going through Float and intValue truncates any fraction.
          Float pos = new Float(GuiUtils.getVisibleScreenSize(getGraphicsConfiguration()).getHeight() / 2);
          splitPane.setDividerLocation(pos.intValue());
        }
        
        // The listener removes itself, so the divider is placed only the first time the component
        // is shown.
        splitPane.removeHierarchyListener(this);
      }
    }
  };
  
  public void addListener(SystemTreeListener listener)
  {
    listenerList.add(SystemTreeListener.class, listener);
  }
  
  public void removeListener(SystemTreeListener listener)
  {
    listenerList.remove(SystemTreeListener.class, listener);
  }
  
  public void fireOperationInvoked(String context, Operation operation)
  {
    SystemTreeEvent e = new SystemTreeEvent(this);
    e.setInvokerContext(context);
    e.setOperation(operation);
    
    // getListeners returns a new array, so a listener that removes itself during dispatch does not
    // disturb the loop.
    SystemTreeListener[] lst = listenerList.getListeners(SystemTreeListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].operationInvoked(e);
    }
  }
  
  /**
   * Drag and drop is reported through operationInvoked, with the target context also set as the
   * invoker.
   */
  public void fireDndPerformed(String[] sourceContext, String targetContext, Operation operation)
  {
    SystemTreeEvent e = new SystemTreeEvent(this);
    e.setSourceContext(sourceContext);
    e.setTargetContext(targetContext);
    e.setInvokerContext(targetContext);
    e.setOperation(operation);
    
    SystemTreeListener[] lst = listenerList.getListeners(SystemTreeListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].operationInvoked(e);
    }
  }
  
  /**
   * Same event fields as fireOperationInvoked, but dispatched to operationFinished.
   */
  public void fireOperationFinished(String context, Operation operation)
  {
    SystemTreeEvent e = new SystemTreeEvent(this);
    e.setInvokerContext(context);
    e.setOperation(operation);
    
    SystemTreeListener[] lst = listenerList.getListeners(SystemTreeListener.class);
    for (int i = 0; i < lst.length; i++)
    {
      lst[i].operationFinished(e);
    }
  }
}
