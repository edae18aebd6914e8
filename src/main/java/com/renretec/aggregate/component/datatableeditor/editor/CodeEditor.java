/*
 * Edits a text cell through a button that opens a modal OK/Cancel dialog holding a code editor
 * panel. getTableCellEditorComponent must be called first, because it stores the cell's text, the
 * field description used as the dialog title, and the field's editor options used as the mode.
 * Clicking the button shows the dialog later on the event thread, with the panel created once and
 * then reused. getCellEditorValue returns the text as it stands when editing stops.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.util.AncestorAdapter;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.component.codeeditor.CodeEditorHelper;
import com.renretec.aggregate.component.codeeditor.CodeEditorPanel;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.table.TableCellEditor;

public class CodeEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	/**
	 * The action command is checked in actionPerformed, so only this button's own command opens
	 * the dialog.
	 */
	private static final String EDIT = "edit";
	private String text;
	private String mode;
	
	private final JButton button;
	private CodeEditorPanel editorPanel;
	private String description;   
	private final DataTableEditor dataTableEditor;
	
	public CodeEditor(final DataTableEditor dataTableEditor)
	{
		this.dataTableEditor = dataTableEditor;
		
		button = new JButton();
		button.setActionCommand(EDIT);
		button.addActionListener(this);
		button.setBorderPainted(false);
		button.setText(Pres.get().getString("mClickToOpen"));
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (!EDIT.equals(e.getActionCommand()))
		{
			return;
		}
		
		// The dialog runs on the event thread after the current click has been handled.
		SwingUtilities.invokeLater(new Runnable(){
			
			@Override
			public void run()
			{
				if (editorPanel == null)
				{
					// The mode is applied only when the panel is first created; later openings
					// reuse the panel and only replace its text.
					editorPanel = CodeEditorHelper.createEditor(text, mode);
					editorPanel.setPreferredSize(new Dimension(900, 500));
				} 
				else
				{
					editorPanel.getEditor().setText(text);
				}
				
				// This focuses the panel once the dialog has added it to a window.
				editorPanel.addAncestorListener(ancestorAdapter);
				
				OkCancelDialog dialog = new OkCancelDialog(dataTableEditor.getOwner(), description, true, true);
				
				dialog.setMainComponent(editorPanel);
				
				// Only an OK result stores the edited text; any other result keeps the previous
				// value. Editing stops either way.
				if (dialog.run() == OkCancelDialog.OK_OPTION)
				{
					text = editorPanel.getEditor().getText();
				}
				
				fireEditingStopped();
			}
		});
	}
	
	/**
	 * This is the cell's original value unless the dialog was closed with OK.
	 */
	@Override
	public Object getCellEditorValue()
	{
		return text;
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The cast expects the cell value to be a String or null.
		text = (String) value;
		
		// The field is resolved from the table-level format by converting the table cell's row and
		// column.
		FieldFormat ff = dataTableEditor.getDataTable().getFormat().getField(dataTableEditor.convertTableToDataTableField(row, column));
		
		description = ff.toString();
		mode = ff.getEditorOptions();
		
		return button;
	}
	
	/**
	 * The same listener instance is added to the panel on each opening of the dialog.
	 */
	AncestorAdapter ancestorAdapter = new AncestorAdapter(){
		
		@Override
		public void ancestorAdded(AncestorEvent e)
		{ // Focus the editor panel once it is shown
			editorPanel.requestFocusInWindow();
		}
	};
}
