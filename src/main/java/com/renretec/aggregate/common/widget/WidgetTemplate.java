/*
 * Models a widget as a root panel tree plus button groups, bindings and named scripts, and keeps
 * these parts in step through property change events. A container listener sits on the root panel
 * and is re-attached across the whole component list whenever a child is added, so components
 * added later report their own additions too. Every binding edit passes through addNewBinding,
 * which assigns or de-duplicates ids and shares activators between bindings of the same function.
 * The caller then fires a "bindings" change on each affected component from before and after
 * snapshots, and an "allBindings" change on the root panel. A per-instance button group listener
 * keeps toggle buttons' values, texts, selection and group id matched to their group.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.BindingUtils;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WToggleButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.list.UnmodifiableList;

public class WidgetTemplate extends WComponent {
	
	public static final String V_BINDINGS = "bindings";
	public static final String V_SCRIPTS = "scripts";

	@SuppressWarnings("unused")
	public static WidgetTemplate createEmptyWidget() {//NOSONAR
		WidgetTemplate widget = new WidgetTemplate();
		WRootPanel root = new WRootPanel("");
		widget.setRootPanel(root);

		return widget;
	}

	private WRootPanel rootPanel;
	
	// Keeps the container listener attached to every component of the tree
	private final PropertyChangeListener containerListener = new CollectionListenerAdapter(new CollectionChangeListener()
	{
		@Override
		public void collectionElementAdded(CollectionElementAddedEvent event)
		{
		    if ("children".equals(event.getPropertyName()))
		    {
		    	// Re-attaching to every listed component, not only the new child, also reaches
		    	// components nested inside a newly added container.
		    	WComponetRelationsProvider.containerGotNewChild(event, WidgetTemplate.this);
		    	
		    	for (WComponent wc : getFullComponentList())
		    	{
		    		// Removing before adding keeps a component that already has the listener from
		    		// getting a second registration.
		    		wc.removePropertyChangeListener(containerListener);
		    		wc.addPropertyChangeListener(containerListener);
		    	}
		    }
		 }
		
		@Override
		public void collectionElementRemoved(CollectionElementRemovedEvent event)
		{
		    if ("children".equals(event.getPropertyName()))
		    {
		    	// The removed value is the wrapper holding the component and its constraints, so
		    	// the listener is detached from the wrapped component itself.
		    	WContainer.ComponentWithConstrants cwc = (WContainer.ComponentWithConstrants)event.getOldValue();
		    	
		    	cwc.getComponent().removePropertyChangeListener(containerListener);
		    }
		 }
	});

	private List<WButtonGroup> buttonGroups = new LinkedList<WButtonGroup>();

	private List<ExtendedBinding> bindings = new LinkedList<ExtendedBinding>();
	private Map<String, String> scripts = new LinkedHashMap<String, String>();

	/**
	 * Joined with the script name in getScriptClassName to form a script class name.
	 */
	private String uniqueScriptPrefix = "";
	
	public WidgetTemplate()
	{
		// Goes through setRootPanel rather than assigning the field, so the container listener
		// gets attached to the default panel.
		super("widget", "widget", null, null, null, null);

		setRootPanel(new WRootPanel());
		
		// Registered here and removed in close.
		addPropertyChangeListener(WComponetRelationsProvider.buttonGroupsCollectionListener);
	}
	
	@Override
	public int getHeight()
	{
		// Callers must not read the height; setHeight still delegates to the superclass.
		throw new IllegalStateException("This component has no height property");
	}

	@Override
	public int getWidth()
	{
		return super.getWidth();
	}

	@Override
	public void setHeight(int height)
	{
		super.setHeight(height);
	}

	@Override
	public void setWidth(int width)
	{
		super.setWidth(width);
	}
	public List<ExtendedBinding> getBindings()
	{
		// A read-only view that reflects later changes to the live list; writing through it throws
		// UnsupportedOperationException, so edits must go through addBinding, removeBinding or
		// changeBindingSet.
		return UnmodifiableList.decorate(bindings);
	}

	public WRootPanel getRootPanel()
	{
		return rootPanel;
	}

	public void setRootPanel(WRootPanel rootPanel)
	{
		// The root panel is always stored with an empty name, whatever name it arrived with.
		if (!"".equals(rootPanel.getName()))
			rootPanel.setName("");

		WRootPanel oldPanel = this.rootPanel;
		this.rootPanel = rootPanel;

		if (oldPanel != null)
		{
			oldPanel.removePropertyChangeListener(containerListener);
		}

		rootPanel.addPropertyChangeListener(containerListener);
		// The old value is null on the first call, made from the constructor.
		firePropertyChange("rootPanel", oldPanel, rootPanel);
	}

	/**
	 * Null names and names already present are ignored, so group names stay unique; a new group
	 * gets the button group listener and the added event reports index 0.
	 */
	public void addButtonGroup(String buttonGroup) {
		//check
		if (buttonGroup == null)
			return;

		for (WButtonGroup bg : buttonGroups)
			if (bg.getName().equals(buttonGroup))
				return;

		//add
		WButtonGroup bg = new WButtonGroup(buttonGroup);
		buttonGroups.add(bg);
		addButtonGroupListener(bg);
		fireCollectionElementAddedEvent("buttonGroups", bg, 0);
	}

	public void addButtonGroupListener(WButtonGroup bg) {
		bg.addPropertyChangeListener(buttonGroupListener);
	}

	public void removeButtonGroup(String buttonGroup) {
		//find
		WButtonGroup victim = null;
		for (WButtonGroup bg : buttonGroups)
			if (bg.getName().equals(buttonGroup))
				victim = bg;

		if (victim == null)
			return;

		//remove
		buttonGroups.remove(victim);
		victim.removePropertyChangeListener(buttonGroupListener);
		fireCollectionElementRemovedEvent("buttonGroups", victim, 0);
	}

	public List<WButtonGroup> getButtonGroups() {
		// The live list: adding to it directly skips the listener and the event that
		// addButtonGroup provides.
		return buttonGroups;
	}

	/**
	 * Lists the root panel's subtree first and then the button groups, so name lookups over this
	 * list find tree components before groups.
	 */
	public List<WComponent> getFullComponentList() {
		List<WComponent> list = new LinkedList<WComponent>();
		if (getRootPanel() != null)
			list.addAll(getChildComponentList(getRootPanel()));
		list.addAll(getButtonGroups());

		return list;
	}

	/**
	 * Depth first, each container before its children, skipping WEmptyComponent; a root holding
	 * panel P, which holds button B and label L, yields [root, P, B, L].
	 */
	private List<WComponent> getChildComponentList(WContainer comp) {
		List<WComponent> fullList = new LinkedList<WComponent>();

		fullList.add(comp);

		for (WComponent child : comp.getChildren()) {
			if (!(child instanceof WEmptyComponent)) { //TODO: remove need to check this

				if (child instanceof WContainer)
					fullList.addAll(getChildComponentList((WContainer) child));
				else
					fullList.add(child);
			}
		}

		return fullList;
	}

	public WidgetTemplate getWidget() {
		return this;
	}

	/**
	 * Returns the names of components whose bindings changed. By the time a SyntaxErrorException
	 * is rethrown, the id may already have been assigned and a duplicate removed, but the binding
	 * itself is not yet in the list.
	 */
	private Set<String> addNewBinding(ExtendedBinding bg, int index) {//NOSONAR
		// checking unique binding id if it exists
		if (bg.getBinding().getId() == null) {
			long id = ExpressionUtils.generateBindingId();
			bg.getBinding().setId(id);
		}
		else {
			// A binding that already carries an id replaces any existing binding that
			// getDuplicateIDBinding reports as a duplicate of that id.
			ExtendedBinding db = WBindingUtils.getDuplicateIDBinding(bindings, bg.getBinding());

			if (db != null) {
				bindings.remove(db);
				Log.WIDGETS.warn("Binding '" + db.toString() + "' removed because of duplicate '"
						+ "bindingId" + "' field value");
			}
		}

		Set<String> relatedComponents = new HashSet<String>();

		try {
			// Activator sharing applies only to function bindings whose reference schema is not
			// "form".
			if (!"form".equals(bg.getBinding().getReference().getSchema())) {
				Reference fRef = BindingUtils.isFunctionBinding(bg.getBinding(), null);
				if (fRef != null) {
					List<ExtendedBinding> fbgs = WBindingUtils.getFunctionBindings(fRef, bindings);
					// Without its own activator, the new binding takes the first activator found
					// among bindings of the same function. With one, it hands it to each of those
					// bindings that lacks one, and their components count as changed too.
					if (bg.getEvaluationOptions().getActivator() == null) {
						for (ExtendedBinding fb : fbgs)
							if (fb.getEvaluationOptions().getActivator() != null) {
								bg.getEvaluationOptions().setActivator(fb.getEvaluationOptions().getActivator());
								break;
							}
					}
					else {
						for (ExtendedBinding fb : fbgs)
							if (fb.getEvaluationOptions().getActivator() == null) {
								fb.getEvaluationOptions().setActivator(bg.getEvaluationOptions().getActivator());
								relatedComponents.addAll(WBindingUtils.getComponentsRelatedToBinding(fb));
							}
					}
				}
			}

			relatedComponents.addAll(WBindingUtils.getComponentsRelatedToBinding(bg));

			// An index of -1 appends; changeBindingSet passes an index to keep a replaced binding
			// in its old position.
			if (index != -1)
				bindings.add(index, bg);
			else
				bindings.add(bg);

			return relatedComponents;
		}
		catch (SyntaxErrorException ex) {
			throw new IllegalArgumentException("Failed to add binding: '" + bg + "' : " + ex.getMessage(), ex);
		}
	}

	public void addBinding(Binding binding, EvaluationOptions eOpts) {
		addBinding(new ExtendedBinding(binding, eOpts));
	}

	public void addBinding(String reference, String expression, boolean startup, boolean event) {
		addBinding(new ExtendedBinding(new Binding(new Reference(reference), new Expression(expression)),
				new EvaluationOptions(startup, event, 0L)));
	}

	public void addBinding(String reference, String expression, boolean startup, String activator) {
		addBinding(new ExtendedBinding(new Binding(new Reference(reference), new Expression(expression)),
				new EvaluationOptions(startup, activator)));
	}

	public void addBinding(ExtendedBinding bg) {
		// The snapshot is taken before addNewBinding may drop a duplicate, so each component's old
		// list still contains it.
		List<ExtendedBinding> oldBgs = new LinkedList<ExtendedBinding>(bindings);
		Set<String> relatedComponents = addNewBinding(bg, -1);

		if (relatedComponents == null) //nothing to do here
			return;

		fireCollectionElementAddedEvent(V_BINDINGS, bg, 0);

		try {
			for (String comp : relatedComponents) {
				WComponent wc = WidgetUtils.getComponentByName(this, comp);
				if (wc != null) {
					List<ExtendedBinding> newValue = WBindingUtils.getBindingsRelatedToComponent(bindings, comp);
					List<ExtendedBinding> oldValue = WBindingUtils.getBindingsRelatedToComponent(oldBgs, comp);
					
					wc.firePropertyChange(V_BINDINGS, oldValue, newValue);
				}
			}
		}
		catch (SyntaxErrorException ex) {
			throw new IllegalStateException("Failed to fire bindings changed event: " + ex.getMessage(), ex);
		}
		// Fired after the per-component events, with the snapshot and the live list as old and new
		// values.
		getRootPanel().firePropertyChange("allBindings", oldBgs, bindings);
	}

	public void removeBindings(Collection<? extends ExtendedBinding> set) {
		for (ExtendedBinding b : set)
			removeBinding(b);
	}

	public void removeBinding(ExtendedBinding b) {
		List<ExtendedBinding> oldBgs = new LinkedList<ExtendedBinding>(bindings);
		// Related components are computed before removal, while the binding is still listed.
		Set<String> relatedComponents = WBindingUtils.getComponentsRelatedToBinding(b);

		bindings.remove(b);
		fireCollectionElementRemovedEvent(V_BINDINGS, b, 0);

		for (String comp : relatedComponents) {
			try {
				List<ExtendedBinding> newBindings = WBindingUtils.getBindingsRelatedToComponent(bindings, comp);
				List<ExtendedBinding> oldBindings = WBindingUtils.getBindingsRelatedToComponent(oldBgs, comp);

				WComponent component = WidgetUtils.getComponentByName(this, comp);
				if (component != null)
					component.firePropertyChange(V_BINDINGS, oldBindings, newBindings);
			}
			catch (SyntaxErrorException ex) {
				throw new IllegalArgumentException("Failed to inform related components about binding '" + b.toString()
						+ "' removed: " + ex.getMessage(), ex);
			}
		}
		
		getRootPanel().firePropertyChange("allBindings", oldBgs, bindings);
	}

	/**
	 * An existing name has its script replaced, and the added event still fires.
	 */
	public void addScript(String name, String script) {
		if (WidgetConstants.hasInvalidResourceID(name))
			throw new IllegalArgumentException("Invalid script name '" + name + "'");

		this.scripts.put(name, script);
		this.fireCollectionElementAddedEvent(V_SCRIPTS, name, 0);
	}

	/**
	 * Bindings in oldSet whose id matches a new binding are updated in place, other bindings in
	 * oldSet are removed, and the rest are added. For old ids {1,2} and new ids {2, null}: the
	 * null id gets a fresh id X, 1 goes to removed and 2 to updated; 2 is re-added, at its old
	 * index when saveOrder is set, X is appended, and 1 is dropped.
	 */
	public void changeBindingSet(Collection<? extends ExtendedBinding> oldSet, List<? extends ExtendedBinding> newBindings, boolean saveOrder)//NOSONAR
			throws ContextException {
		List<ExtendedBinding> oldBindings = new LinkedList<ExtendedBinding>(bindings);

		Set<Long> removed = new HashSet<Long>();
		Set<Long> updated = new HashSet<Long>();
		Set<String> affectedComponents = new HashSet<String>();

		// processing removal & updating of bindings
		for (ExtendedBinding oldB : oldSet) {
			affectedComponents.addAll(WBindingUtils.getComponentsRelatedToBinding(oldB));

			boolean needUpdate = false;

			for (ExtendedBinding newB : newBindings) {

				// allows to add new bindings with null ids
				if (newB.getBinding().getId() == null) {
					long id = ExpressionUtils.generateBindingId();
					newB.getBinding().setId(id);
				}
				// check if we need to update some bindings
				if (newB.getBinding().getId().equals(oldB.getBinding().getId())) {
					needUpdate = true;
					updated.add(newB.getBinding().getId());
					break;
				}
			}

			if (!needUpdate) {
				removed.add(oldB.getBinding().getId());
			}
		}

		// processing adding of bindings
		for (ExtendedBinding newB : newBindings) {
			affectedComponents.addAll(WBindingUtils.getComponentsRelatedToBinding(newB));
			
			int index = -1;
			
			if (updated.contains(newB.getBinding().getId()))
			{
				ExtendedBinding existingBinding = WBindingUtils.findBindingById(newB.getBinding().getId(), bindings);
				if (saveOrder) {
					// When the existing binding is not found, indexOf gives -1 and the binding is
					// appended.
					index = bindings.indexOf(existingBinding);
				}
				
				// The old copy is removed first, so addNewBinding does not treat it as a duplicate
				// id.
				bindings.remove(existingBinding);
			}
			
			affectedComponents.addAll(addNewBinding(newB, index));
		}

		for (Long removedId : removed)
			if (removedId != null) {
				ExtendedBinding existingBinding = WBindingUtils.findBindingById(removedId, bindings);
				bindings.remove(existingBinding);
			}

		// Unlike addBinding and removeBinding, this fires one widget-level "bindings" change
		// rather than collection events.
		firePropertyChange(V_BINDINGS, oldBindings, bindings);

		try {
			for (String comp : affectedComponents) {
				WComponent wc = WidgetUtils.getComponentByName(this, comp);

				if (wc != null) {
					List<ExtendedBinding> newValue = WBindingUtils.getBindingsRelatedToComponent(bindings, comp);
					List<ExtendedBinding> oldValue = WBindingUtils.getBindingsRelatedToComponent(oldBindings, comp);
					wc.firePropertyChange(V_BINDINGS, oldValue, newValue);
				}
			}
		}
		catch (SyntaxErrorException ex) {
			throw new ContextException("Failed to fire bindings changed event: " + ex.getMessage(), ex);
		}

		getRootPanel().firePropertyChange("allBindings", oldBindings, bindings);
	}

	public void removeScript(String scr) {
		int oldSize = scripts.size();
		scripts.remove(scr);

		// The event fires only when the name was present and the map actually shrank.
		if (oldSize != scripts.size()) {
			fireCollectionElementRemovedEvent(V_SCRIPTS, scr, 0);
		}
	}

	public Map<String, String> getScripts() {
		// The live map: direct puts skip name validation and the added event.
		return scripts;
	}

	public void setUniqueScriptPrefix(String prefix) {
		uniqueScriptPrefix = prefix;
	}

	public String getScriptClassName(String name) {
		return uniqueScriptPrefix + "_" + name;
	}

	@Override
	public WidgetTemplate clone() {
		// super.clone copies fields shallowly, so each mutable part is replaced below.
		WidgetTemplate clone = (WidgetTemplate) (super.clone());

		clone.rootPanel = rootPanel.clone();
		clone.buttonGroups = CloneUtils.deepClone(buttonGroups);
		// The listener is recreated because it is bound to its enclosing widget; reusing the
		// original's would update toggle buttons in the original widget.
		clone.buttonGroupListener = clone.newButtonGroupListener();
		for (WButtonGroup bg : clone.buttonGroups) {
			clone.addButtonGroupListener(bg);
		}

		clone.bindings = CloneUtils.deepClone(bindings);
		clone.scripts = CloneUtils.deepClone(scripts);

		return clone;
	}


	/**
	 * The first toggle button in the group whose value equals the group's selected value becomes
	 * the selected button; if none matches, the selection is cleared.
	 */
	private void buttonGroupSelectedValueChanged(WButtonGroup bg, WidgetTemplate widget) {
		for (WToggleButton tb : WidgetUtils.getToggleButtonsForGroup(widget, bg.getName()))
			if (tb.getValue() != null && tb.getValue().equals(bg.getSelectedValue())) {
				bg.setSelectedButton(tb.getName());
				return;
			}

		bg.setSelectedButton(null);
	}

	/**
	 * Option keys become button values and option values become button texts, matched by position
	 * in the map's order. With options {1:"One", 2:"Two"} and three buttons, the first two get
	 * 1/"One" and 2/"Two" and the third is left unchanged; with null or empty options, no button
	 * changes.
	 */
	private void buttonGroupOptionsChanged(WButtonGroup bg, WidgetTemplate widget) {
		List<WToggleButton> tbs = WidgetUtils.getToggleButtonsForGroup(widget, bg.getName());
		if (tbs.size() == 0)
			return;

		List<String> sKeys = new LinkedList<String>();
		List<Object> sValues = new LinkedList<Object>();

		if (bg.getOptions() != null) {
			sKeys.addAll(bg.getOptions().values());
			sValues.addAll(bg.getOptions().keySet());
		}

		int i = 0;
		for (WToggleButton tb : tbs) {
			if (sValues.size() > 0 && i < sValues.size()) {
				tb.setValue(sValues.get(i));
				tb.setText(sKeys.get(i));
			}

			++i;
		}
	}

	public void buttonGroupSelectionChanged(WButtonGroup bg, WidgetTemplate widget) {
		// With no selected button, the value is cleared and the loop below deselects every button,
		// since no name equals null.
		if (bg.getSelectedButton() == null) {
			bg.setSelectedValue(null);
		}


		for (WToggleButton tb : WidgetUtils.getToggleButtonsForGroup(widget, bg.getName())) {
			if (tb.getName().equals(bg.getSelectedButton())) {
				bg.setSelectedValue(tb.getValue());
				tb.setSelected(true);
			}


			else {
				tb.setSelected(false);
}
		}
	}

	private void buttonGroupNameChanged(PropertyChangeEvent evt, WidgetTemplate widget) {
		String oldName = (String) evt.getOldValue();
		String newName = (String) evt.getNewValue();

		// Buttons still carry the old group name, so they are found by it and moved to the new
		// one.
		for (WToggleButton tb : WidgetUtils.getToggleButtonsForGroup(widget, oldName))
			tb.setButtonGroupID(newName);
	}
	
	/**
	 * Created per instance; clone replaces it with one bound to the copy.
	 */
	private PropertyChangeListener buttonGroupListener = newButtonGroupListener();

	private PropertyChangeListener newButtonGroupListener() {
		return new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			WButtonGroup bg = (WButtonGroup) evt.getSource();

			// Options changes relabel the buttons first and then match the selection against their
			// new values; selection changes set the value and the flags, then apply the options
			// again.
			if (evt.getPropertyName().equals("options")) {
				buttonGroupOptionsChanged(bg, WidgetTemplate.this);
				buttonGroupSelectedValueChanged(bg, WidgetTemplate.this);
			}

			else if (evt.getPropertyName().equals("selectedButton")) {
				buttonGroupSelectionChanged(bg, WidgetTemplate.this);
				buttonGroupOptionsChanged(bg, WidgetTemplate.this);
			}

			else if (evt.getPropertyName().equals("selectedValue")) {
				buttonGroupSelectedValueChanged(bg, WidgetTemplate.this);
			}

			else if (evt.getPropertyName().equals("name")) {
				buttonGroupNameChanged(evt, WidgetTemplate.this);
			}

		}
	};
	}
	
	public void close() {
		// Removes the container listener from each listed component and the relations listener
		// from the widget itself; the button group listener stays on the groups.
		for (WComponent wc : getFullComponentList())
    		wc.removePropertyChangeListener(containerListener);
    	
    	removePropertyChangeListener(WComponetRelationsProvider.buttonGroupsCollectionListener);		
	}
	
	/**
	 * Filled once by the static block: a script class declaration named by the
	 * %ScriptClassNamePattern% token, with an empty execute body.
	 */
	public static String CODE_TEMPLATE;
	
	@Override
	public boolean shouldSkipPropertyEncoding(String name) {
		// No property is ever skipped when encoding.
		return false;
	}
	
	static
	{
		StringBuilder sb = new StringBuilder();
		
		StringUtils.appendLine( sb, "import com.renretec.aggregate.common.script.*;" );
		StringUtils.appendLine( sb, "import com.renretec.aggregate.common.widget.*;" );
		StringUtils.appendLine( sb, "" );
		StringUtils.appendLine( sb, "public class %ScriptClassNamePattern% implements WidgetScript" );
		StringUtils.appendLine( sb, "{" );
		StringUtils.appendLine( sb, "  public Object execute(WidgetScriptExecutionEnvironment environment, Object... parameters)" );
		StringUtils.appendLine( sb, "  {" );
		StringUtils.appendLine( sb, "     " );
		StringUtils.appendLine( sb, "  }");
		StringUtils.appendLine( sb, "}" );
		
		CODE_TEMPLATE = sb.toString();
	}
}
