/*
 * Supplies the text that the quick filter matches for each cell, so that users can filter by what
 * they see rather than by raw values. A field's selection-value description is tried first, then
 * the presentation text of the cell's renderer, and otherwise the default conversion. The filter's
 * row and column are unwrapped to actual model indices, mapped to a data table record and field,
 * and then mapped back to the editor table's coordinates to find the renderer. If any mapping step
 * gives -1, the default conversion is used.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.jidesoft.grid.TableModelWrapperUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.component.InternationalizedQuickTableFilterField;
import com.renretec.aggregate.component.datatableeditor.renderer.ActiveRenderer;

import java.util.Map;

import javax.swing.table.TableCellRenderer;

final class TableEditorFilter extends InternationalizedQuickTableFilterField
{
	private final DataTableEditor editor;

	TableEditorFilter(DataTableEditor editor)
	{
		this.editor = editor;
	}
	
	@Override
	protected String convertElementToString(Object value, int rowIndex, int columnIndex)
	{
		// getTableModel() may be a wrapper, such as a sorted or filtered model, so the indices are
		// unwrapped first; -1 means there is no underlying cell.
		int inrow = TableModelWrapperUtils.getActualRowAt(getTableModel(), rowIndex);
		int incol = TableModelWrapperUtils.getActualColumnAt(getTableModel(), columnIndex);
		
		if (inrow == -1 || incol == -1)
		{
			return super.convertElementToString(value, rowIndex, columnIndex);
		}
		
		int field = editor.getModel().convertModelToDataTableField(inrow, incol);	// Intentionally model due to getTableModel() usage above 
		int record = editor.getModel().convertModelToDataTableRecord(inrow, incol);// Same  
		
		if (field == -1 || record == -1)
		{
			return super.convertElementToString(value, rowIndex, columnIndex);
		}
		
		// The format comes from the record itself rather than from the table, so records with
		// their own formats are handled.
		FieldFormat ff = editor.getDataTable().getRecord(record).getFormat().getField(field);
		
		if (ff.hasSelectionValues())
		{
			Map<Object, String> sv = ff.getSelectionValues();
			
			// The lookup uses the raw cell value; a value with no description falls through to the
			// renderer step.
			String desc = sv.get(value);
			
			if (desc != null)
			{
				return desc;
			}
		}
		
		// A renderer can only be looked up with the editor table's coordinates, which are found
		// from the record and the field name.
		int trow = editor.convertDataTableToTableRow(record, ff.getName());
		int tcol = editor.convertDataTableToTableColumn(ff.getName());
		
		if (trow == -1 || tcol == -1)
		{
			return super.convertElementToString(value, rowIndex, columnIndex);
		}
		
		TableCellRenderer renderer = editor.getTable().getCellRenderer(trow, tcol);
		
		// Only an ActiveRenderer exposes presentation text; any other renderer, or a null
		// presentation, falls back to the default.
		if (renderer instanceof ActiveRenderer)
		{
			ActiveRenderer activeRenderer = (ActiveRenderer) renderer;
			
			String presentation = activeRenderer.getPresentation(trow, tcol);
			
			if (presentation != null)
			{
				return presentation;
			}
		}
		
		return super.convertElementToString(value, rowIndex, columnIndex);
	}
}
