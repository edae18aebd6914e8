/*
 * Builds the toolbar for a WebDataTableEditor from the state of its editor model. Row editing
 * actions are added only when the model is editable and the table format allows them. Export is
 * always added, the report action only on request, and the filter label, filter editor and
 * FilterModifier only outside vertical mode. Buttons appear in the order the actions are added.
 * The label and filter editor are created once per creator and reused by later createToolbar
 * calls. Typing in the filter pushes the new text to the editor.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.web.SessionContext;
import com.renretec.web.action.ExportDataTableAction;
import com.renretec.web.action.ImportDataTableAction;
import com.renretec.web.action.ResetDataTableAction;
import com.renretec.web.action.TableReportAction;
import com.renretec.web.action.WebImportExportHelper;
import com.renretec.web.controller.AddTableRowAction;
import com.renretec.web.controller.MoveDownRowAction;
import com.renretec.web.controller.MoveUpRowAction;
import com.renretec.web.controller.RemoveTableRowsAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ToolbarCreator {

	private WebDataTableEditor editor;
	private Label label;
	/**
	 * Created lazily by getFilter and kept, so its change listener is registered only once per
	 * creator.
	 */
	private Editor filter;

	public ToolbarCreator(WebDataTableEditor editor) {
		this.editor = editor;
	}

	public Toolbar createToolbar() {
		SessionContext sessionContext = editor.getSessionContext();
		DataTableEditorModel editorModel = editor.getEditorModel();

		Toolbar toolbar = new Toolbar(sessionContext);

		if (!editorModel.isReadOnly()) {
			TableFormat format = editorModel.getDataTable().getFormat();

			// Add and remove appear only when the row count can vary. With min 1 and max 1 records
			// the table is fixed and gets neither button, and a format with no fields or marked
			// unresizable gets none either.
			if ((format.getMinRecords() != format.getMaxRecords()) && (format.getFieldCount() > 0)
					&& !format.isUnresizable()) {
				toolbar.addAction(new AddTableRowAction(editor));
				toolbar.addAction(new RemoveTableRowsAction(editor));
				// Either row-editing group turns on the editor's checkbox column.
				editor.setCheckBoxColumn(true);
			}

			// Row moving needs full mode, horizontal layout and a reorderable format, and only
			// applies when the model is editable.
			if (editorModel.isFullMode() && !editorModel.isVerticalMode() && format.isReorderable()) {
				toolbar.addAction(new MoveUpRowAction(editor));
				toolbar.addAction(new MoveDownRowAction(editor));
				editor.setCheckBoxColumn(true);
			}
		}

		WebImportExportHelper importExportHelper = new WebImportExportHelper(sessionContext);

		// Reset and import change the table, so they follow the same read-only check as the row
		// actions.
		if (!editorModel.isReadOnly()) {
			toolbar.addAction(new ResetDataTableAction(editor));
			toolbar.addAction(new ImportDataTableAction(sessionContext, importExportHelper, editor));
		}

		// Export is added whether or not the model is read-only.
		toolbar.addAction(new ExportDataTableAction(sessionContext, importExportHelper, editorModel));

		if (editorModel.isShowReportButton()) {
			toolbar.addAction(new TableReportAction(editor.getTitle(), editor));
		}

		editorModel.getHelpText();

		// Label, filter editor and FilterModifier are added in this order, after all other
		// actions.
		if (!editorModel.isVerticalMode()) {
			toolbar.addChild(getLabel(sessionContext));
			toolbar.addChild(getFilter(sessionContext));
			FilterModifier modifier = new FilterModifier(editor);

			toolbar.addAction(modifier);
		}

		return toolbar;
	}

	public Label getLabel(SessionContext sessionContext) {
		// Created on the first call only; a later call returns the same label even if given
		// another session context.
		if (label == null) {
			label = new Label(sessionContext, Cres.get().getString("dteFilter"));
		}

		return label;
	}

	public Editor getFilter(SessionContext sessionContext) {
		if (filter == null) {
			FieldFormat ff = FieldFormat.create("<s><S>");
			ff.setDefault("");

			filter = new Editor(sessionContext, ff, "");

			filter.getCellEditor().addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// A change whose new value equals the old one, or where both are null, is
					// ignored.
					if (evt.getNewValue() == null ? evt.getOldValue() == null : evt.getNewValue().equals(
							evt.getOldValue())) {
						return;
					}

					// Stores the new value in the cell editor, then passes it to the table editor
					// as the filter text, cast to String.
					filter.getCellEditor().setData(evt.getNewValue());
					editor.setFilterString((String) evt.getNewValue());
				}
			});
		}

		return filter;
	}

}
