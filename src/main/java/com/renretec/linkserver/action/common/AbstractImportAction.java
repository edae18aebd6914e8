/*
 * Lets a server action ask the user for a data file and turn its contents into a table, or into a
 * properties object when prs files are allowed. getFormat builds the file-picker table.
 * importGeneric shows that table, reads the chosen file's name and bytes, picks an importer from
 * the file extension, and shows the imported table for review. Subclasses call
 * importGenericDataTable or importGeneric from their own logic and get null when the user cancels
 * or the file yields nothing.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.ImportExportHelper;
import com.renretec.aggregate.common.util.PersistentPropertiesHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.util.ServerImportExportHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class AbstractImportAction extends ServerAction
{
  private static final String FIELD_DATA = "data";
  
  /**
   * Builds a single-field table whose editor is a file chooser; the field is named "data" so
   * importGeneric can read the picked file back from it.
   */
  public static TableFormat getFormat(boolean enablePrs)
  {
    TableFormat format = new TableFormat(1, 1);
    
    List<String> extensions = new LinkedList<>();
    extensions.add("csv");
    extensions.add("xml");
    extensions.add("tbl");
    if (enablePrs)
      extensions.add("prs");
    // The description is built alongside the extension list, so the two must change together; with
    // enablePrs it reads "(*.csv, *.xml, *.tbl, *.prs)", otherwise it closes after tbl.
    String desc = Lsres.get().getString("acDataFiles") + " (*." + "csv" + ", *." + "xml" + ", *." + "tbl";
    if (enablePrs)
      desc += ", *.prs)";
    else
      desc += ")";
    
    FieldFormat ff = FieldFormat.create("<" + FIELD_DATA + ">" + "<A><D=" + Lsres.get().getString("acImportData") + ">");
    ff.setEditorOptions(DataFieldFormat.encodeTextEditorOptions(desc, null, extensions));
    format.addField(ff);
    
    return format;
  }
  
  /**
   * A table read from a data file (csv, xml or tbl) the user picks, as confirmed in the review
   * dialog; null if the user cancels.
   */
  protected DataTable importGenericDataTable(String help) throws AggreGateException, IOException, SAXException, ParserConfigurationException
  {
    // Passing false keeps prs out of the chooser filter, which the cast to DataTable depends on.
    return (DataTable) importGeneric(help, false);
  }
  
  protected Object importGeneric(String help, boolean enablePrs) throws AggreGateException, IOException, SAXException, ParserConfigurationException
  {
    // First dialog: the user fills a fresh table in the getFormat layout; a null return means the
    // dialog was cancelled.
    DataTable dataTable = getProcessor().editData(Lsres.get().getString("acSelectImportDataFile"), 
        new SimpleDataTable(getFormat(enablePrs), true), "cm_import", "ls_actions_import", null);
    if (dataTable == null)
      return null;
    Data block = dataTable.rec().getData(FIELD_DATA);
    // A picked entry with no file name or no bytes is treated like a cancel.
    if (block.getName() == null || block.getData() == null)
      return null;

    ServerImportExportHelper ieh = new ServerImportExportHelper(getProcessor());
    // The importer type comes only from the file name's extension; for example "report.csv" gives
    // the type for "csv".
    int type = ImportExportHelper.getType(FileUtils.getExtension(block.getName()));
    // Type 5 denotes a persistent properties file
    if (type == 5)
      return PersistentPropertiesHelper.importProperties(new ByteArrayInputStream(block.getData()));

    // The bytes are parsed against the server's context manager; a null table ends the import with
    // null.
    DataTable data = ieh.importDataTable(null, (ContextManager) Server.getContextManager(), type, block.getData());
    if (data == null)
      return null;

    // Second dialog shows the imported table, and whatever this call returns, including null on
    // cancel, becomes the method's result.
    return getProcessor().editData(Cres.get().getString("ieImportedData"), data, false, true,
      "cm_import", "ls_actions_import", help, null, null);
  }
}
