/*
 * Collects root paths from the command's record and resolves each one to a context. It builds a
 * SystemTree of the proxy contexts on the Swing thread through DefaultExecutors.invokeAndWait and
 * shows it in an internal frame under the system tree frame key. The answer is an empty response,
 * sent once the frame is shown.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.component.systemtree.SystemTree;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shows a system tree of the command's root contexts in a frame; roots the user cannot reach are
 * left out.
 */
public class ShowSystemTreeExecutor extends AbstractCommandExecutor
{
  public ShowSystemTreeExecutor()
  {
    super(ShowSystemTree.CMD_SHOW_SYSTEM_TREE);
  }
  
  @Override
  public GenericActionResponse execute(final Operation originator, GenericActionCommand cmd)
  {
    DataRecord rec = cmd.getParameters().rec();
    // Filled on the calling thread before the tree is built; the Swing-thread callable only reads
    // it.
    final List<ProxyContext> roots = new LinkedList<ProxyContext>();
    // The single root field comes first, then the rows of the roots table in their order; both may
    // be given, and a path named twice is resolved twice.
    List<String> paths = new LinkedList<String>();
    if (rec.getString(ShowSystemTree.CF_ROOT) != null)
    {
      paths.add(rec.getString(ShowSystemTree.CF_ROOT));
    }
    DataTable rootsTable = rec.getDataTable(ShowSystemTree.CF_ROOTS);
    if (rootsTable != null)
    {
      for (DataRecord rootRec : rootsTable)
      {
        paths.add(rootRec.getString(ShowSystemTree.CF_ROOTS_ROOT));
      }
    }
    for (String path : paths)
    {
      Context root = DefaultExecutors.getContext(originator, path);
      // A path that does not resolve gives null, which also fails this check, so it is dropped
      // silently; if none resolve, the tree gets an empty root list.
      if (root instanceof ProxyContext)
      {
        roots.add((ProxyContext) root);
      }
    }
    final boolean relatedActions = rec.getBoolean(ShowSystemTree.CF_RELATED_ACTIONS);
    
    SystemTree tree = DefaultExecutors.invokeAndWait(new Callable<SystemTree>()
    {
      @Override
      public SystemTree call()
      {
        return new SystemTree(DefaultExecutors.getController(originator), roots, relatedActions);
      }
    });
    
    DefaultExecutors.showFrame(InternalFrame.FRAME_KEY_SYSTEMTREE, cmd.getTitle(), tree, cmd, InternalFrame.SIZE_SYSTEM_TREE, null);
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
