/*
 * Static helpers that look up components, button groups and parents inside a WidgetTemplate,
 * mostly by scanning its full component list or walking its root panel tree. They also test a few
 * property values against defaults, pick default layout constraints, and build a script prefix and
 * a script compiler.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.chart.converters.FCBorder;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.extensions.script.ScriptCompiler;

import java.util.LinkedList;
import java.util.List;

public class WidgetUtils {
	/**
	 * Returns the first group with that name, or null.
	 */
	public static WButtonGroup getButtonGroupByID(WidgetTemplate widget, String bgID) {
		WButtonGroup bg = null;
		for (WButtonGroup bgg : widget.getButtonGroups()) {
			if (bgg.getName().equals(bgID)) {
				bg = bgg;
				break;
			}
		}
		return bg;
	}
	
	/**
	 * Group members appear in full component list order; isAssignableFrom also matches subclasses,
	 * and buttons with no group id are skipped.
	 */
	public static List<WToggleButton> getToggleButtonsForGroup(WidgetTemplate widget, String groupID) {
		List<WToggleButton> tbs = new LinkedList<WToggleButton>();

		for (WComponent comp : widget.getFullComponentList())
			if (WToggleButton.class.isAssignableFrom(comp.getClass())) {
				WToggleButton tb = (WToggleButton) comp;

				if (tb.getButtonGroupID() != null && tb.getButtonGroupID().equals(groupID))
					tbs.add(tb);
			}

		return tbs;
	}
	
	public static boolean isVariableFieldDefaultValue(String var, String field, Object val) {
		// True only when the variable and field are both weightx (or both weighty) and the value
		// is within 0.0001 of 1, as with 0.99995; val must be a Float.
		if (var.equals("weightx") && field.equals("weightx") && Math.abs((Float) val - 1f) < 0.0001f) return true;
		if (var.equals("weighty") && field.equals("weighty") && Math.abs((Float) val - 1f) < 0.0001f) return true;
		return false;
	}
	
	public static boolean isVariableDefaultValue(String prop, DataTable val) {
		if (prop.equals("border")) {
			// Compared for equality against a freshly built default border table.
			if (val != null && val.equals(FCBorder.createDefaultTable())) {
				return true;
			}
		}

		return false;
	}
	
	public static WComponent getComponentByName(WidgetTemplate widget, String name) {
		// Returns the first match in full list order, so a tree component hides a later component
		// or group of the same name.
		for (WComponent comp : widget.getFullComponentList())
			if (comp.getName().equals(name))
				return comp;
		
		return null;
	}
	
	public static WConstraints getComponentDefaultConstraints(String key, int layout) {
		WComponent comp = WidgetComponentFactory.get(key);

		// Absolute layout gets absolute constraints, grid layout gets the grid defaults of the factory
		// component for the key, and any other layout gets null.
		if (layout == WContainer.LAYOUT_ABSOLUTE)
			return new WAbsoluteConstraints();
		else if (layout == WContainer.LAYOUT_GRID)
			return comp.getDefaultGridConstrains();
		else
			return null;
	}
	
	public static WContainer getComponentParent(WComponent child, WidgetTemplate widget) {
		return searchParentContainer(child, widget.getRootPanel());
	}
	
	
	/**
	 * Checks all direct children before descending, compares by identity, and returns null when
	 * the component is not in the tree.
	 */
	public static WContainer searchParentContainer(WComponent component, WContainer container) {
		List<WContainer> containers = new LinkedList<>();

		for (WComponent child : container.getChildren()) {
			if (child == component)
				return container;

			if (child.isContainer())
				containers.add((WContainer) child);
		}

		for (WContainer chilContainer : containers) {
			WContainer found = searchParentContainer(component, chilContainer);
			if (found != null)
				return found;
		}

		return null;
	}
	
	public static WComponent getChildComponent(WContainer container, String childName) {
		// Searches direct children only, not nested containers.
		for (WComponent child : container.getChildren()) {
			if (child.getName().equals(childName))
				return child;
		}

		return null;
	}
	
	public static boolean isComponentVisible(WComponent component, WidgetTemplate widgetTemplate) {
		// Only components that are WAbstractComponent have their own visibility checked.
		if (component instanceof WAbstractComponent) {
			if (!((WAbstractComponent) component).isVisible())
				return false;
		}

		WContainer parent = getComponentParent(component, widgetTemplate);

		while (parent != null) {
			if (!parent.isVisible())
				return false;

			// Each step searches again from the root; the root panel is checked as the parent of
			// its direct children, and the loop ends there because the root has no parent.
			parent = getComponentParent(parent, widgetTemplate);
		}

		return true;
	}
	
	public static String uniqueScriptPrefixFor(Context context)
	{
		// Derived from the context's path alone.
		return ContextUtils.contextPathToContextName(context.getPath());
	}
	
	public static ScriptCompiler defaultScriptCompiler()
	{
		// A new compiler for each call, rooted at the configured home directory.
		return new ScriptCompiler(ComponentHelper.getConfig().getHomeDirectory());
	}
}
