/*
 * Lets the user upload an XML file of saved properties and applies the matching entries to a
 * properties editor. Each click resets the embedded file editor, registers a close listener and
 * hands the editor to the session as the pending upload. When the window closes, the file is
 * deserialized into a PersistentProperties map. Each entry is then copied into the writable
 * property of the same name through the producer.
 */
package com.renretec.web.action;

import com.thoughtworks.xstream.XStream;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.property.PropertiesEditorModel;
import com.renretec.aggregate.common.util.PersistentProperties;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.web.properties.PropertiesUIProducer;
import com.renretec.linkserver.web.properties.WebPropertyInfo;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.EmbeddedFileEditor;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class ImportPropertiesAction extends GenericToolbarAction {

	private static final XStream XSTREAM = new XStream();

	static {
		// Runs once, at class load: XStream's default security is combined with a wildcard for the
		// common aggregate package tree. A file naming any type outside XStream's basic defaults
		// and that tree makes fromXML throw.
		XStream.setupDefaultSecurity(XSTREAM);
		XSTREAM.allowTypesByWildcard(new String[] { "com.renretec.aggregate.common.**" });
	}

	private EmbeddedFileEditor fileInput;
	
	private PropertiesUIProducer producer;
	
	public ImportPropertiesAction(SessionContext sessionContext, PropertiesUIProducer producer) {
		this.producer = producer;

		String descr = Cres.get().getString("peImportTooltip");
		setTitle(descr);
		setDescription(descr);
		setIcon(ResourceManager.getIconPath("pe_import"));
		
		final CellEditor ed = CellEditor.createSingleFieldCellEditor(sessionContext);
		fileInput = new EmbeddedFileEditor(sessionContext);
		fileInput.setEditor(ed);
		fileInput.setAutoUpload(true);
	}
	
	@Override
	public void actionPerformed(final WebActionEvent e) {
		SessionContext sessionContext = e.getSessionContext();
		CellEditor editor = fileInput.getEditor();
		editor.setData(new Data());
		fileInput.setEditor(editor);
		fileInput.addCloseListener(new Renderable.RenderableClosedListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void renderableClosed() {
				Data data = fileInput.getData();
				// With no data or no file name, the listener returns before parsing, which also
				// skips the editor shutdown at the end.
				if (data == null || data.getName() == null)
					return;
				
				
				
				PersistentProperties pp = (PersistentProperties) XSTREAM.fromXML(new InputStreamReader(new ByteArrayInputStream(data.getData()), StringUtils.UTF8_CHARSET));
				 
				for (String name : pp.getProperties().keySet()) {
					PropertiesEditorModel<WebPropertyInfo> model = producer.getModel();

					for (WebPropertyInfo pi : model.getProperties()) {
						// Names in the file with no matching property, or whose property is not
						// writable, are ignored.
						if (pi != null && pi.getVariableDefinition().getName().equals(name) && pi.getVariableDefinition().isWritable()) {
							WebDataTableEditor dte = producer.getEditor(name);
							DataTable oldValue = dte.getEditorModel().getDataTable(); 
							// Replication targets a clone of the property's current table, so the
							// property's own table object is left untouched until the producer
							// stores the new value.
							DataTable t = pi.getDataTable().clone();
							DataTableReplication.copy(pp.getProperties().get(name), t, false, true, true);
							producer.setVariableValue(pi.getVariableDefinition().getName(), pi.isGroupped(), t);

							// The editor is marked changed only when the new table differs from
							// what it showed before.
							dte.setDataChanged(!Util.equals(oldValue, t));
						}
					}
				}
				
				fileInput.getEditor().getEditor().shutdown();
			}
		});
		
		sessionContext.setFileUpload(fileInput);
	}
}
