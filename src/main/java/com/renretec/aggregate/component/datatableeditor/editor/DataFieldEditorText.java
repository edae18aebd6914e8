/*
 * Edits a text data field through an "edit" button that opens a text editor dialog. If the field
 * has an id but no loaded bytes, the bytes are loaded on the IO thread pool while a modal loading
 * dialog runs, and cancelling that dialog cancels the load. The bytes are decoded into the editor;
 * after OK with changed text, the new bytes are stored and the attachments map gets "changed".
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.apache.log4j.Level;
import org.gjt.sp.jedit.textarea.StandaloneTextArea;

class DataFieldEditorText extends DataFieldEditorWithButton {
	/**
	 * One loading dialog is reused for every load; a new message label is added to its content
	 * each time.
	 */
	private final OkCancelDialog loadingCancelDialog = new OkCancelDialog(getEditor().getDataTableEditor().getOwner(),
			Pres.get().getString("elLoading"), true, true, false);
	

	public DataFieldEditorText(DataEditor dataEditor, ContextManager cm, Context defaultContext) {
		super(dataEditor, cm, defaultContext);
	}
	

	@Override
	protected void initActionButton() {
		// The button is always enabled, because an empty field can be given new text.
		getActionButton().setEnabled(true);
	}
	

	@Override
	protected JButton createActionButton() {
		JButton but = new JButton();
		but.setText(Cres.get().getString("edit"));
		but.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {	
				if (getData().getId() != null && getData().getData() == null) {
					SwingWorker sw = new SwingWorker<Exception, Object>() {
						@Override
						public Exception doInBackground() {
							try {
								loadData();
							} catch (ContextException ex) {
								// A ContextException is returned rather than thrown, so done can
								// report it.
								return ex;
							}
							
							return null;
						}
						
						@Override
						public void done() {
							try {
								if (get() != null) {
									ClientUtils.showError(getEditor().getDataTableEditor().getOwner(), Level.WARN, null, Pres.get().getString("dteFailedLoadFile"), get());
								}
							} catch (Exception ex) {
								// Other failures from get() are shown the same way, including the
								// CancellationException that get() throws after the load was
								// cancelled.
								ClientUtils.showError(getEditor().getDataTableEditor().getOwner(), Level.WARN, null, Pres.get().getString("dteFailedLoadFile"), ex);
							}
							
							// The loading dialog is closed whatever the outcome.
							loadingCancelDialog.dispose();
						}
					};
					
					ComponentHelper.getIoThreadPool().submit(sw);
					
					JLabel lab = new JLabel(Pres.get().getString("dteDataBeingLoaded"));
					lab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					
					loadingCancelDialog.getContentPane().add(lab, BorderLayout.CENTER);
					
					// Loading dialog was cancelled
					if (loadingCancelDialog.run() == OkCancelDialog.CANCEL_OPTION) {
						// After a cancel the method still opens the editor, using whatever data is
						// present, which is an empty text if nothing was loaded.
						sw.cancel(true);
					}
				}
				
				String text = "";
				if (getData().getData() != null) {
					// Both decoding here and text.getBytes() when storing use the platform default
					// charset, so unchanged text gives the same bytes back.
					text = new String(getData().getData());
				}
				
				StandaloneTextArea editor = com.renretec.aggregate.component.texteditor.TextEditor.createEditor(text, getEditor().getMode());
				editor.setPreferredSize(new Dimension(900, 500));
				
				OkCancelDialog dialog = new OkCancelDialog(getEditor().getDataTableEditor().getOwner(), getEditor().getDescription(), true, true);
				dialog.setMainComponent(editor);
				
				// A copy of the text taken before editing, used to detect whether the user changed
				// anything.
				String oldText = getData() != null && getData().getData() != null ? new String(getData().getData()) : null;
				
				// Editor confirmed with OK
				if (dialog.run() == OkCancelDialog.OK_OPTION) {
					text = editor.getText();
				} else {
					// A cancelled editor leaves the field's data untouched.
					return;
				}
				
				// A field that had no data is always marked changed when the dialog is
				// confirmed, because oldText is null.
				if (oldText == null || !oldText.equals(text)) {
					getData().setData(text.getBytes());
					getData().getAttachments().put("changed", true);
				}
			}
		});
		
		return but;
	}
}
