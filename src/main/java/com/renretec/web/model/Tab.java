/*
 * Holds a tab's owning Tabs container, the Renderable it shows, and whether it can be closed,
 * which defaults to false.
 */
package com.renretec.web.model;

public class Tab {
	
	private Tabs tabs;
	private boolean closeable;
	private Renderable renderable;
	
	public Tab()
	{
		
	}
	

	public void setCloseable(boolean closeable) {
		this.closeable = closeable;
	}

	public void setRenderable(Renderable renderable) {
		this.renderable = renderable;
	}

	public void setTabs(Tabs tabs) {
		this.tabs = tabs;
	}
	
	public boolean isCloseable() {
		return closeable;
	}

	public Renderable getRenderable() {
		return renderable;
	}

	public Tabs getTabs() {
		return tabs;
	}

	
	
	
}
