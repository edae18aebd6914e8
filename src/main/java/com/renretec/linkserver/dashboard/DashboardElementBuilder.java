/*
 * Base for producers of dashboard elements. A subclass supplies the action command for a given
 * user name, and build wraps that command in a DashboardElement placed at either the builder's
 * default location or a given one, then copies the builder's validity expression onto it.
 */
package com.renretec.linkserver.dashboard;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.util.WindowLocation;

public abstract class DashboardElementBuilder
{
    private final String title;
    /**
     * Stays null when the one-argument constructor is used; build(String) then passes null as the
     * location.
     */
    private WindowLocation defaultLocation;
    /**
     * Starts empty, not null. OpenDashboardAction calls length() on an element's validity
     * expression and skips the check when the text is empty.
     */
    private String validityExpression="";

	public DashboardElementBuilder(String title) {
		this.title = title;
	}
	
	public DashboardElementBuilder(String title, WindowLocation defaultLocation) {
		this(title);
		this.defaultLocation = defaultLocation;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getValidityExpression()
    {
        return validityExpression;
    }

    public void setValidityExpression(String dependency)
    {
        this.validityExpression = dependency;
    }
	
	protected abstract GenericActionCommand buildActionCommand(String username);
	
	public DashboardElement build(String username) {
		DashboardElement el = new DashboardElement(defaultLocation, buildActionCommand(username));
		el.setValidityExpression(validityExpression);
		return el; 
	}
	
	public DashboardElement build(String username, WindowLocation location) {
        DashboardElement el = new DashboardElement(location, buildActionCommand(username));
        el.setValidityExpression(validityExpression);
        return el; 
    }
}
