/*
 * Lets the user save a filled Jasper report in a chosen format and then download it. showReport
 * gets the save contributors from a JRViewer and shows them in a modal radio selector. It derives
 * a file extension from the chosen contributor's description, and that contributor writes the
 * report to a temporary file under the desktop's resource path. The file's bytes, plus any files
 * in a matching _files directory, are registered as temporary resources before the download
 * starts.
 */
package com.renretec.web.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.web.SessionContext;
import com.renretec.web.WebDesktop;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.model.SelectItem;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRSaveContributor;
import net.sf.jasperreports.view.JRViewer;

public class ReportActionHelper {

	private static final Pattern PATTERN = Pattern.compile("\\*\\.[a-z]+");

	private boolean canceled;

	private JRSaveContributor showFormatSelector(JRSaveContributor[] contribs, SessionContext sessionContext) {
		// Cleared first so that a cancel from an earlier call on this helper cannot make this call
		// return null.
		canceled = false;
		RadioSelector extensionChooser = new RadioSelector(sessionContext);
		SelectItem[] si = new SelectItem[contribs.length];
		int i = 0;
		// Each item's value is its index in contribs, because i++ yields the old value. With three
		// contributors, for example, the values are 0, 1 and 2, so the selection can index
		// contribs directly.
		for (JRSaveContributor contrib : contribs)
			si[i] = new SelectItem(i++, contrib.getDescription());
		extensionChooser.setSelectItems(si);
        extensionChooser.setSelectionValue(0);
		
		Toolbar extensionButtons = new Toolbar(sessionContext);
		extensionButtons.addAction(new OkWindowClose());
		extensionButtons.addAction(new GenericToolbarAction() {
			@Override
			public void actionPerformed(WebActionEvent e) {
				ModalComponents modalComponents = e.getSessionContext().getModalComponents();
				modalComponents.remove(modalComponents.getRenderable());
				canceled = true;
			}

			{
				setTitle(Cres.get().getString("cancel"));
			}
		});

		Utilities.showDialogAndWait(sessionContext, extensionChooser,extensionButtons);
		if (canceled)
			return null;
		int index = extensionChooser.getSelectionValue();
		return contribs[index];
	}
	
	// Extension taken from the last "*.ext" mask in the contributor description
	private String getContributerExtension(JRSaveContributor contributer) {
		// For example, the description "HTML (*.htm, *.html)" gives the last match "*.html" and so
		// the extension "html". A description with no lowercase *.ext mask leaves grp null, and
		// the substring call throws NullPointerException.
		Matcher matcher = PATTERN.matcher(contributer.getDescription());
		String grp = null;
		while (matcher.find())
			grp = matcher.group();
		return grp.substring(2);
	}
	
	public void showReport(JasperPrint jasperPrint, SessionContext sessionContext) throws IOException, JRException {
		JRViewer viewer = new JRViewer(jasperPrint);
		JRSaveContributor contr = showFormatSelector(viewer.getSaveContributors(), sessionContext);
		
		if (contr == null)
			return;
		String extension = getContributerExtension(contr);
		String url = ResourceManager.getTemporaryURL(sessionContext, extension, this);
		String path = WebDesktop.getWebDesktop().getResourceManager().getDesktopAbsolutePath() + url;
		File tempFile = new File(path);
		// A stale file at this path is removed before the contributor writes to it, and the new
		// file is scheduled for deletion when the JVM exits.
		if(tempFile.exists())
			tempFile.delete();
		tempFile.deleteOnExit();
		contr.save(jasperPrint, tempFile);
		
		String mimeType = WebImportExportHelper.getMimeTypeByExtension(extension);
		Utilities.createTemporaryResourceHandler(sessionContext, FileUtils.readFile(tempFile), url, mimeType, false);
		
		for (File file : tempFile.getParentFile().listFiles()) {
			// Looks beside the report for a directory whose name starts with this helper's
			// identity hash code and ends in _files. Only the first such directory is used, and
			// each file in it is served under style/temp/ followed by the directory and file
			// names.
			if (file.isDirectory() && file.getName().startsWith(Integer.toString(System.identityHashCode(this)))
					&& file.getName().endsWith("_files")) {
				for (File supFile : file.listFiles()) {
					String supUrl = "style/temp/" + file.getName() + "/" + supFile.getName();
					Utilities.createTemporaryResourceHandler(sessionContext, FileUtils.readFile(supFile), supUrl, mimeType, false);
				}

				break;
			}
		}
		
		Utilities.download(sessionContext, url, false);
		sessionContext.render();
	}

}
