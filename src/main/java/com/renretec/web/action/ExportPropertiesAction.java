/*
 * Exports every non-null property of a properties editor model as one XML download. Each
 * property's data table is stored in a PersistentProperties map keyed by its variable name. The
 * map is serialized as UTF-8 with a shared XStream instance, and the bytes are registered as a
 * temporary "prs" URL. The browser is then told to download that URL.
 */
package com.renretec.web.action;

import com.thoughtworks.xstream.XStream;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.property.PropertiesEditorModel;
import com.renretec.aggregate.common.util.PersistentProperties;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.web.properties.WebPropertyInfo;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

public class ExportPropertiesAction extends GenericToolbarAction {

	private static final XStream XSTREAM = new XStream();
	
	private PropertiesEditorModel<WebPropertyInfo> model;
	
	public ExportPropertiesAction(PropertiesEditorModel<WebPropertyInfo> model) {
		this.model = model;

		String descr = Cres.get().getString("peExportTooltip");
		setTitle(descr);
		setDescription(descr);
		setIcon(ResourceManager.getIconPath("pe_export"));		
	}
	
	@Override
	public void actionPerformed(WebActionEvent e) {
		SessionContext sessionContext = e.getSessionContext();

		PersistentProperties pp = new PersistentProperties();
		
		// Entries are keyed by variable name, so if two properties share a name, only the later
		// one's table is kept.
		for (WebPropertyInfo pi : model.getProperties()) {
			if (pi != null)
				pp.getProperties().put(pi.getVariableDefinition().getName(), pi.getDataTable());			
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XSTREAM.toXML(pp, new OutputStreamWriter(os, StringUtils.UTF8_CHARSET));
		
        String url = Utilities.addTemporaryURL(sessionContext, os.toByteArray(), "prs", "text/plain", true);
        Utilities.download(sessionContext, url, true);
	}

}
