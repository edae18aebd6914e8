/*
 * Keeps the children of a tab container as two parallel lists, the renderables in a TabsModel and
 * Tab entries carrying each child's closeable flag, so position i in one list matches position i
 * in the other. Children are placed by the index in a SerialConstraints, either replacing an
 * existing slot or appending at the end. Removing a child first moves the model's active index,
 * then drops the child from both lists. The active Tab is found through the model's active index
 * and drives the close text and the close action.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;
import com.renretec.web.controller.TabsModel;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class Tabs extends AbstractRenderable implements Container {

	public static final String FACELET = "tabs-facelet.xhtml";

	private String title;
	private String icon;
	private Toolbar toolbar;
	/**
	 * Holds the renderables in display order and the active tab index that getActiveTab and
	 * removeChild depend on.
	 */
	private TabsModel<Renderable> childrenModel = new TabsModel<Renderable>();
	/**
	 * Parallel to the model's direct tabs: each Tab sits at the same index as the renderable it
	 * wraps.
	 */
	private List<Tab> tabs = new LinkedList<Tab>();

	public Tabs(SessionContext sessionContext) {
		super(sessionContext);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getFacelet() {
		return FACELET;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	@Override
	public void addChild(Renderable r, Constraints c) {
		addChild(r, c, false);
	}

	public void addChild(Renderable r, Constraints c, boolean closeable) {
		if (r == null) {
			throw new NullPointerException();
		}

		// Only serial (index-based) placement is supported; any other Constraints type is rejected
		// before either list changes.
		if (!(c instanceof SerialConstraints)) {
			throw new IllegalArgumentException("Constraints aren't instanceof SerialConstraints");
		}

		SerialConstraints cc = ((SerialConstraints) c).clone();

		Tab tab = new Tab();
		tab.setCloseable(closeable);

		// An index inside the current range replaces that slot in both lists. Any larger index
		// appends at the end, so index 5 on a container with 2 tabs lands at position 2.
		if (childrenModel.getDirectTabs().size() > cc.getIndex()) {
			childrenModel.getDirectTabs().set(cc.getIndex(), r);
			tab.setRenderable(r);

			tabs.set(cc.getIndex(), tab);
		} else {
			childrenModel.getDirectTabs().add(r);
			tab.setRenderable(r);

			tabs.add(tab);
		}
	}

	@Override
	public void addChild(Renderable r) {
		// Passing the current size as the index always takes the append branch in the
		// three-argument addChild, with closeable false.
		addChild(r, new SerialConstraints(childrenModel.getDirectTabs().size()));
	}

	@Override
	public void clear() {
		// Iterates over a copy because removeChild shrinks the model's list during the loop.
		List<Renderable> c = new LinkedList<Renderable>(childrenModel.getDirectTabs());

		for (Renderable r : c) {
			removeChild(r);
		}
	}

	public void removeChild(Renderable r) {
		// Activates the tab before the removed one, or tab 0 when the removed child is first or
		// absent. For example, removing the child at index 3 makes 2 active.
		int index = childrenModel.getDirectTabs().indexOf(r) > 0 ? childrenModel.getDirectTabs().indexOf(r) - 1 : 0;
		childrenModel.setActiveTab(index);

		// Must run before the child leaves the direct tabs, because getTab finds the Tab by the
		// child's index in that list.
		tabs.remove(getTab(r));

		childrenModel.getDirectTabs().remove(r);
	}

	public List<Tab> getTabs() {
		if (tabs != null) {
			return Collections.unmodifiableList(tabs);
		}

		tabs = new LinkedList<Tab>();
		for (Renderable child : childrenModel.getDirectTabs()) {
			Tab t = new Tab();
			t.setTabs(this);
			t.setRenderable(child);
			tabs.add(t);
		}

		return Collections.unmodifiableList(tabs);
	}

	public Tab getTab(Renderable child) {
		int index = childrenModel.getDirectTabs().indexOf(child);
		if (index < 0) {
			return null;
		} else {
			// Index comes from the model's list and is applied to the Tab list, relying on the two
			// lists staying aligned.
			return getTabs().get(index);
		}
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setToolbar(Toolbar toolbar) {
		this.toolbar = toolbar;
	}

	public boolean isActiveTabCloseable() {
		Tab activeTab = getActiveTab();

		if (activeTab == null) {
			return false;
		}

		return activeTab.isCloseable();
	}

	private Tab getActiveTab() {
		// Get selected tab
		List<Tab> tabs = getTabs();
		int selectedIndex = childrenModel.getActiveTab();

		// An active index outside the Tab list, including a negative one, means there is no active
		// tab.
		if (selectedIndex < 0 || tabs == null || selectedIndex >= tabs.size()) {
			return null;
		}

		Tab activeTab = getTabs().get(selectedIndex);
		return activeTab;
	}

	public String getCloseActiveTabText() {
		Tab activeTab = getActiveTab();

		// The resource pattern receives the active tab's title, or an empty string when no tab is
		// active.
		return MessageFormat.format(getResourceManager().getResourceString("webDesktop_Tabs_closeCurrent"),
				activeTab == null ? "" : activeTab.getRenderable().getTitle());
	}

	public void closeActiveTab(ActionEvent e) {
		Tab activeTab = getActiveTab();

		// Does nothing unless there is an active tab added as closeable.
		if ((activeTab == null) || !activeTab.isCloseable()) {
			return;
		}

		removeChild(activeTab.getRenderable());
	}

	public boolean isMultiChildren() {
		if (childrenModel.getDirectTabs().size() > 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isSingleChild() {
		if (childrenModel.getDirectTabs().size() == 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<Renderable> getChildren() {
		return childrenModel.getTabs();
	}

	public TabsModel<Renderable> getChildrenModel() {
		return childrenModel;
	}

	@Override
	public void close() {
		super.close();
		// Closes this container first, then each direct child in order.
		for (Renderable child : childrenModel.getDirectTabs()) {
			child.close();
		}
	}
}
