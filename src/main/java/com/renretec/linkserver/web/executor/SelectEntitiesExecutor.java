/*
 * Lets the user pick contexts from a server context tree in a dialog and returns them as
 * references in a SelectEntities result table. Parameters set the allowed context types, single or
 * multiple selection, mask handling and which context is preselected and expanded. The dialog is
 * shown under the session lock. The executing thread then waits on a latch that the tree's close
 * listener releases, so execute returns only after the tree closes. In single-selection mode the
 * result is read from the tree, otherwise from the dialog.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.SelectEntities;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.TreeProducer;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.action.TreeSelectionDialog;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.Tree;
import com.renretec.web.model.TreeNode;
import com.renretec.web.visualization.tree.TreeUIProducer;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class SelectEntitiesExecutor extends WebExecutor {

  public SelectEntitiesExecutor() {
    super("selectEntities");
  }

  @Override
  public ActionResponse execute(ActionCommand actionCommand) {
    GenericActionCommand cmd = (GenericActionCommand) actionCommand;
    String title = cmd.getTitle();
    DataRecord params = cmd.getParameters().rec();

    Set<String> contextTypes = null;
    DataTable typesTable = params.getDataTable("types");
    boolean singleSelection = params.getBoolean("singleSelection");

    // Without a "types" table the producer gets a null set; the linked set keeps the listed order
    // and drops repeated types.
    if (typesTable != null) {
      contextTypes = new LinkedHashSet<String>();

      for (DataRecord rec : typesTable) {
        contextTypes.add(rec.getString("type"));
      }
    }
    CallerController callerController = getSessionContext().getCallerController();
    // The "default" context is looked up for the session's caller, and it also serves as the
    // expansion target below.
    ServerContext defaultContext = Server.getContextManager().get(params.getString("default"), callerController);
    String expandedContext = params.getString("expanded");

    boolean allowMasks = params.getBoolean("allowMasks");

    TreeProducer treeModelProvider = new TreeProducer(getSessionContext(), false, false, true, allowMasks, contextTypes, defaultContext);
    TreeUIProducer treeUIProducer = new TreeUIProducer(getSessionContext(), treeModelProvider, true, Server.getContextManager().getRoot());
    Tree tree = treeUIProducer.execute();
    tree.setSingleSelection(singleSelection);
    tree.setTitle(title);

    // When no "expanded" path is given, the default context's path is expanded instead; with
    // neither, nothing is expanded.
    if (expandedContext == null && defaultContext != null) {
      expandedContext = defaultContext != null ? defaultContext.getPath() : null;
    }
    if (expandedContext != null) {
      tree.expandPath(expandedContext, true, false);
    }

    // A count of one, so the single close event releases the waiting thread.
    final CountDownLatch l = new CountDownLatch(1);

    final TreeSelectionDialog treeSelectionDialog = new TreeSelectionDialog();

    tree.addCloseListener(new Renderable.RenderableClosedListener() {

      @Override
      public void renderableClosed() {
        l.countDown();
      }
    });

    // The dialog is shown under the session lock and rendered, and the latch below then holds this
    // method until the tree closes.
    getSessionContext().lockAndExecute(new Runnable() {

      @Override
      public void run() {
        treeSelectionDialog.showDialog(tree, getSessionContext(), false);
      }
    });
    getSessionContext().render();
    try {
      // Blocks the executing thread until the close listener counts down; an interrupt is turned
      // into an unchecked exception.
      l.await();
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }

    DataTable resultTable = new DataTable(SelectEntities.RFT_SELECT_ENTITIES);
    // Single selection reads the tree's selected node. If none is selected, the dialog's result is
    // used instead, and if that is null the table stays empty.
    if (singleSelection && tree.getSingleSelectedNode() != null) {
      // Each node's user object is a context path, wrapped in a Reference so that the record holds
      // the reference's string form.
      String contextPath = (String)tree.getSingleSelectedNode().getUserObject();
      Reference ref = new Reference();
      ref.setContext(contextPath);

      DataRecord dr = resultTable.addRecord();
      dr.cloneFormatFromTable();
      dr.addString(ref.toString());
    } else if (treeSelectionDialog.getResult() != null) {
      // Multiple selection adds one record per returned node, in the order the dialog returns
      // them.
      for (TreeNode node : treeSelectionDialog.getResult()) {
        String contextPath = (String) node.getUserObject();
        Reference ref = new Reference();
        ref.setContext(contextPath);

        DataRecord dr = resultTable.addRecord();
        dr.cloneFormatFromTable();
        dr.addString(ref.toString());
      }
    }

    GenericActionResponse ar = new GenericActionResponse(resultTable, false, cmd.getRequestId());

    return ar;
  }
}
