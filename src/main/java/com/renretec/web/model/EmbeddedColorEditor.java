/*
 * Holds an HTML color string for a table cell and shows it as a modal dialog. setEditor seeds the
 * color from the cell, showDialog pushes this editor onto the session's modal stack, select writes
 * the color back to the cell before removing the dialog, and cancel only removes it. setEditor
 * must run before select, which writes through the stored cell editor.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;
import com.renretec.web.controller.ModalComponents;

import javax.faces.event.ActionEvent;

public class EmbeddedColorEditor extends AbstractRenderable implements EmbeddedEditor {
	
	public static final String FACELET = "editor/color-dialog.xhtml";
	
    private String htmlColor;
    
    private CellEditor cellEditor;

    public EmbeddedColorEditor(SessionContext sessionContext) {
        super(sessionContext);
    }

    public String getHtmlColor() {
        return htmlColor;
    }

    public void showDialog(ActionEvent e) {
    	ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
    	modalComponents.push(this, true);
    }

    public void select(ActionEvent e) {
        cellEditor.setPageData(getHtmlColor());
        
        ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
    	modalComponents.remove(this);
    }
    
    public void cancel(ActionEvent e) {
    	ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
    	modalComponents.remove(this);
    }

    public void setHtmlColor(String htmlColor) {
        this.htmlColor = htmlColor;
    }

    public String getFacelet() {
        return FACELET;
    }


	@Override
	public String getTitle() {
		return getResourceManager().getResourceString("webDesktop_ColorEditor_title");
	}

	@Override
	public String getIcon() {
		return getResourceManager().getResourceString("webDesktop_ColorEditor_icon");
	}

	@Override
	public void setEditor(CellEditor editor) {
		this.cellEditor = editor;
		
		// A null editor leaves the previous color as it was; a cell with no value starts at black,
		// and any other value is taken through its toString form.
		if (editor != null) {
			if (editor.getPageData() != null) {
				htmlColor = editor.getPageData().toString();
			} else {
				htmlColor = "#000000";			
			}
		}
	}

	public void shutdown() {
	}
    
    
}
