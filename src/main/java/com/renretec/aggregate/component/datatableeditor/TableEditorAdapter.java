/*
 * Implements every TableEditorListener callback with an empty body, so a listener can extend it
 * and override only the events it needs.
 */
package com.renretec.aggregate.component.datatableeditor;

public class TableEditorAdapter implements TableEditorListener {
	
	@Override
	public void cellEditingStarted(TableEditorEvent e){
	}
	
	@Override
	public void cellEditingStopped(TableEditorEvent e){
	}
	
	@Override
	public void dataChanged(TableEditorEvent e){
	}
	
	@Override
	public void editorHidden(TableEditorEvent e){
	}
	
	@Override
	public void editorShown(TableEditorEvent e){
	}
	
	@Override
	public void rowsAdded(TableEditorEvent e){
	}
	
	@Override
	public void rowsMoved(TableEditorEvent e){
	}
	
	@Override
	public void rowsRemoved(TableEditorEvent e){
	}
}
