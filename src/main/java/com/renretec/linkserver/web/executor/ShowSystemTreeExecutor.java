/*
 * Builds a context tree for the roots named in a command and docks it in the right frame of the
 * session's dashboard. Root names are resolved through the server's context manager using the
 * session's caller, and TreeUIProducer turns the TreeProducer model into a Tree. All UI changes
 * happen inside a rendering session that is always committed.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.TreeProducer;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.controller.Dashboard;
import com.renretec.web.model.Tree;
import com.renretec.web.visualization.tree.TreeUIProducer;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ShowSystemTreeExecutor extends WebExecutor
{
	public ShowSystemTreeExecutor()
	{
		super("showSystemTree");
	}
	
	@Override
	public ActionResponse execute(ActionCommand cmd)
	{
		GenericActionCommand gcmd = (GenericActionCommand) cmd;
		
		List<Object> roots = new LinkedList<Object>();
		boolean singleSelection = false;
		
		// Each record of the "roots" table names one context; names that do not resolve for this
		// caller are skipped, so the tree may be built with an empty root list.
		for (DataRecord rec : gcmd.getParameters().rec().getDataTable("roots"))
		{
			String root = rec.getString("root");
			ServerContext rootContext = Server.getContextManager().get(root, getSessionContext().getCallerController());
			if (rootContext != null)
				roots.add(rootContext);
		}
		
		Set<String> contextTypes = null;
		// Paired with commitRenderingSession in the finally block, so the rendering session is
		// committed even when building or showing the tree throws.
		getSessionContext().startRenderingSession("showSystemTreee");
		try{
		TreeProducer treeModelProvider = new TreeProducer(getSessionContext(), true, true, false, false, contextTypes, null);
		TreeUIProducer treeUIProducer = new TreeUIProducer(getSessionContext(), treeModelProvider, true, roots, null);
		
		final Tree tree = treeUIProducer.execute();
		
		tree.setTitle(gcmd.getTitle());
		tree.setSingleSelection(false);
		
		getSessionContext().lockAndExecute(new Runnable()
		{
			@Override
			public void run()
			{
				// Inserted at position 0 of the right frame of the session's dashboard, under the
				// session lock.
				getSessionContext().getFrameModel().getDashboard(null).addTable(Dashboard.Constraints.RIGHT_FRAME, tree, 0);
			}
		});
		getSessionContext().render();
		}finally {
			getSessionContext().commitRenderingSession();
		}
		
		// Returns right after rendering; the tree stays on the dashboard independently of this
		// command.
		return new GenericActionResponse(null, false, cmd.getRequestId());
	}
	
}
