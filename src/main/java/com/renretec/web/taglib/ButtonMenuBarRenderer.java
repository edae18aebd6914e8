/*
 * Renders an ICEfaces menu bar only when it is vertical. Begin and end both delegate to the base
 * renderer when the bar's orientation is "vertical" in any letter case; otherwise they write
 * nothing. The component, or its direct parent, must be a MenuBar, otherwise
 * InvalidComponentTypeException is thrown.
 */
package com.renretec.web.taglib;

import com.icesoft.faces.component.InvalidComponentTypeException;
import com.icesoft.faces.component.menubar.MenuBar;
import com.icesoft.faces.component.menubar.MenuBarRenderer;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class ButtonMenuBarRenderer extends MenuBarRenderer {
	
		
	/**
	 * A child whose parent is the bar is also accepted, so the orientation always comes from the
	 * bar itself.
	 */
	public void encodeBegin(FacesContext facesContext, UIComponent uiComponent) throws IOException {
		MenuBar menuComponent = null;		
		if(uiComponent instanceof MenuBar) {
			menuComponent = (MenuBar) uiComponent;
		} else {			
			if(uiComponent.getParent() instanceof MenuBar) {
				menuComponent = (MenuBar) uiComponent.getParent();
			} else {
				throw new InvalidComponentTypeException("Expecting MenuBar");
			}
		}
		boolean vertical = menuComponent.getOrientation().equalsIgnoreCase("vertical");
        if(vertical){
        	super.encodeBegin(facesContext, uiComponent);
        }
	}

	/**
	 * Mirrors encodeBegin with the same test, so the opening and closing markup are written
	 * together or not at all.
	 */
	public void encodeEnd(FacesContext facesContext, UIComponent uiComponent) throws IOException {
		MenuBar menuComponent = null;
		if(uiComponent instanceof MenuBar) {
		   menuComponent = (MenuBar) uiComponent;
		} else {
		   if(uiComponent.getParent() instanceof MenuBar) {
				menuComponent = (MenuBar) uiComponent.getParent();
			} else {
				throw new InvalidComponentTypeException("Expecting MenuBar");
			}
		}
		boolean vertical = menuComponent.getOrientation().equalsIgnoreCase("vertical");
        if(vertical){
        	super.encodeEnd(facesContext, uiComponent);
        }
	}


}
