/*
 * Declares the root variable and the selection event of a system tree component's context.
 * createVariableDefinitions adds both, so the event is registered in the same step as the
 * variables. fireTreeSelectionEvent reads the tree's current selection, turns each selected node
 * into a context path and fires the event with one record per path.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSystemTree;
import com.renretec.aggregate.component.systemtree.SystemTree;
import com.renretec.aggregate.component.systemtree.SystemTreeNode;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

/**
 * Context of a system tree: the path of its root context and the event of a change of the selected
 * contexts.
 */
public class WSystemTreeContext extends WAbstractContext<WComponentContext, WSystemTree>
{
  /**
   * The event name is shared by ED_TREE_SELECTION and fireTreeSelectionEvent.
   */
  public static final String E_TREE_SELECTION = "treeSelection";
  
  public static final String EF_CONTEXT = "context";
  
  public static final TableFormat VFT_ROOT = new TableFormat(1, 1, "<root><S><F=N><E=contextmask>");
  
  /**
   * Zero to Integer.MAX_VALUE records, so one event can carry an empty selection or any number of
   * selected contexts.
   */
  public static final TableFormat EFT_TREE_SELECTION = new TableFormat(0, Integer.MAX_VALUE, "<" + EF_CONTEXT + "><S>");
  
  public static final EventDefinition ED_TREE_SELECTION = new EventDefinition(E_TREE_SELECTION, EFT_TREE_SELECTION, Res.get().getString("wTreeSelection"), "default");
  
  public WSystemTreeContext(WSystemTree component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("root", Res.get().getString("wRootContext"), VFT_ROOT, null, true);
    addEventDefinition(ED_TREE_SELECTION);
  }
  
  /**
   * Fires the selection event with the paths of the contexts selected in the tree.
   */
  public Event fireTreeSelectionEvent(TreeSelectionEvent e, SystemTree tree)
  {
    // The table starts with no records, which the format's minimum of zero allows.
    DataTable data = new DataTable(EFT_TREE_SELECTION);
    // JTree.getSelectionPaths returns null when nothing is selected, and a null tree gives null
    // too. In both cases the event is fired with zero records.
    TreePath[] paths = tree != null && tree.getTree() != null ? tree.getTree().getSelectionPaths() : null;
    if (paths != null)
    {
      for (TreePath path : paths)
      {
        Object last = path.getLastPathComponent();
        // Nodes that are not SystemTreeNode, and nodes with no context, are skipped. For example,
        // three selected paths with one such node give two records.
        if (last instanceof SystemTreeNode)
        {
          Context con = ((SystemTreeNode) last).getSystemTreeContext();
          if (con != null)
          {
            // AbstractContext instances report their remote path, and any other Context reports
            // getPath.
            data.addRecord().setValue(EF_CONTEXT, con instanceof AbstractContext ? ((AbstractContext) con).getRemotePath() : con.getPath());
          }
        }
      }
    }
    // Fired even when no records were added, so listeners also see a cleared selection.
    return fireEvent(E_TREE_SELECTION, data);
  }
}
