/*
 * Holds the mutable options for the entity selector: owner window, context manager, the root,
 * default and expanded contexts, context types, display flags, selection mode and a filter. The
 * no-argument enablers return this so calls can be chained, and they only turn a flag on. The
 * boolean setters can set either value but return nothing. clone gives a copy whose context type
 * list is separate while every other reference is shared.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.Reference;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

public class Parameters implements Cloneable
{
	private final Window owner;
	private final ContextManager contextManager;
	/**
	 * Starts as the context manager's root and can be replaced later; NodeExpander resolves
	 * context paths against it.
	 */
	private Context rootContext;
	/**
	 * Stays null until set; clone copies the list only when it is non-null.
	 */
	private List<String> contextTypes = null;
	private Context defaultContext = null;
	/**
	 * NodeExpander matches added nodes against this context's path to decide which to expand and
	 * which to select.
	 */
	private Context expandedContext = null;
	private boolean showChildren = false;
	private boolean allowMasks = false;
	private boolean showVars = false;
	private boolean showFuncs = false;
	private boolean showEvents = false;
	private boolean showFields = false;
	/**
	 * False by default, meaning multiple selection.
	 */
	private boolean singleSelection = false;
	private boolean showActions = false;
	private boolean showHidden = false;
	private boolean showNullGroup = false;
	private Reference expandedReference = null;
	
	/**
	 * A fresh filter per instance, but a clone refers to the same filter object as the original.
	 */
	private EntitySelectorFilter filter = new EntitySelectorFilter();
	
	public Parameters(Window owner, ContextManager contextManager)
	{
		this.owner = owner;
		this.contextManager = contextManager;
		// contextManager is dereferenced here, so a null manager fails at construction.
		rootContext = contextManager.getRoot();
	}
	
	public Window getOwner()
	{
		return owner;
	}
	
	public ContextManager getContextManager()
	{
		return contextManager;
	}
	
	public Context getRootContext()
	{
		return rootContext;
	}
	
	public void setRootContext(Context rootContext)
	{
		this.rootContext = rootContext;
	}
	
	public List<String> getContextTypes()
	{
		return contextTypes;
	}
	
	public Parameters setContextTypes(List<String> contextTypes)
	{
		this.contextTypes = contextTypes;
		return this;
	}
	
	public Context getDefaultContext()
	{
		return defaultContext;
	}
	
	public Parameters setDefaultContext(Context defaultContext)
	{
		this.defaultContext = defaultContext;
		return this;
	}
	
	public Context getExpandedContext()
	{
		return expandedContext;
	}
	
	public Parameters setExpandedContext(Context expandedContext)
	{
		this.expandedContext = expandedContext;
		return this;
	}
	
	public boolean isShowChildren()
	{
		return showChildren;
	}
	
	/**
	 * Like the other no-argument enablers this only sets the flag to true; use
	 * setShowChildren(false) to turn it off.
	 */
	public Parameters showChildren()
	{
		this.showChildren = true;
		return this;
	}
	
	public boolean isAllowMasks()
	{
		return allowMasks;
	}
	
	public Parameters allowMasks()
	{
		this.allowMasks = true;
		return this;
	}
	
	public boolean isShowVars()
	{
		return showVars;
	}
	
	public Parameters showVars()
	{
		this.showVars = true;
		return this;
	}
	
	public boolean isShowFuncs()
	{
		return showFuncs;
	}
	
	public Parameters showFuncs()
	{
		this.showFuncs = true;
		return this;
	}
	
	public boolean isShowEvents()
	{
		return showEvents;
	}
	
	public Parameters showEvents()
	{
		this.showEvents = true;
		return this;
	}
	
	public boolean isShowFields()
	{
		return showFields;
	}
	
	public Parameters showFields()
	{
		this.showFields = true;
		return this;
	}
	
	public boolean isSingleSelection()
	{
		return singleSelection;
	}
	
	public Parameters singleSelection()
	{
		this.singleSelection = true;
		return this;
	}
	
	/**
	 * Undoes singleSelection by clearing the same flag.
	 */
	public Parameters multipleSelection()
	{
		this.singleSelection = false;
		return this;
	}
	
	public boolean isShowActions()
	{
		return showActions;
	}
	
	public Parameters showActions()
	{
		this.showActions = true;
		return this;
	}
	
	public boolean isShowHidden()
	{
		return showHidden;
	}
	
	public Parameters showHidden()
	{
		this.showHidden = true;
		return this;
	}
	
	public boolean isShowNullGroup()
	{
		return showNullGroup;
	}
	
	public Parameters showNullGroup()
	{
		this.showNullGroup = true;
		return this;
	}
	
	/**
	 * Unlike the enablers this setter returns void, so it cannot be chained.
	 */
	public void setShowChildren(boolean showChildren)
	{
		this.showChildren = showChildren;
	}
	
	public void setAllowMasks(boolean allowMasks)
	{
		this.allowMasks = allowMasks;
	}
	
	public void setShowVars(boolean showVars)
	{
		this.showVars = showVars;
	}
	
	public void setShowFuncs(boolean showFuncs)
	{
		this.showFuncs = showFuncs;
	}
	
	public void setShowEvents(boolean showEvents)
	{
		this.showEvents = showEvents;
	}
	
	public void setShowFields(boolean showFields)
	{
		this.showFields = showFields;
	}
	
	public void setShowActions(boolean showActions)
	{
		this.showActions = showActions;
	}
	
	public void setShowHidden(boolean showHidden)
	{
		this.showHidden = showHidden;
	}
	
	public void setShowNullGroup(boolean showNullGroup)
	{
		this.showNullGroup = showNullGroup;
	}
	
	public Reference getExpandedReference()
	{
		return expandedReference;
	}
	
	public void setExpandedReference(Reference expandedReference)
	{
		this.expandedReference = expandedReference;
	}
	
	public EntitySelectorFilter getFilter()
	{
		return filter;
	}
	
	public Parameters setFilter(EntitySelectorFilter filter)
	{
		this.filter = filter;
		return this;
	}
	
	@Override
	protected Parameters clone() throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly, so contexts, the reference and the filter are
		// shared with the original.
		Parameters clone = (Parameters) super.clone();
		
		if (contextTypes != null)
		{
			// A new list, so adding or removing types on one instance does not change the other.
			clone.contextTypes = new ArrayList<String>(contextTypes);
		}
		return clone;
	}
}
