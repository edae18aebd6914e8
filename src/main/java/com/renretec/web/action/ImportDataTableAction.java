/*
 * Lets the user upload a file and replaces a data table editor's contents with a table imported
 * from it. The constructor prepares one reusable embedded file editor with auto-upload. Each click
 * gives that editor fresh data, registers a close listener and hands the editor to the session as
 * the pending file upload. When the upload window closes, a view-locked operation imports the file
 * and swaps the result into the editor model. It then shuts the cell editor down.
 */
package com.renretec.web.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.ImportExportHelper;
import com.renretec.linkserver.Server;
import com.renretec.web.SessionContext;
import com.renretec.web.ViewLockedRunnable;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.lang.Res;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.EmbeddedFileEditor;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

public class ImportDataTableAction extends GenericToolbarAction {

	private EmbeddedFileEditor fileInput;

	private final WebImportExportHelper importExportHelper;
	
	private WebDataTableEditor dte;

	public ImportDataTableAction(SessionContext sessionContext, WebImportExportHelper importExportHelper, WebDataTableEditor editor) {
		this.importExportHelper = importExportHelper;
		this.dte = editor;
		String descr = Cres.get().getString("import");
		setDescription(descr);
		setTitle(descr);
		setIcon(ResourceManager.getIconPath("dte_import"));
		final CellEditor ed = CellEditor.createSingleFieldCellEditor(sessionContext);
		fileInput = new EmbeddedFileEditor(sessionContext);
		fileInput.setEditor(ed);
		fileInput.setAutoUpload(true);
	}

	@Override
	public void actionPerformed(final WebActionEvent e) {
		SessionContext sessionContext = e.getSessionContext();
		// Each click starts the editor on a new Data object rather than the one left by the
		// previous upload.
		CellEditor editor = fileInput.getEditor();
		editor.setData(new Data());
		fileInput.setEditor(editor);
		fileInput.addCloseListener(new Renderable.RenderableClosedListener() {
			
			@Override
			public void renderableClosed() {
				Runnable operation = new ViewLockedRunnable(e.getSessionContext()) {
					@Override
					public void execute() {
						Data data = fileInput.getData();
						importFile(data, dte, importExportHelper);
						fileInput.getEditor().getEditor().shutdown();
					}
				};
				Utilities.executeOperation(fileInput.getSessionContext(), operation);
			}
			
		});
		
		sessionContext.setFileUpload(fileInput);
	}
	
	/**
	 * Does nothing when the uploaded data has no name, because the file extension that selects the
	 * import type comes from that name. The helper then builds a new table from the raw bytes,
	 * using the current table as the original and the server's context manager.
	 */
	private static void importFile(Data data, WebDataTableEditor dte, WebImportExportHelper importExportHelper) {
		if (data.getName() == null)
			return;
		
		// Any failure during type lookup, import or model update is caught below and shown as an
		// error in the editor's session. The calling operation therefore still goes on to shut the
		// cell editor down.
		try {
			DataTableEditorModel editorModel = dte.getEditorModel();
			DataTable originalTable = editorModel.getDataTable();
			int type = ImportExportHelper.getType(FileUtils.getExtension(data.getName()));
			DataTable result = importExportHelper.importDataTable(originalTable, (ContextManager) Server.getContextManager(), type, data.getData());
			
			editorModel.setDataTable(result);
			editorModel.setDataChanged(true);
			dte.emptyRowModel();
			dte.updateToolbarButtons();
		} catch (Exception ex) {
            Utilities.showError(dte.getSessionContext(), ex, Res.get().getString("wdImportFailed"), true);
        }

	}

}
