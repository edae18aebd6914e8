/*
 * Base for server actions that import a table from a user-chosen file. importGenericDataTable
 * first shows a one-field form for uploading a csv, xml or tbl file. It then parses the upload
 * with ServerImportExportHelper and shows the parsed table to the user again. The second edit's
 * result goes back to the subclass. Cancelling, an empty upload or a failed parse gives null.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.ImportExportHelper;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.util.ServerImportExportHelper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class AbstractImportAction extends ServerAction {
  private static final String FIELD_DATA = "data";
  /**
   * One record, one field: the static block below adds the single data field whose editor is
   * limited to the three file extensions.
   */
  private static final TableFormat DATA_FORMAT = new TableFormat(1, 1);

  static {
    List<String> extensions = new LinkedList<String>();

    extensions.add("csv");
    extensions.add("xml");
    extensions.add("tbl");

    // The extension list and the description text repeat the same three extensions; change both
    // together so the file chooser and its label agree.
    String desc = Lsres.get().getString("acDataFiles") + " (*." + "csv" + ", *." + "xml" + ", *." + "tbl" + ")";
    FieldFormat ff = FieldFormat.create("<" + FIELD_DATA + ">" + "<A><D=" + Lsres.get().getString("acImportData") + ">");

    ff.setEditorOptions(DataFieldFormat.encodeTextEditorOptions(desc, null, extensions));
    DATA_FORMAT.addField(ff);
  }

  protected DataTable importGenericDataTable(String help) throws AggreGateException, IOException, SAXException, ParserConfigurationException {
    // Returns null when the user dismisses the file dialog, and that null is passed straight back.
    DataTable dataTable = getProcessor().editData(Lsres.get().getString("acSelectImportDataFile"), new DataTable(DATA_FORMAT, true), "cm_import", "ls_actions_import", null);

    if (dataTable == null) {
      return null;
    }

    Data block = dataTable.rec().getData(FIELD_DATA);

    // Both the file name and its bytes are needed, because the import type comes from the name's
    // extension and the content comes from the bytes.
    if (block.getName() != null && block.getData() != null) {
      ServerImportExportHelper ieh = new ServerImportExportHelper(getProcessor());
      // For example, "report.csv" yields the extension "csv", which ImportExportHelper maps to its
      // matching import type.
      int type = ImportExportHelper.getType(FileUtils.getExtension(block.getName()));
      DataTable data = ieh.importDataTable(null, Server.getContextManager(), type, block.getData());

      // A null from the import stops here, so the user is not shown an empty editor.
      if (data == null) {
        return null;
      }

      return getProcessor().editData(Cres.get().getString("ieImportedData"), data, false, true, "cm_import", "ls_actions_import", help, null);
    }

    return null;
  }
}
