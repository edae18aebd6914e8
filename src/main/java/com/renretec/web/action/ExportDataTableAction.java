/*
 * Toolbar action that exports the data table held by a data table editor model. Each click wraps
 * the export in a view-locked runnable and hands it to the shared operation executor. The table is
 * therefore read from the model when the operation runs, not when the action is built. The helper
 * gets the event's session context rather than the one passed to the constructor, which this class
 * does not keep.
 */
package com.renretec.web.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.web.SessionContext;
import com.renretec.web.ViewLockedRunnable;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

public class ExportDataTableAction extends GenericToolbarAction {

	private DataTableEditorModel editorModel;

	private final WebImportExportHelper importExportHelper;

	public ExportDataTableAction(SessionContext sessionContext, WebImportExportHelper importExportHelper,
			DataTableEditorModel editorModel) {
		this.importExportHelper = importExportHelper;
		this.editorModel = editorModel;
		String descr = Cres.get().getString("export");
		setDescription(descr);
		setTitle(descr);
		setIcon(ResourceManager.getIconPath("dte_export"));
	}

	@Override
	public void actionPerformed(final WebActionEvent e) {
		ViewLockedRunnable operation = new ViewLockedRunnable(e.getSessionContext()) {
			@Override
			public void execute() {
				DataTable originalTable = editorModel.getDataTable();
				importExportHelper.exportDataTable(e.getSessionContext(), originalTable);
			}
		};
		Utilities.executeOperation(e.getSessionContext(), operation);
	}

}
