/*
 * Edits a table-valued cell in a modal dialog. getTable lazily builds a table editor UI from a
 * clone of the cell's table, so edits reach the cell only when save writes the edited table back.
 * Both save and cancel remove the dialog and discard the built UI, so each opening starts from the
 * cell's current value. For dynamic editors, a listener forwards the inner table's change notices
 * to the owning table editor.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.ModalComponents;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.faces.event.ActionEvent;

public class EmbeddedTableEditor extends AbstractRenderable implements EmbeddedEditor {
	
	public static final String FACELET = "table-dialog-facelet.xhtml";
	
    private CellEditor editor;

    private WebDataTableEditor table;
    
    public EmbeddedTableEditor(SessionContext sessionContext) {
        super(sessionContext);
    }
    
    public CellEditor getEditor() {
        return editor;
    }
    
    public WebDataTableEditor getTableIfExists() {
        return table;
    }
    
	public WebDataTableEditor getTable() {
		if (table != null) {
			return table;
		}
		
		boolean readonly = editor.getFieldFormat().isReadonly() || editor.isEditorReadonly();
		String title = null;
		String iconId = null;
		// The clone lets the dialog edit freely while the cell keeps its value until save calls
		// setData.
		DataTable value = ((DataTable) editor.getData()).clone();
		DataTableUIProducer dtuip = new DataTableUIProducer(value, title, readonly, sessionContext, iconId, null);
		table = dtuip.execute();
        if (editor.getEditor().isDynamic()) {
            table.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("changed".equals(evt.getPropertyName())) {
                        // The old value passed on is the inner model's changed flag and the new
                        // value is always true, so the outer editor is marked changed.
                        Object oldValue = table.getEditorModel().isDataChanged();
                        editor.getEditor().firePropertyChange("changed", oldValue, true);
                    }
                }
            });
        }
        return table;
	}

    public void showDialog(ActionEvent e) {
        // With no table in the cell there is nothing to edit, so no dialog opens.
        if (editor.getData() == null) {
            return;
        }
        
        ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
		modalComponents.push(this, true);
    }

    public void save(ActionEvent e) {
    	ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
		modalComponents.remove(this);
		
		// The table is shut down after save, as in cancel, so the next open rebuilds from the cell.
		Object value = table.getEditorModel().getDataTable();
		
		editor.setData(value);
		table.shutdown();
		table = null;
    }
    
    public void cancel(ActionEvent e) {
    	ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
		modalComponents.remove(this);
    	if (table != null) {
            table.shutdown();
            table = null;
        }
    }
    
    public void setEditor(CellEditor editor) {
        this.editor = editor;
    }

    public String getFacelet() {
        return FACELET;
    }
	
	public String getTitle() {
        FieldFormat ff = editor.getFieldFormat();
        // A field description, when set, names the dialog, otherwise the localized default does;
        // getIcon follows the same rule with the field icon.
        if (ff.getDescription() != null) {
            return ff.getDescription();
        } else {
            return getResourceManager().getResourceString("webDesktop_TableEditor_title");
        }
    }

    public String getIcon() {
        FieldFormat ff = editor.getFieldFormat();
        if (ff.getIcon() != null) {
            return ff.getIcon();
        } else {
            return getResourceManager().getResourceString("webDesktop_TableEditor_icon");
        }
    }

    public void shutdown() {
        // Only a table still held here, meaning one left by a dialog that was neither saved nor
        // cancelled, gets closed.
        if (table != null) {
            table.close();
        }
    }

}
