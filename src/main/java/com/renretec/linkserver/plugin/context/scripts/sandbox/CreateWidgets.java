/*
 * Creates admin widgets from the files in a fixed directory whose names end in ".xml", compared
 * case-insensitively. Each file is decoded against the input format of the widgets context's
 * "create" function, and the resulting table is passed to that function. The first file that fails
 * aborts the remaining files with a ScriptException naming that file.
 */
package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingHelper;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.io.File;
import java.io.FileInputStream;

public class CreateWidgets implements Script {

	@Override
	public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {

		CallerController cc = Server.getCallerController();
		ServerContextManager cm = Server.getContextManager();
		final String dirPath="D:\\common\\widgets";
		String contextPath = "users.admin.widgets";
		Context ctx = cm.get(contextPath, cc);
		File dir=new File(dirPath);
		for(String fileName : dir.list()){
			if(fileName.toLowerCase().endsWith(".xml")){
			try{
			  File f = new File(dir,fileName);
			  // The function definition supplies the input format that drives decoding on the next
			  // line, so the XML must match that format.
			  FunctionDefinition fd = ctx.getFunctionDefinition("create", cc);
			  DataTable widgetData =  XMLEncodingHelper.decodeFromXML(new FileInputStream(f), fd.getInputFormat());
			  ctx.callFunction("create", cc, widgetData);

			}catch (Exception ex) {
					throw new ScriptException("Error while reading widget from file '" + fileName + "': " + ex.getMessage(), ex);

			  }
			}
		}

		return null;
	}



}
