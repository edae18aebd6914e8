/*
 * Fills one entity tree node with children on whatever thread runs it, reading all settings from
 * the selector's current Parameters. The run method marks the node as being updated. It may
 * rebuild child nodes from the node's own children through the nodeCreator and nodeAdder
 * callbacks. For type 1 nodes it then lists the entities of the matching context, groups them with
 * EntityGroupHelper.buildGroupTree and inserts the grouped tree. The being-updated flag is cleared
 * on both success and failure, and the path can be expanded at the end.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreePath;

public class NodeExpander implements Runnable
{
	
	private final EntitySelector selector;
	private final EntityNode node;
	private final boolean autoExpand;
	private final EntitySelectorHelper.NodeFactory nodeCreator;
	private final EntitySelectorHelper.NodeAdder nodeAdder;
	
	/**
	 * Both callbacks capture parentNode: nodeCreator builds a child and inserts it into the model
	 * at once, and nodeAdder finishes that child once it has been created.
	 */
	NodeExpander(EntitySelector entitySelector, EntityNode parentNode, boolean autoExpand) {
		this.selector = entitySelector;
		this.node = parentNode;
		this.autoExpand = autoExpand;
		
		this.nodeCreator = new EntitySelectorHelper.NodeFactory()
		{
			
			@Override
			public Object createNode(Object userObject)
			{
				EntityNode node = EntityNode.createAutoEntityNode(userObject, parentNode, getParameters().getDefaultContext(), true);
				selector.insertNodeInto(node, parentNode);
				return node;
			}
		};
		
		this.nodeAdder = new EntitySelectorHelper.NodeAdder()
		{
			
			@Override
			public void addNode(Object node)
			{
				EntityNode newNode = (EntityNode) node;
				EntityObject entityObject = newNode.getEntityObject();
				// The entity object is initialized before nodeChanged, so the refresh shows the
				// initialized state.
				entityObject.initialize();
								
				selector.nodeChanged(newNode);
				
				// Strips one leading dot so the path can be matched against the expanded context
				// path, e.g. ".a.b" becomes "a.b", which prefixes "a.b.c" and so expands the new
				// node.
				String base = newNode.getContextPath().startsWith(".") ? newNode.getContextPath().substring(1) : newNode.getContextPath();
				
				if (selector.isDefaultContextExpansion() && getParameters().getExpandedContext() != null && getParameters().getExpandedContext().getPath().length() > 0 && getParameters().getExpandedContext().getPath().startsWith(base))
				{
					if (newNode.isRelative())
					{
						// Reaching a relative node turns default expansion off, so nodes added
						// later no longer pass this check.
						selector.setDefaultContextExpansion(false);
					}
					
					selector.expandNode(newNode, true);
				}
				
				if (Util.equals(newNode.getContextPath(), "." + getParameters().getExpandedContext()))
				{
					selector.selectNode(newNode);
				}
			}
		};
	}
	
	@Override
	public void run()
	{
		// A null node returns at once, so no auto-expand happens either.
		if (node == null)
		{
			return;
		}
		node.setBeingUpdated(true);
		try
		{
			Context con = null;
			// con stays null for other types, which makes entityNodes return an empty collection
			// so only the children built in showChildNodesIfNeeded remain.
			if (node.getEntityObject().getType() == 1)
			{
				con = getParameters().getRootContext().get(((Context) node.getEntityObject().getUserObject()).getPath());
			}
			showChildNodesIfNeeded();
			
			Collection<AbstractEntityNode> entityNodes = entityNodes(con);
			
			EntityGroupInfo<AbstractEntityNode> entityGroupNodesInfo = EntityGroupHelper.buildGroupTree(entityNodes, false, true);
			
			fillNodeWithGroupedChildren(node, entityGroupNodesInfo);
			
			// Initialized is set only on success, but the being-updated flag is cleared on both
			// paths.
			node.setInitialized(true);
			node.setBeingUpdated(false);
			
			selector.nodeChanged(node);
		} catch (Exception ex)
		{
			node.setBeingUpdated(false);
			
			Log.ENTITYSELECTOR.warn("Error updating context tree", ex);
		}
		
		// Runs after a failure too, expanding whatever children were inserted before the
		// exception.
		if (autoExpand)
		{
			selector.expandPath(new TreePath(selector.getModel().getPathToRoot(node)));
		}
	}
	
	/**
	 * Builds one node per entity with its fields added, but does not insert them;
	 * fillNodeWithGroupedChildren places them once grouping is known.
	 */
	private Collection<AbstractEntityNode> entityNodes(Context con) throws ContextException
	{
		Collection<AbstractEntityNode> entityNodes = new LinkedList<>();
		
		if (con != null)
		{
			List<Comparable> entities = EntitySelectorHelper.getEntitiesListForContext(con, null, getParameters(), con.isProxy());
			
			for (Comparable entity : entities)
			{
				EntityNode entityNode = EntityNode.createAutoEntityNode(entity, node, getParameters().getDefaultContext(), false);
				selector.addFields(entityNode);
				entityNodes.add(entityNode);
			}
		}
		return entityNodes;
	}
	
	/**
	 * Recursive: direct entities go under rootNode first, then one group node per non-empty
	 * subgroup, each filled completely before it is inserted.
	 */
	private void fillNodeWithGroupedChildren(AbstractEntityNode rootNode, EntityGroupInfo<AbstractEntityNode> rootGroupInfo)
	{
		
		for (AbstractEntityNode entityNode : rootGroupInfo.getEntities())
		{
			selector.insertNodeInto(entityNode, rootNode);
		}
		
		for (EntityGroupInfo<AbstractEntityNode> subgroupsInfo : rootGroupInfo.getSubgroups())
		{
			
			if ((subgroupsInfo.getEntities().size() > 0) || (subgroupsInfo.getSubgroups().size() > 0))
			{
				AbstractEntityNode groupNode = EntityNode.createAutoEntityNode(subgroupsInfo, node, getParameters().getDefaultContext(), false);
				
				groupNode.getEntityObject().setDescription(subgroupsInfo.getName());
				groupNode.getEntityObject().setIcon(ResourceManager.getImageIcon("st_group"));
				
				fillNodeWithGroupedChildren(groupNode, subgroupsInfo);
				
				selector.insertNodeInto(groupNode, rootNode);
			}
		}
	}
	
	protected void showChildNodesIfNeeded()
	{
		// Existing children are removed first for these nodes, so a repeated run rebuilds them
		// instead of adding them again.
		if (node.getEntityObject().getType() == 1 || node.isDynamicFormat())
		{
			selector.removeAllChildren(node);
		}
		
		Parameters parameters = getParameters();
		
		if (parameters.isShowChildren())
		{
			// Group nodes are allowed only when masks are on and the node is not of type 6.
			boolean addGroupNode = parameters.isAllowMasks() && node.getEntityObject().getType() != 6;
			
			List<Object> children = new ArrayList<>(node.getChildren(parameters.getContextManager()));
			
			if (Log.ENTITYSELECTOR.isDebugEnabled())
			{
				Log.ENTITYSELECTOR.debug("Children of " + node + ": " + children);
			}
			// The null group is suppressed unless showNullGroup is set, hence the negation.
			EntitySelectorHelper.createChildNodes(children, nodeCreator, nodeAdder, addGroupNode, !parameters.isShowNullGroup(), false);
		}
		
	}
	
	/**
	 * Read through the selector on each call, so changes to its parameters take effect in the next
	 * run.
	 */
	private Parameters getParameters()
	{
		return selector.getParameters();
	}
}
