/*
 * Builds the right-click menu for the nodes selected in the template resource tree, showing only
 * the entries that suit the whole selection. getPopupMenu visits each node and records candidate
 * entries by display name in one shared map of CommonMenuItem objects. createCommonPopupMenuItem
 * and createCommonPopupSubMenu apply the rule for each kind of entry (single selection, all
 * together, all in turn). composePopupMenu then keeps only the entries whose counter equals the
 * number of selected nodes, sorts them and turns them into Swing items. Each chosen action works
 * on the GUI builder's viewer, tree model and change manager, and the component-creation and
 * property-editor helpers do the longer actions.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerGridEditableComponent;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentFactory;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;
import com.renretec.aggregate.common.widget.runtime.AbstractWidgetEngine;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.entityselector.TransferableReference;
import com.renretec.aggregate.component.propertieseditor.ClientPropertyInfo;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class TemplateComponentMenuHelper
{
  /**
   * Single-selection entries exist only while the first node is visited; later nodes never look
   * them up, so they are not touched again.
   */
  public static final int SINGLE_SELECTION_KIND = 1;
  /**
   * All-together entries get their listener from the first node only, so one click runs the action
   * once, on the tree's current selection.
   */
  public static final int ALL_TOGETHER_KIND = 2;
  /**
   * All-in-turn entries collect one listener per node, so one click runs the action once for each
   * selected node.
   */
  public static final int ALL_IN_TURN_KIND = 3;

  /**
   * Sort keys given to CommonMenuItem.setIndex; composePopupMenu orders entries by
   * CommonMenuItem's own ordering, which these values feed.
   */
  public static final int FIRST_OF_ALL_INDEX = 1000;
  public static final int LAST_OF_ALL_INDEX = 100;

  /**
   * Each node adds or touches entries keyed by their localized title, and the map is then passed
   * to composePopupMenu along with the number of nodes. For two selected tabbed panels, the
   * add-tab entry is created for the first node and touched with a second listener for the other.
   * It can then match the needed count of 2, and clicking it adds a tab to both.
   */
  public static JPopupMenu getPopupMenu(Set<TemplateResourceNode> nodes, final GUIBuilder guiBuilder, final Point point)
  {
    // True only while the first node is visited; only then can new entries be created, so the
    // first node decides which entries can appear at all.
    boolean first = true;

    // Insertion order is kept, and Collections.sort is stable, so entries that compare equal keep
    // the order in which they were first added.
    Map<String, CommonMenuItem> itemsMap = new LinkedHashMap<>();

    for (TemplateResourceNode node : nodes)
    {
      if (node.getKey().equals("buttonGroups"))
      {
        createCommonPopupMenuItem(itemsMap, first, SINGLE_SELECTION_KIND, Pres.get().getString("gbAddButtonGroup"), new ActionListener()
        {

          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Picks an ID for the new button group that is based on "buttonGroup" and checked
            // against the resources already in the data model.
            String bgID = GUIEngineUtilities.getDefaultResourceID("buttonGroup", guiBuilder.getDataModel().getResources());
            guiBuilder.getWidget().addButtonGroup(bgID);
          }
        }, FIRST_OF_ALL_INDEX);
      }
      else
      {
        // The viewer's context for the component this node stands for; it is used for the bindings
        // check and as the target when pasting.
        final WComponentContext compContext = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
        final String componentKey = node.getKey();

        // The bindings entry is offered only when the component's context defines a "bindings"
        // variable.
        if (compContext.getVariableDefinition("bindings", null) != null)
        {
          String bTitle = Res.get().getString("wEditPropertyBindings");
          createCommonPopupMenuItem(itemsMap, first, SINGLE_SELECTION_KIND, bTitle, new ActionListener()
          {

            @Override
            public void actionPerformed(ActionEvent e)
            {
              // The properties window's main component is cast to PropertiesEditor; the dialog
              // opens only if that editor's model knows a "bindings" property.
              PropertiesEditor propertiesEditor = (PropertiesEditor) guiBuilder.getPropsWindow().getMainComponent();
              ClientPropertyInfo propertyInfo = propertiesEditor.getModel().getPropertyInfo("bindings");
              if (propertyInfo != null)
              {                            
                openPropertyEditor(propertiesEditor, propertyInfo, guiBuilder.getDockableHolder());
              }
            }
          }, FIRST_OF_ALL_INDEX);          
        }
        
        WComponent wComponent = WidgetComponentFactory.get(componentKey);
        // Paste and Create are offered only for containers that are not dependent container
        // holders.
        if (wComponent.isContainer() && !wComponent.isDependentContainerHolder())
        {
          Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          Transferable contents = clipboard.getContents(null);

          // A paste entry is possible only when the system clipboard holds data in the reference
          // flavor, such as a form element copied earlier.
          if (contents != null && Arrays.asList(contents.getTransferDataFlavors()).contains(TransferableReference.getReferenceFlavor()))
          {
            Object refObject = null;
            try
            {
              // If reading the clipboard fails, the warning is logged and refObject stays null, so
              // no paste entry is added.
              refObject = contents.getTransferData(TransferableReference.getReferenceFlavor());
            }
            catch (Exception ex)
            {
              Logger.getLogger("ag.gui_builder").warn("Failed to get Transfer Data", ex);
            }

            if (refObject != null)
            {
              Reference ref = (Reference) refObject;

              final TemplateResource res = guiBuilder.getDataModel().getResourceByID(ref.getContext());
              // Paste is offered only for references in the "form" schema, when the pasted
              // resource's parent is not this node and isDescendant, called with the node ID first
              // and the resource ID second, returns false.
              if (ref.getSchema().equals("form") &&
                  !res.getParent().getID().equals(node.getResource().getID()) &&
                  !guiBuilder.getDataModel().isDescendant(node.getResource().getID(), res.getID()))
              {
                createCommonPopupMenuItem(itemsMap, first, SINGLE_SELECTION_KIND, Cres.get().getString("paste"), new ActionListener()
                {

                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                    WorkFormViewer viewer = guiBuilder.getViewer();

                    // The renderer of the target node must supply a
                    // ContainerGridEditableComponent, because importElement inserts the pasted
                    // element through it.
                    ContainerGridEditableComponent editableComponent = (ContainerGridEditableComponent) guiBuilder.getComponentRenderer(node.getResource()
                        .getID()).getEditableComponent();
                    ComponentTransferHelper.importElement(editableComponent, compContext, viewer.getComponentContextByName(res.getID()), guiBuilder,
                        guiBuilder, false, false, false, false);
                  }
                }, FIRST_OF_ALL_INDEX);
              }
            }
          }

          JMenu createMenu = new JMenu(Pres.get().getString("gbCreate"));
          // Both the group order (the keys of TOOL_BAR_NAMES_BY_GROUP) and the grouping of
          // components match those used by the component palette.
          Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> componentsByGroup = TemplateComponentFactory.getTemplateComponentsByGroup();

          for (final WidgetComponentFactory.ComponentGroup group : WidgetComponentFactory.TOOL_BAR_NAMES_BY_GROUP.keySet())
          {
            Collection<TemplateComponent> templateComponents = componentsByGroup.get(group);

            if (!templateComponents.isEmpty())
            {
              JMenu componentsMenu = new JMenu(WidgetComponentFactory.TOOL_BAR_NAMES_BY_GROUP.get(group));

              for (TemplateComponent templateComponent : templateComponents)
              {
                // The cast relies on the isContainer check made above; only component keys that
                // the container accepts as children are listed.
                if (((WContainer) wComponent).isAcceptedChildComponentKey(templateComponent.getKey()))
                {
                  JMenuItem item = new JMenuItem(templateComponent.getComponentName());

                  addComponentCreationAction(item, templateComponent, guiBuilder, node, point);

                  componentsMenu.add(item);
                }
              }

              // Group submenus with no accepted component are dropped, so Create never shows empty
              // groups.
              if (componentsMenu.getItemCount() > 0)
              {
                createMenu.add(componentsMenu);
              }
            }
          }

          // The Create submenu is a single-selection entry with a separator before it, and it is
          // sorted using LAST_OF_ALL_INDEX.
          createCommonPopupSubMenu(itemsMap, first, SINGLE_SELECTION_KIND, Pres.get().getString("gbCreate"), createMenu, true, LAST_OF_ALL_INDEX);
        }
      }

      // Rename, delete and clone are offered for every node except the button-groups node and the
      // tree root, which has no parent.
      if (!node.getKey().equals("buttonGroups") && node.getParent() != null)
      {
        createCommonPopupMenuItem(itemsMap, first, SINGLE_SELECTION_KIND, Pres.get().getString("gbRename"), new ActionListener()
        {

          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Rename hands the event to the tree's cell editor, so renaming happens in place in
            // the resource tree.
            guiBuilder.getResourcesFrame().getResTree().getCellEditor().actionPerformed(e);
          }
        }, FIRST_OF_ALL_INDEX);

        createCommonPopupMenuItem(itemsMap, first, ALL_TOGETHER_KIND, Pres.get().getString("gbResourceDelete"), new ActionListener()
        {

          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Delete and clone read the tree's current selection when clicked, so one listener
            // covers every selected node.
            guiBuilder.deleteElementSet(guiBuilder.getResourcesFrame().getResTree().getSelectedResourceNodes());
          }
        }, FIRST_OF_ALL_INDEX);

        createCommonPopupMenuItem(itemsMap, first, ALL_TOGETHER_KIND, Pres.get().getString("gbClone"), new ActionListener()
        {

          @Override
          public void actionPerformed(ActionEvent e)
          {
            guiBuilder.cloneElementSet(guiBuilder.getResourcesFrame().getResTree().getSelectedResourceNodes(), guiBuilder);
          }
        }, FIRST_OF_ALL_INDEX);
      }

      if (node.getKey().equals("layeredPanel"))
      {
        createCommonPopupMenuItem(itemsMap, first, ALL_IN_TURN_KIND, Pres.get().getString("gbAddLayer"), new ActionListener()
        {

          @Override
          public void actionPerformed(ActionEvent e)
          {
            // Automatic saves are paused while the layer node is added and then restored, so
            // addChangesStep records one named change step after the node exists.
            guiBuilder.getTemplateChangesManager().setStopSaves(true);
            // New layers start with the default constraints for a "layer" in a grid layout; tabs
            // below do the same with "tab".
            WConstraints constraints = WidgetComponentUtils.getComponentDefaultConstraints("layer", WContainer.LAYOUT_GRID);
            guiBuilder.getResourcesFrame().getResTree().getTreeModel().addNode(node.getResource().getID(), "layer", constraints, true);
            guiBuilder.getTemplateChangesManager().setStopSaves(false);
            guiBuilder.getTemplateChangesManager().addChangesStep(Pres.get().getString("gbAddLayerTo") + ": " + node.getResource().getID());
          }
        }, FIRST_OF_ALL_INDEX);
      }
      else if (node.getKey().equals("tabbedPanel"))
      {
        createCommonPopupMenuItem(itemsMap, first, ALL_IN_TURN_KIND, Pres.get().getString("gbAddTab"), new ActionListener()
        {

          @Override
          public void actionPerformed(ActionEvent e)
          {
            guiBuilder.getTemplateChangesManager().setStopSaves(true);
            WConstraints constraints = WidgetComponentUtils.getComponentDefaultConstraints("tab", WContainer.LAYOUT_GRID);
            guiBuilder.getResourcesFrame().getResTree().getTreeModel().addNode(node.getResource().getID(), "tab", constraints, true);
            guiBuilder.getTemplateChangesManager().setStopSaves(false);
            guiBuilder.getTemplateChangesManager().addChangesStep(Pres.get().getString("gbAddTabTo") + ": " + node.getResource().getID());
          }
        }, FIRST_OF_ALL_INDEX);
      }
      else
      {
        // Only nodes other than layered and tabbed panels are checked for chart contexts, which
        // get the real-data and reset entries.
        final WComponentContext componentContext = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
        if (componentContext instanceof WBaseChartContext)
        {
          final WBaseChartContext<WComponentContext, WBaseChart> chartContext =
              (WBaseChartContext<WComponentContext, WBaseChart>) guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
          boolean enableLoadRealSourceData = true;

          if (componentContext instanceof WXYItemRendererContext)
          {
            int sourceType = ((WXYItemRendererContext) componentContext).getComponent().getSource();
            // For XY renderer charts, real data can be loaded only from a custom source;
            // every other chart context always gets these entries.
            if (sourceType != WXYItemRendererChart.SOURCE_CUSTOM)
            {
              enableLoadRealSourceData = false;
            }
          }

          // Both the load-real-data and reset entries are gated by the same flag, so an XY chart
          // without a custom source gets neither.
          if (enableLoadRealSourceData)
          {
            createCommonPopupMenuItem(itemsMap, first, ALL_IN_TURN_KIND, Pres.get().getString("gbLoadRealSourceData"), new ActionListener()
            {

              @Override
              public void actionPerformed(ActionEvent e)
              {
                AbstractWidgetEngine engine = guiBuilder.getViewer().getEngine();
                try
                {
                  // Data is loaded through the viewer engine's server context manager and default
                  // server context; an AggreGateException is shown to the user instead of being
                  // thrown on.
                  chartContext.loadRealData(engine.getServerContextManager(), engine.getDefaultServerContext());
                }
                catch (AggreGateException ex)
                {
                  guiBuilder.showErrorToClient(null, null, ex);
                }
              }
            }, FIRST_OF_ALL_INDEX);

            createCommonPopupMenuItem(itemsMap, first, ALL_IN_TURN_KIND, Pres.get().getString("gbResetSourceData"), new ActionListener()
            {
              @Override
              public void actionPerformed(ActionEvent e)
              {
                chartContext.getComponent().resetSourceData();
              }
            }, FIRST_OF_ALL_INDEX);
          }
        }
      }

      // From the second node on, entries are only looked up and touched, never created.
      if (first)
      {
        first = false;
      }
    }

    // The number of nodes becomes the count an entry's counter must reach to appear.
    return composePopupMenu(itemsMap, nodes.size());
  }

  /**
   * Adds the action that inserts a component of the given template type into the container of
   * node, using the click point when no custom transfer handler is present.
   */
  private static void addComponentCreationAction(JMenuItem item, final TemplateComponent comp, final GUIBuilder guiBuilder,
      final TemplateResourceNode node, final Point point)
  {
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        WContainer container =
            (WContainer) guiBuilder.getViewer().getComponentContextByName(node.getResource().getID()).getComponent();
        
        AbstractEditorRenderer renderer = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(container);

        // Saves are paused for the whole insertion, and then one change step naming the new
        // child's ID is recorded.
        guiBuilder.getTemplateChangesManager().setStopSaves(true);

        // A renderer that has a custom transfer handler for template components inserts the new
        // component itself, the same way as when one is dropped from the palette.
        CustomTransferHandler transferHandler = renderer.getCustomTransferHandler(TransferableTemplateComponent.getTemplateComponentFlavor());

        final TemplateResourceNode child;
        if (transferHandler != null)
        {
          child = transferHandler.insertNewComponent(guiBuilder, comp.getKey(), container);
        }
        else
        {
          // The popup point is converted into the coordinates of the renderer's production
          // component, so the container can work out default constraints for the child at that
          // spot.
          Point where = SwingUtilities.convertPoint(null, point, renderer.getProduction());
          WConstraints constraints = ((ContainerEditorRenderer) renderer).getEditableComponent().getChildDefaultConstraints(comp.getKey(), where);
          child = guiBuilder.getResourcesFrame().getResTree().getTreeModel().addNode(node.getResource().getID(), comp.getKey(), constraints, true);

          WComponentContext newCtx = guiBuilder.getViewer().getComponentContextByName(child.getResource().getID());
          // Only this path puts off the size revalidation of the new component; the
          // transfer-handler path leaves that to the handler.
          guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(newCtx.getComponent());

        }
        guiBuilder.getTemplateChangesManager().setStopSaves(false);
        guiBuilder.getTemplateChangesManager().addChangesStep(Pres.get().getString("gbInsertNewComponent") + ": '" + child.getResource().getID() + "'");
      }
    });
  }

  /**
   * Only the first node creates entries, and later nodes only find existing entries that are not
   * single-selection. Any entry that is found or created is stored again and touched. Its listener
   * is added unless it is an all-together entry and this is not the first node, so all-together
   * entries keep exactly one listener. The return value is the entry, or null if nothing was
   * found.
   */
  private static CommonMenuItem createCommonPopupMenuItem(Map<String, CommonMenuItem> itemsMap, boolean first, int kind, String name,
      ActionListener listener, int index)
  {
    CommonMenuItem item = null;
    if (!first)
    {
      if (kind != SINGLE_SELECTION_KIND)
      {
        item = itemsMap.get(name);
      }
    }
    else
    {
      item = new CommonMenuItem(kind, name);
      item.setIndex(index);
    }

    if (item != null)
    {
      itemsMap.put(name, item);
      if (kind != ALL_TOGETHER_KIND || first)
      {
        item.addActionListener(listener);
      }

      item.touch();
    }

    return item;
  }

  /**
   * Works like createCommonPopupMenuItem but holds a ready-made submenu; the submenu, separator
   * flag and index are set only when the first node creates the entry, and no listeners are added.
   */
  private static void createCommonPopupSubMenu(Map<String, CommonMenuItem> itemsMap, boolean first, int kind, String name, JMenu subMenu,
      boolean separatorNeeded, int index)
  {
    CommonMenuItem item = null;
    if (!first)
    {
      if (kind != SINGLE_SELECTION_KIND)
      {
        item = itemsMap.get(name);
      }
    }
    else
    {
      item = new CommonMenuItem(kind, name);
      item.addSubMenu(subMenu);
      item.setSeparatorNeeded(separatorNeeded);
      item.setIndex(index);
    }

    if (item != null)
    {
      itemsMap.put(name, item);
      item.touch();
    }
  }

  /**
   * Entries are sorted, and only those whose counter equals neededCount are added. A submenu entry
   * adds its own JMenu, and any other entry gets a new JMenuItem with all its collected listeners.
   * A separator, if needed, is added just before the entry.
   */
  private static JPopupMenu composePopupMenu(Map<String, CommonMenuItem> itemsMap, int neededCount)
  {
    JPopupMenu menu = new JPopupMenu();

    List<CommonMenuItem> items = new LinkedList<>(itemsMap.values());
    Collections.sort(items);

    for (CommonMenuItem cItem : items)
    {
      if (cItem.getCounter() == neededCount)
      {
        JMenuItem item;
        if (cItem.isSubMenu())
        {
          item = cItem.getSubMenu();
        }
        else
        {
          item = new JMenuItem(cItem.getName());
        }

        if (cItem.isSeparatorNeeded())
        {
          menu.addSeparator();
        }

        for (ActionListener listener : cItem.getListeners())
        {
          item.addActionListener(listener);
        }
        menu.add(item);
      }
    }
    return menu;
  }

  /**
   * Opens the property's DataTableEditor in a DataTableEditorDialog titled with the property's
   * variable definition. Changes are saved only when the user confirms with OK, the properties
   * model is dynamic and the editor reports changed data.
   */
  private static void openPropertyEditor(PropertiesEditor propertiesEditor, ClientPropertyInfo propertyInfo, Window mainFrame)
  {
    propertyInfo.fetchEditor(propertiesEditor);
    
    DataTableEditor dataTableEditor = propertyInfo.getEditor();

    DataTableEditorDialog dialog = new DataTableEditorDialog(mainFrame, propertyInfo.getVariableDefinition().toString(), true, false, dataTableEditor);
    if (dialog.run() == DataTableEditorDialog.OK_OPTION)
    {
      if (propertiesEditor.getModel().isDynamic())
      {
        if (dataTableEditor.isDataChanged())
        {
          propertiesEditor.save();
        }
      }
    }
  }
}
