/*
 * Creates widgets from each .xml file in a fixed directory by decoding it into a DataTable and
 * calling the widgets context's "create" function with it, using the server's caller controller.
 * Processing stops at the first failing file, and widgets made from earlier files remain.
 */
package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingHelper;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.io.File;
import java.io.FileInputStream;

public class RestoreWidgetsScript implements Script {
  
  @Override
  public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {
    CallerController cc = Server.getCallerController();
    ServerContextManager cm = Server.getContextManager();
    
    String dirPath = "D:\\common\\widgets";
    String contextPath = "users.admin.widgets";
    
    Context ctx = cm.get(contextPath, cc);
    
    File dir = new File(dirPath);
    for (String fileName : dir.list()) {
      // The check ignores case, so "Panel.XML" is accepted too.
      if (!(fileName.toLowerCase().endsWith(".xml")))
        continue;
      
      try {
        File f = new File(dir, fileName);
        DataTable widgetData;
        // try-with-resources closes the file before the widget is created.
        try (FileInputStream in = new FileInputStream(f)) {
          widgetData = XMLEncodingHelper.decodeFromXML(in, null);
        }
        ctx.callFunction("create", cc, widgetData);
      } catch (Exception ex) {
        // The file name is added to the message so the failing widget can be found.
        throw new ScriptException("Error while reading widget from file '" + fileName + "': " + ex.getMessage(), ex);
      }
    }
    
    return null;
  }
}
