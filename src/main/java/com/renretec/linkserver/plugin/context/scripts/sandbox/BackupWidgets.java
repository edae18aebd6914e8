/*
 * Writes each child of the admin user's widgets context to its own XML file in a fixed backup
 * directory. For every child it reads the "childInfo" variable, encodes that table to XML in
 * memory, then writes the characters to a file named after the widget. Any failure ends the loop
 * with a ScriptException naming the widget path, so widgets after the failing one are not written.
 */
package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingHelper;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingSettings;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.io.CharArrayWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Exports the admin user's widgets to XML files in a backup directory.
 */
public class BackupWidgets implements Script {

	@Override
	public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {

		String backupDir="D:\\common\\widgets";
		CallerController cc = environment.getCallerController();
		ServerContextManager cm = Server.getContextManager();
		String widgetsC = ContextUtils.widgetsContextPath("admin");
		Context<Context, ?> wc = cm.get(widgetsC, cc);
		for (Context widget : wc.getChildren(cc)) {
			try {
				DataTable dt = widget.getVariable("childInfo", cc);
				CharArrayWriter writer = new CharArrayWriter();
				// Encoding goes to a CharArrayWriter first, so the file is opened only after
				// encoding has succeeded.
				XMLEncodingHelper.encodeToXML(dt, cc, cm, new XMLEncodingSettings(false, null, false, null), writer);
				// The file name is the widget name plus ".xml"; an existing file with that name is
				// overwritten.
				java.io.FileWriter outFile = new FileWriter(backupDir+"\\"+widget.getName()+".xml");
				PrintWriter out = new PrintWriter(outFile);
				out.write(writer.toCharArray());
				outFile.close();

			} catch (Exception ex) {
				throw new ScriptException("Error while backup widget '" + widget.getPath() + "': " + ex.getMessage(), ex);
			}
		}

		// The script produces no result table.
		return null;
	}
}
