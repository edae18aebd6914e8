package com.renretec.web.model;

import com.renretec.web.SessionContext;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Ordered set of renderables; actions are wrapped in Buttons sharing the toolbar's session
 * context.
 */
public class Toolbar extends AbstractRenderable {

	protected static final String FACELET = "toolbar-facelet.xhtml";

	/**
	 * Package-visible so other model classes can reach the raw list; getChildren returns a
	 * read-only view.
	 */
	LinkedList<Renderable> children = new LinkedList<Renderable>();
	private String title;
	private String icon;
	private String secondaryTitle;
	private boolean bottomSide;

	public Toolbar(SessionContext sessionContext) {
		super(sessionContext);
	}

	public void addAction(Action action) {
		if (action == null) {
			throw new NullPointerException();
		}

		Button button = new Button(getSessionContext(), action);
		children.add(button);
	}
	
	public void addAction(Action action, int index) {
		if (action == null) {
			throw new NullPointerException();
		}

		Button button = new Button(getSessionContext(), action);
		// Index follows LinkedList.add rules: 0 to size inclusive, otherwise
		// IndexOutOfBoundsException.
		children.add(index, button);
	}

	/**
	 * Constraints are ignored; the component is always appended.
	 */
	public void addChild(Renderable component, Constraints c) {
		addChild(component);
	}

	public void addChild(Renderable component) {
		if (component == null) {
			throw new NullPointerException();
		}

		children.add(component);
	}

	public void clear() {
		// Iterates over a clone because removeChild modifies children.
		for (Renderable r : (LinkedList<Renderable>) children.clone()) {
			removeChild(r);
		}
	}

	/**
	 * Returns <code>true</code> if the Toolbar should be displayed on the
	 * bottom side, if used.<br>
	 * The default value is <code>false</code>, which means that the toolbar
	 * will be displayed on the top side.
	 * 
	 * @return <code>true</code> if the Toolbar should be displayed on the
	 *         bottom side
	 */
	public boolean isBottomSide() {
		return bottomSide;
	}

	/**
	 * Defines if the Toolbar should be displayed on the bottom side, if used.<br>
	 * The default value is <code>false</code>, which means that the toolbar
	 * will be displayed on the top side.
	 * 
	 * @param bottomSide -
	 *            whether the Toolbar should be displayed on the bottom side
	 */
	public void setBottomSide(boolean bottomSide) {
		this.bottomSide = bottomSide;
	}

	public void removeChild(Renderable r) {
		children.remove(r);
	}

	public void prepare() {
	}

	public List<Renderable> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public int getChildCount() {
		return children.size();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	@Override
	public String getFacelet() {
		return FACELET;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSecondaryTitle() {
		return secondaryTitle;
	}

	public void setSecondaryTitle(String secondaryTitle) {
		this.secondaryTitle = secondaryTitle;
	}

    @Override
    public String getParamName() {
        return "toolbar";
    }

}
