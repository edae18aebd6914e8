/*
 * Serves a web tree over a Swing DefaultTreeModel whose nodes are TreeNodeWrapper objects, each
 * holding as its user object the TreeNode that wraps it. Navigation goes TreeNode to wrapper,
 * through the model, then back to TreeNode through the user object. The view reads a
 * MyFilterableTreeModel built over the same model. Selection is stored twice: as a list of node
 * user objects, which survives reinsertion, and as a selected flag on each node. Walks that
 * collect selection stop at lazy nodes whose children are not loaded. Dotted paths are expanded by
 * matching name suffixes below the first child of the root.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.web.TreeProducer;
import com.renretec.linkserver.web.WebActionProxy;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.SessionContext;
import com.renretec.web.model.filter.MyFilterableTreeModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class Tree extends AbstractRenderable {

	public static final String FACELET = "tree-facelet.xhtml";

	private String title;
	private String icon;
	private boolean singleSelection;
	private TreeNode singleSelectedNode;

	/**
	 * User objects of selected nodes, not the nodes themselves, so selection is kept when nodes
	 * are rebuilt with the same user object.
	 */
	private final List<Object> selectedNodes = new LinkedList<Object>();
	private final DefaultTreeModel model;
	private final MyFilterableTreeModel filterableModel;
	private Context defaultContext;


	public Tree(SessionContext sessionContext, Context defaultContext) {
		super(sessionContext);
		this.defaultContext = defaultContext;
		// The root wrapper and its TreeNode point at each other: the wrapper is created first, the
		// TreeNode receives it, then becomes the wrapper's user object.
		model = new DefaultTreeModel(new TreeNodeWrapper(defaultContext, getSessionContext().getCallerController()));
		TreeNodeWrapper rootNode = (TreeNodeWrapper) model.getRoot();
		TreeNode root = new TreeNode(this, rootNode);
		rootNode.setUserObject(root);
		root.setExpanded(true);
		filterableModel = new MyFilterableTreeModel(model);
	}

	/**
	 * The model the view shows: nodes that do not match the filter text are marked filtered.
	 */
	public TreeModel getModel() {
		return filterableModel;
	}

	public String getFilterString() {
		return filterableModel.getFilterString();
	}

	public void setFilterString(String filterString) {
		filterableModel.setFilterString(filterString);
	}

	/**
	 * Expands the selected nodes and every node below them; lazy nodes load their children on the
	 * way.
	 */
	public void expandRecursivelyForSelections() {
		for (TreeNode node : getSelectionRoots()) {
			setExpandedRecursively(node, true);
		}
	}

	/**
	 * Collapses the selected nodes and every loaded node below them.
	 */
	public void collapseRecursivelyForSelections() {
		for (TreeNode node : getSelectionRoots()) {
			setExpandedRecursively(node, false);
		}
	}

	/**
	 * The selected nodes (by multiple selection, or the single selected node), found among the
	 * loaded nodes without changing their selection.
	 */
	private List<TreeNode> getSelectionRoots() {
		List<TreeNode> result = new LinkedList<TreeNode>();
		TreeNode root = getRoot();
		if (root != null) {
			collectSelected(root, result);
		}
		// Falls back to the single selected node only when no loaded node matched the selection
		// list.
		if (result.isEmpty() && singleSelectedNode != null) {
			result.add(singleSelectedNode);
		}
		return result;
	}

	private void collectSelected(TreeNode node, List<TreeNode> result) {
		if (node.getUserObject() != null && selectedNodes.contains(node.getUserObject())) {
			result.add(node);
		}
		// Stops at a lazy node with unloaded children, so collecting selection never triggers a
		// load.
		if (node instanceof LazyTreeNode && !((LazyTreeNode) node).isChildrenLoaded()) {
			return;
		}
		int childCount = getChildCount(node);
		for (int i = 0; i < childCount; i++) {
			collectSelected(getChild(node, i), result);
		}
	}

	private void setExpandedRecursively(TreeNode node, boolean expanded) {
		// Collapsing does not need children that were never loaded
		if (!expanded && node instanceof LazyTreeNode && !((LazyTreeNode) node).isChildrenLoaded()) {
			node.setExpanded(false);
			return;
		}
		int childCount = getChildCount(node);
		// A node with no children stays collapsed even when expanding.
		node.setExpanded(expanded && childCount > 0);
		for (int i = 0; i < childCount; i++) {
			setExpandedRecursively(getChild(node, i), expanded);
		}
	}

	public Context getDefaultContext() {
		return defaultContext;
	}

	@Override
	public String getHelpId() {
		return "cl_system_tree";
	}

	public void setDefaultContext(Context defaultContext) {
		this.defaultContext = defaultContext;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getFacelet() {
		return FACELET;
	}

	public boolean isSingleSelection() {
		return singleSelection;
	}

	public void setSingleSelection(boolean singleSelection) {
		this.singleSelection = singleSelection;
	}

	@Override
	public String getIcon() {
		return icon;
	}


	public TreeNode getChild(TreeNode parent, int index) {
		TreeNodeWrapper child = (TreeNodeWrapper) model.getChild(parent.getWrapper(), index);
		// Every wrapper's user object is its TreeNode, which makes this cast hold for nodes built
		// as in the constructor.
		return (TreeNode) child.getUserObject();
	}

	public int getChildCount(TreeNode node) {
		return node.getWrapper().getChildCount();
	}

	public int getIndexOfChild(TreeNode parent, TreeNode child) {
		TreeNodeWrapper parentNode = parent.getWrapper();
		TreeNodeWrapper childNode = child.getWrapper();
		return model.getIndexOfChild(parentNode, childNode);
	}

	public TreeNode getRoot() {
		TreeNodeWrapper root = (TreeNodeWrapper) model.getRoot();
		return root == null ? null : (TreeNode)root.getUserObject();
	}

	public boolean isLeaf(TreeNode node) {
		return model.isLeaf(node.getWrapper());
	}

	public synchronized void insertNodeInto(TreeNode newChild, TreeNode parent, int index) {
		model.insertNodeInto(newChild.getWrapper(), parent.getWrapper(), index);
		// Restores the new node's flag from the selection list, so a node inserted again with a
		// previously selected user object comes back selected.
		newChild.setSelected(selectedNodes.contains(newChild.getUserObject()));
	}

	public TreeNode getSingleSelectedNode() {
		return singleSelectedNode;
	}

	public void setSingleSelectedNode(TreeNode singleSelectedNode) {
		this.singleSelectedNode = singleSelectedNode;
	}

	public synchronized void removeNodeFromParent(TreeNode node) {
		model.removeNodeFromParent(node.getWrapper());
	}


	public void setRoot(TreeNode root) {
		model.setRoot(root.getWrapper());
	}

	public TreeNode[] getPathToRoot(TreeNode node) {
		TreeNodeWrapper wrapper = node.getWrapper();
		Object[] userObjectPath = wrapper.getUserObjectPath();
		TreeNode[] result = new TreeNode[userObjectPath.length];
		// The wrapper path holds the TreeNodes themselves, so they copy straight into the TreeNode
		// array.
		System.arraycopy(userObjectPath, 0, result, 0, userObjectPath.length);
		return result;
	}

	/**
	 * Matches userObjectPath[depth] by identity against the children of root, adds the hit and
	 * descends. For a path [a, b] it finds a's node, then b's node under it, and returns both
	 * without the starting root. It throws when any level has no identical child.
	 */
	protected List<TreeNode> toTreeNodePathIter(Object[] userObjectPath, TreeNode root, ArrayList<TreeNode> treeNodePath, int depth) {
		int childCount = getChildCount(root);
		for (int i = 0; i < childCount; i++) {
			TreeNode child = getChild(root, i);
			if (child.getUserObject() == userObjectPath[depth]) {
				treeNodePath.add(child);
				depth++;
				if (depth < userObjectPath.length) {
					return toTreeNodePathIter(userObjectPath, child, treeNodePath, depth);
				} else {
					return treeNodePath;
				}

			}
		}
		throw new IllegalArgumentException("No pathIn the tree");
	}

	public Object[] getUserObjectPath(TreeNode node) {
		TreeNodeWrapper wrapper = node.getWrapper();
		Object[] treeNodePath = wrapper.getUserObjectPath();
		Object[] result = new Object[treeNodePath.length];
		for (int i = 0; i < treeNodePath.length; i++) {
			// Unwraps once more, giving each node's own user object instead of the TreeNode.
			result[i] = ((TreeNode)treeNodePath[i]).getUserObject();
		}
		return result;
	}

	public TreeNode getParent(TreeNode node) {
		TreeNodeWrapper parent = (TreeNodeWrapper)node.getWrapper().getParent();
		if (parent == null) {
			return null;
		}
		return (TreeNode)parent.getUserObject();
	}

	public Set<TreeNode> getSelectedNodes() {
		LinkedHashSet<TreeNode> selectedNodes = new LinkedHashSet<TreeNode>();
		TreeNode root = getRoot();
		if (root == null) {
			return selectedNodes;
		}
		getSelectedNodesIter(selectedNodes, root);

		return selectedNodes;
	}

	private void getSelectedNodesIter(LinkedHashSet<TreeNode> selectedNodes, TreeNode node) {
		if (node.isSelectable() && node.isSelected()) {
			selectedNodes.add(node);
			// Collecting clears each found node's flag, so a second call with no new selection
			// returns an empty set; the selection list itself is left unchanged.
			node.setSelected(false);
		}

		if (node instanceof LazyTreeNode) {
			LazyTreeNode lazy = (LazyTreeNode)node;

			if (!lazy.isChildrenLoaded()) {
				return;
			}
		}

		int childCount = getChildCount(node);

		for (int i = 0; i < childCount; i++) {
			TreeNode child = getChild(node, i);
			getSelectedNodesIter(selectedNodes, child);
		}
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}


	public void expandPath(String path, boolean includingLast, boolean selectLast) {
		// Splits the path on '.' into one name per level.
		List<String> contexts = StringUtils.split(path, ".".charAt(0));

		if (contexts.size() == 0) {
			return;
		}

		// Can be null when the first child is not the root context; nothing is expanded then.
		TreeNode parent = getLinkServerNode();

		if (parent == null) {
			return;
		}

		// A path of just the start node's context name only selects that node, when asked to.
		if ((contexts.size() == 1) && contexts.get(0).equals(parent.getWrapper().getContextName())) {
			if (selectLast) {
				parent.setSelected(true);
				setSingleSelectedNode(parent);
			}

			return;
		}

		for (int next = 0; next < contexts.size(); next++) {
			// The first child whose name ends with the segment wins, so child order decides
			// between several suffix matches. A missing segment stops the walk with earlier levels
			// already expanded.
			TreeNode nextNode = findNodeByName(parent, contexts.get(next));

			if (nextNode == null) {
				return;
			}

			nextNode.setExpanded(true);

			if (next == (contexts.size() - 1)) {
				// The last node is expanded like the others and then collapsed again unless
				// includingLast is set.
				if (!includingLast) {
					nextNode.setExpanded(false);
				}

				if (selectLast) {
					nextNode.setSelected(true);
					setSingleSelectedNode(nextNode);
				}
			}

			parent = nextNode;
		}
	}

	public TreeNode findNodeByName(TreeNode parent, String name) {
		getChildCount(parent);

		for (int i = 0; i < getChildCount(parent); i++) {
			TreeNode child = getChild(parent, i);
			// Child user objects are cast to String here, so this lookup expects name strings as
			// user objects.
			if (((String)child.getUserObject()).endsWith(name)) {
				return child;
			}
		}

		return null;
	}

	public TreeNode getLinkServerNode() {
		// Only the first child of the root is checked; any other kind of context gives null.
		TreeNode node = getChild(getRoot(), 0);
		CallerController caller = sessionContext.getCallerController();

		Context ctx = TreeProducer.getContextByNode(node, caller);

		if (ctx instanceof RootContext) {
			return node;
		}

		return null;
	}

	public void selectNode(TreeNode treeNode) {
		// Toggles membership, then sets the node's flag from the result, so the flag always
		// matches the list after this call.
		if (!selectedNodes.contains(treeNode.getUserObject())) {
			selectedNodes.add(treeNode.getUserObject());
		} else {
			selectedNodes.remove(treeNode.getUserObject());
		}
		treeNode.setSelected(selectedNodes.contains(treeNode.getUserObject()));
	}

	public ActionMenu getMultipleNodeContextMenu() {
		// The shared menu is only offered for two or more selected nodes; fewer gives null.
		if (selectedNodes.size() < 2) {
			return null;
		}

		CallerController caller = sessionContext.getCallerController();
		List<Context> contexts = new LinkedList<Context>();

		for (Object userObject : selectedNodes) {
			// Each stored user object is used as a context name to resolve its server context.
			ServerContext ctx = TreeProducer.getContextByNodeName((String)userObject, caller);
			contexts.add(ctx);
		}

		ActionMenu menu = new ActionMenu();

		Set<WebActionProxy> proxies = ActionHelper.getOperations(contexts, null, true, caller);

		String defaultAction = null;
		for (WebActionProxy prx : proxies) {
			// When several proxies are marked default, the last one in the set's iteration order
			// becomes the menu default.
			if (prx.isDefaultAction()) {
				defaultAction = prx.getActionName();
			}

			menu.addAction(prx);
		}

		if (defaultAction != null) {
			menu.setDefaultAction(defaultAction);
		}

		return menu;
	}

	public void emptySelection() {
		selectedNodes.clear();
		// Clears the list first, then resets every node's flag through a full walk from the root.
		deselectNodes(getRoot());
	}

	private void deselectNodes(TreeNode startNode) {
		startNode.setSelected(false);

		for (int i = 0; i < getChildCount(startNode); i++) {
			deselectNodes(getChild(startNode, i));
		}
	}

	public boolean isNodeSelected(TreeNode treeNode) {
		return selectedNodes.contains(treeNode.getUserObject());
	}
}
