/*
 * Shows a widget template's resources as an editable Swing tree and keeps its selection in step
 * with the GUI builder's work pane. A TemplateResourcesTreeModel built from the builder supplies
 * the nodes. A selection listener pushes tree selection changes to the builder, and
 * setSelectedResource, addSelectedResource and removeSelectedResource let callers drive the tree
 * by resource ID. Renaming goes through NodeNameEditor: finishing an edit fires editingStopped,
 * which validates the typed name and asks the model to rename the resource. ResourceNodeRenderer
 * takes icons and labels from the builder's component contexts, and a mouse listener opens a
 * context menu for the current selection.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class ResourcesTree extends JTree
{
  
  /**
   * HTML text shown inside a JLabel in the error dialog of renameResource; being public and
   * static, it is shared by every tree.
   */
  public static String INCORRECT_RESOURCE_NAME_NOTICE = "<html>"+"Incorrect Resource Name Format."+"<br/>"+
      "Resource Name must correspond following Rules:"+
      "<ul>"+
        "<li>Only [a-zA-Z_0-9] symbols allowed" +
        "<li>Minimum Name length is 3 letters"+
        "<li>Maximum Name length is 15 letters" +
      "</ul>";
  
  
  
  private TemplateResourcesTreeModel treeModel;
  private NodeNameEditor cellEditor;
  private GUIBuilder guiBuilder;
  

  public ResourcesTree(GUIBuilder guiBuilder)
  {
    super();
    this.treeModel = new TemplateResourcesTreeModel(guiBuilder);
    this.guiBuilder = guiBuilder;
    this.setModel(this.treeModel);
    
    // Drop mode ON makes a drop target an existing node rather than a gap between rows, so the
    // transfer handler gets a node path or none.
    setDropMode(DropMode.ON);
    setDragEnabled(true);
    setCellRenderer(new ResourceNodeRenderer());
    cellEditor = new NodeNameEditor(this, new DefaultTreeCellRenderer());
    setCellEditor(cellEditor);
    
    // Stopping an edit passes the typed text to renameResource; cancelling is handled inside
    // NodeNameEditor by restoring the old ID.
    cellEditor.addCellEditorListener(new CellEditorListener()
    {
      @Override
      public void editingStopped(ChangeEvent e)
      {
        renameResource(cellEditor.getCellEditorValue().toString());
      }
      
      @Override
      public void editingCanceled(ChangeEvent e)
      {
        
      }
    });
    
    this.setEditable(true);
    
    // Mirrors the tree selection into the builder in two passes. First, nodes selected here but
    // not yet in the work pane are selected in the builder. Then nodes selected in the work pane
    // but no longer in the tree are deselected. Nodes selected in both are left alone, so the
    // builder is not called again for them.
    this.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
    {
      
      @Override
      public void valueChanged(TreeSelectionEvent e)
      {
        List<TemplateResourcesTreeModel.TemplateResourceNode> currentlySelected =
            new LinkedList<TemplateResourcesTreeModel.TemplateResourceNode>();
        
        Set<TemplateResourcesTreeModel.TemplateResourceNode> selectedInEditor =
            new HashSet<TemplateResourcesTreeModel.TemplateResourceNode>(getGuiBuilder().getWorkPane().getSelectedNodes());     
        
        // getSelectionPaths returns null when nothing is selected; then only the deselect pass
        // runs, and it deselects every node the work pane still holds.
        if (getSelectionPaths() != null)
        {
          for (TreePath path : getSelectionPaths())
          {
            TemplateResourcesTreeModel.TemplateResourceNode node =
                (TemplateResourcesTreeModel.TemplateResourceNode) path.getLastPathComponent();
            currentlySelected.add(node);
            
            if (!selectedInEditor.contains(node))
              getGuiBuilder().setSelectedResourceID(node.getResource().getID(), true, true, true);
          }
        }
        
        for (TemplateResourcesTreeModel.TemplateResourceNode node : selectedInEditor)
        {
          if (!currentlySelected.contains(node))
            getGuiBuilder().deselectResource(node.getResource());
        }
      }
      
    });
    
    // Popup triggers fire on press on some platforms and on release on others, so both handlers
    // call maybeShowPopup.
    addMouseListener(new MouseAdapter()
    {
      
      @Override
      public void mousePressed(MouseEvent e)
      {
        TemplateResourcesTreeModel.TemplateResourceNode node =
            (TemplateResourcesTreeModel.TemplateResourceNode) getClosestPathForLocation(e.getX(), e.getY()).getLastPathComponent();
        if (node != null)
        {
          maybeShowPopup(e, getSelectedResourceNodes());
        }
      }
      
      @Override
      public void mouseReleased(MouseEvent e)
      {
        TemplateResourcesTreeModel.TemplateResourceNode node =
            (TemplateResourcesTreeModel.TemplateResourceNode) getClosestPathForLocation(e.getX(), e.getY()).getLastPathComponent();
        if (node != null)
        {
          // A click on a node outside the selection first selects it through the builder, so the
          // menu acts on that node. With Ctrl held, the selection is kept as it is.
          if (!getSelectedResourceNodes().contains(node) && !e.isControlDown())
          {
            getGuiBuilder().setSelectedResourceID(node.getResource().getID(), true, true);
          }
          maybeShowPopup(e, getSelectedResourceNodes());
        }
      }
    });
    
  }

  public TemplateResourcesTreeModel getTreeModel()
  {
    return treeModel;
  }
  
  /**
   * Refuses to start the editor for the buttonGroups node and for a node whose resource ID is
   * empty.
   */
  @Override
  public void startEditingAtPath(TreePath path)
  {
    TemplateResourcesTreeModel.TemplateResourceNode node =
        (TemplateResourcesTreeModel.TemplateResourceNode) path.getLastPathComponent();
    
    if (node != null && (node.getResource().getID().equals("buttonGroups") || node.getResource().getID().equals("")))
      return;
    
    super.startEditingAtPath(path);
  }
  
  /**
   * Returns the selected nodes in selection-path order; the LinkedHashSet keeps that order and
   * drops duplicates, and exportComponentContext uses its first element. With no selection the set
   * is empty, never null.
   */
  public LinkedHashSet<TemplateResourcesTreeModel.TemplateResourceNode> getSelectedResourceNodes()
  {
    LinkedHashSet<TemplateResourcesTreeModel.TemplateResourceNode> currentlySelected =
        new LinkedHashSet<TemplateResourcesTreeModel.TemplateResourceNode>();
    
    if (getSelectionPaths() != null)
    {
      for (TreePath path : getSelectionPaths())
      {
        TemplateResourcesTreeModel.TemplateResourceNode node =
            (TemplateResourcesTreeModel.TemplateResourceNode) path.getLastPathComponent();
        currentlySelected.add(node);
        
      }
    }
    else {
      return currentlySelected;
    }
    return currentlySelected;
  }
  
  public GUIBuilder getGuiBuilder()
  {
    return guiBuilder;
  }
  
  @Override
  public DefaultTreeCellEditor getCellEditor()
  {
    return cellEditor;
  }
  
  /**
   * Builds the menu only on a popup trigger, and shows it only when it is non-null and has at
   * least one item.
   */
  protected void maybeShowPopup(MouseEvent e, Set<TemplateResourcesTreeModel.TemplateResourceNode> nodes)
  {
    if (e.isPopupTrigger())
    {
      JPopupMenu menu = TemplateComponentMenuHelper.getPopupMenu(nodes, guiBuilder, e.getLocationOnScreen());
      if (menu != null && menu.getSubElements().length > 0)
        menu.show(e.getComponent(), e.getX(), e.getY());
    }
  }
  
  
  /**
   * Looks up the node by the resource's ID and does nothing if none matches. Setting the path
   * fires the selection listener above, which then calls the builder only for nodes the work pane
   * has not yet selected.
   */
  public void setSelectedResource(TemplateResource resource)
  {
    TemplateResourcesTreeModel.TemplateResourceNode node = treeModel.searchNodeByResource(null, resource.getID());
    if (node != null)
    {
      TreePath path = new TreePath(treeModel.getPathToRoot(node));
      setSelectionPath(path);
      scrollPathToVisible(path);
    }
  }
  
  /**
   * Removes just this node's path and leaves the rest of a multi-selection intact.
   */
  public void removeSelectedResource(TemplateResource resource)
  {
    TemplateResourcesTreeModel.TemplateResourceNode node = treeModel.searchNodeByResource(null, resource.getID());
    if (node != null)
    {
      removeSelectionPath(new TreePath(treeModel.getPathToRoot(node)));
    }
  }
  
  /**
   * Adds this node's path to the current selection instead of replacing it.
   */
  public void addSelectedResource(TemplateResource resource)
  {
    TemplateResourcesTreeModel.TemplateResourceNode node = treeModel.searchNodeByResource(null, resource.getID());
    if (node != null)
    {
      addSelectionPath(new TreePath(treeModel.getPathToRoot(node)));
    }
  }
  
  /**
   * Validation comes first, and a rejected name stops with an error dialog and leaves the model
   * unchanged. On success the resource is reselected under its new name. An
   * IllegalArgumentException from the model is shown to the user instead.
   */
  private void renameResource(String name)
  {   
    if (WidgetConstants.hasInvalidResourceID(name))
    {
      JOptionPane.showMessageDialog(this, new JLabel(INCORRECT_RESOURCE_NAME_NOTICE), Cres.get().getString("notice"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    try
    {
      getTreeModel().renameResource(cellEditor.getNode(), name);
      getGuiBuilder().setSelectedResourceID(name, true, true);
    }
    catch (IllegalArgumentException ex)
    {
      getGuiBuilder().showErrorToClient(null, Cres.get().getString("notice"), ex);
    }
  }
  
  /**
   * Edits a node's resource ID in a single text field. getTreeCellEditorComponent records the node
   * and its ID, which renameResource reads through getNode and cancelCellEditing uses to undo.
   */
  private class NodeNameEditor extends DefaultTreeCellEditor
  {
    private JTextField component = new JTextField();
    private TemplateResourcesTreeModel.TemplateResourceNode node;
    private ResourcesTree rTree;
    private String oldName;
    
    @Override
    public boolean isCellEditable(EventObject event)
    {
      // The root (a resource with no parent) and the buttonGroups node are not editable. A
      // NullPointerException, for example when no node is selected, falls back to the superclass
      // answer.
      boolean isIt = super.isCellEditable(event);
      try
      {
      if (!isIt)
        return isIt;
      
      TemplateResourcesTreeModel.TemplateResourceNode node =
          (TemplateResourcesTreeModel.TemplateResourceNode) ((ResourcesTree) event.getSource()).getLastSelectedPathComponent();
      
      if (node.getResource().getParent() == null || node.getResource().getID().equals("buttonGroups"))
        return false;
      else
        return isIt;
      }
      catch (NullPointerException e)
      {
        return isIt;
      }
    }
    
    @Override
    public Object getCellEditorValue()
    {
      return component.getText();
    }
    
    @Override
    public Component getTreeCellEditorComponent(JTree tree, Object value,
        boolean isSelected, boolean expanded, boolean leaf, int row)
    {
      node = (TemplateResourcesTreeModel.TemplateResourceNode) value;
      oldName = node.getResource().getID();
      component.setText(node.getResource().getID());
      // Width is 15 columns.
      component.setColumns(15);
      return component;
    }
    
    public NodeNameEditor(ResourcesTree tree, DefaultTreeCellRenderer renderer)
    {
      super(tree, renderer);
      
      rTree = tree;
      
      // Enter is bound on key release, the true flag below, and commits the edit, which reaches
      // renameResource through the listener added in the tree's constructor.
      InputMap im = component.getInputMap();
      ActionMap am = component.getActionMap();
      
      am.put("stopEditing", new AbstractAction()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          stopCellEditing();
        }
      });
      
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "stopEditing");
    }
    
    /**
     * Restores the ID saved when editing began, then tells the model the node changed so its row
     * is repainted with the old name.
     */
    @Override
    public void cancelCellEditing()
    {
      node.setID(oldName);
      super.cancelCellEditing();
      rTree.getTreeModel().nodeChanged(node);
    }
    
    public TemplateResourcesTreeModel.TemplateResourceNode getNode()
    {
      return node;
    }
  }
  
  /**
   * Chooses the icon and label of each row from the node kind and from the builder's component
   * context for the resource.
   */
  private class ResourceNodeRenderer extends DefaultTreeCellRenderer
  {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
        boolean hasFocus)
    {
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      
      if (value instanceof TemplateResourcesTreeModel.TemplateResourceNode)
      {
        TemplateResourcesTreeModel.TemplateResourceNode node = (TemplateResourcesTreeModel.TemplateResourceNode) value;
        
        setToolTipText(node.getResource().getID());
        
        // Icons by node kind: the root, a node that allows children, or any other node.
        if (node.isRoot())
        {
          setIcon(new ImageIcon(ResourceManager.getImageIcon("gb_rt_root").getImage()));
        }
        else if (node.getAllowsChildren())
        {
          setIcon(new ImageIcon(ResourceManager.getImageIcon("gb_rt_container").getImage()));
        }
        else
        {
          setIcon(new ImageIcon(ResourceManager.getImageIcon("gb_rt_component").getImage()));
        }
        
        // The buttonGroups node shows a localized label instead of its ID.
        if (node.getKey().equals("buttonGroups"))
        {
          setText(Pres.get().getString("gbButtonGroups"));
        }
        else
        {
          // The label is the context's description, or the resource ID when there is no context or
          // no description, followed by the node's name note. For example, a description Main and
          // a note X give Main X. A WAbstractComponent that is not visible is drawn gray.
          WComponentContext el = ((ResourcesTree) tree).getGuiBuilder().getViewer().getComponentContextByName(node.getResource().getID());
          
          String title = null;
          if (el != null)
          {
            title = el.getDescription();
            
            if (el.getComponent() instanceof WAbstractComponent)
            {
              WAbstractComponent component = (WAbstractComponent) el.getComponent();
              if (!component.isVisible()) setForeground(Color.gray);
              
            }
          }
          
          if (title == null) title = node.getResource().getID();
          
          setText(title + " " + node.getComponentNameNote());
        }
      }
      return this;
    }
  }
  
}
