/*
 * Toolbar action that cycles a table editor's filter mode from text to expression to regexp and
 * back to text, with an icon and title that follow the current mode. It keeps no state of its own;
 * each call reads the mode from the table.
 */
package com.renretec.web.model;

import com.icesoft.faces.context.effects.Effect;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.web.resource.ResourceManager;

import java.text.MessageFormat;

import javax.faces.event.ActionEvent;

public class FilterModifier implements Action {
	
	private WebDataTableEditor table;
	
	public FilterModifier(WebDataTableEditor table) {
		this.table = table;
	}
	
	@Override
	public void actionPerformed(WebActionEvent e) {
		if (table.getFilterMode() == DataTableUtils.FilterMode.TEXT) {
			table.setFilterMode(DataTableUtils.FilterMode.EXPRESSION);
		} else if (table.getFilterMode() == DataTableUtils.FilterMode.EXPRESSION) {
			table.setFilterMode(DataTableUtils.FilterMode.REGEXP);
		} else {
			table.setFilterMode(DataTableUtils.FilterMode.TEXT);
		}
	}

	@Override
	public String getDescription() {
		return getTitle();
	}

	@Override
	public String getIcon() {
		if (table.getFilterMode() == DataTableUtils.FilterMode.EXPRESSION) {
			return ResourceManager.getIconPath("dte_filter_expression");
		} else if (table.getFilterMode() == DataTableUtils.FilterMode.REGEXP) {
			return ResourceManager.getIconPath("dte_filter_regexp");
		} else {
			return ResourceManager.getIconPath("dte_filter_text");
		}
	}

	@Override
	public String getTitle() {
		if (table.getFilterMode() == DataTableUtils.FilterMode.EXPRESSION) {
			// The expression title is a localized pattern filled with the localized aggregate
			// word.
			return MessageFormat.format(Cres.get().getString("dteFilterExpression"), Cres.get().getString("aggregate"));
		} else if (table.getFilterMode() == DataTableUtils.FilterMode.REGEXP) {
			return Cres.get().getString("dteFilterRegexp");
		} else {
			return Cres.get().getString("dteFilterText");
		}
	}

	/**
	 * Does nothing for JSF events; the mode change happens in actionPerformed.
	 */
	public void processJSFEvent(ActionEvent e) {}
	
	/**
	 * The action is never immediate, always enabled and has no final effect.
	 */
	public boolean isImmediate() {
		return false;
	}

	public boolean isEnabled() {
		return true;
	}

	public Effect getFinalEffect() {
		return null;
	}

}
