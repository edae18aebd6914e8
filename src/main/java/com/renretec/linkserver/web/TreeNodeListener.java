/*
 * Maps contexts to the tree nodes that show them and turns context events into tree refresh
 * notifications through the TreeProducer. Nodes are registered with addNode. handle resolves the
 * event's context path through the server context manager, finds the registered nodes, and fires
 * structure or node changes on each depending on the event name. A session listener added in the
 * constructor runs at logout. It unregisters this listener's masks on every registered context and
 * empties the map.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.web.SessionContext;
import com.renretec.web.SessionEvent;
import com.renretec.web.SessionListener;
import com.renretec.web.model.TreeNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is used to listen the events that affect nodes of a tree.
 *
 * @see TreeProducer
 */
public class TreeNodeListener extends WebContextEventListener {
    private final TreeProducer treeProducer;

    /**
     * Each context maps to a set, so one context can back several nodes and adding the same node
     * twice keeps a single entry.
     */
    private final HashMap<Context, Set<TreeNode>> nodeMap = new HashMap<Context, Set<TreeNode>>();

    public TreeNodeListener(TreeProducer treeProducer, SessionContext sessionContext) {
        super(sessionContext);
        
        this.treeProducer = treeProducer;
        
        sessionContext.getWebDesktop().addSessionListener(new SessionListener() {
            @Override
            public void authenticationRequested(SessionEvent event) {
            }
            
            @Override
            public void sessionCreated(SessionEvent event) {
            }
            
            @Override
            public void userLogout(SessionEvent event) {
                // For each registered context path, unregisters this listener from the
                // visibleChildAdded, visibleChildRemoved, visibleInfoChanged and infoChanged
                // masks.
                for (Context ctx: nodeMap.keySet()) {
                    sessionContext.removeMaskListener(ctx.getPath(), "visibleChildAdded", TreeNodeListener.this);
                    sessionContext.removeMaskListener(ctx.getPath(), "visibleChildRemoved", TreeNodeListener.this);
                    sessionContext.removeMaskListener(ctx.getPath(), "visibleInfoChanged", TreeNodeListener.this);
                    sessionContext.removeMaskListener(ctx.getPath(), "infoChanged", TreeNodeListener.this);
                }

                nodeMap.clear();
            }
        });
    }

    public void addNode(Context ctx, TreeNode node) {
        if (ctx == null) {
            throw new NullPointerException();
        }
        if (node == null) {
            throw new NullPointerException();
        }

        // Creates the set on first use for a context; later calls add to the existing set.
        if (nodeMap.get(ctx) == null) {
            nodeMap.put(ctx, new HashSet<TreeNode>());
        }

        nodeMap.get(ctx).add(node);
    }

    @Override
    public void handle(Event event) throws EventHandlingException {
        // The event carries a context path, which is resolved with this listener's caller
        // controller; if no nodes are registered under the resolved context, the event is ignored.
        ServerContext context = getContext(event.getContext());
        
        if (nodeMap.get(context) == null) {
            return;
        }

        // Iterates a copy of the set, so nodes added to it while notifications fire do not disturb
        // this loop.
        List<TreeNode> nodes = new LinkedList<TreeNode>(nodeMap.get(context));
        
        for (TreeNode treeNode : nodes) {

        if (treeNode == null) {
            Logger.getLogger("ag.web").error("No suitable node for context" + context.getPath());
            return;
        }

        // A child being added fires a structure change for the node's subtree followed by a change
        // of the node itself.
        if ("visibleChildAdded".equals(event.getName())) {
            treeProducer.fireStrucureChanged(treeNode.getPath());
            treeProducer.fireNodeChanged(treeNode.getPath());
        } else if ("visibleChildRemoved".equals(event.getName())) {
            // A removed child triggers a structure change only when the context has a parent, so a
            // removal reported on a context without a parent fires nothing.
            if (context != null) {
                ServerContext parentContext = (ServerContext) context.getParent();

                if (parentContext != null) {
                    treeProducer.fireStrucureChanged(treeNode.getPath());
                }
            }
        } else {
            // Any other event name, such as visibleInfoChanged or infoChanged, only refreshes the
            // node itself.
            treeProducer.fireNodeChanged(treeNode.getPath());
        }
        }
    }

    private ServerContext getContext(String context) {
        return Server.getContextManager().get(context, getCallerController());
    }
}
