/*
 * Drives file-based import and export of data tables from a Swing window. Two file choosers, built
 * once in the constructor, collect the file. The chosen filter or the file's extension becomes a
 * format type, and the work is passed to the inherited stream and byte-array overloads. Both flows
 * store the last used directory on the main frame when one exists. I/O failures are shown in an
 * error dialog rather than thrown, so callers see a null result or nothing at all. editData opens
 * an editor dialog on a table, using the context manager given at construction.
 */
package com.renretec.aggregate.client.util;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.ImportExportHelper;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Level;

public class ClientImportExportHelper extends ImportExportHelper {
  
  private final Window parent;
  private final UserSettings userSettings;
  /**
   * Both choosers are reused across calls, so each keeps its last filter and directory between
   * dialogs.
   */
  private JFileChooser exportChooser;
  private JFileChooser importChooser;
  /**
   * Only editData uses this manager; export and import use the manager passed to them.
   */
  private final ContextManager contextManager;
  
  public ClientImportExportHelper(final Window parent, final UserSettings userSettings, final ContextManager contextManager) {
    this.parent = parent;
    this.userSettings = userSettings;
    this.contextManager = contextManager;
    createFileChoosers();
  }
  
  private void createFileChoosers() {
    
    // For exporting by file menu
    exportChooser = new JFileChooser();
    // With accept-all disabled, the selected filter is one of the five format filters, which
    // getType can map to a type.
    exportChooser.setAcceptAllFileFilterUsed(false);
    exportChooser.addChoosableFileFilter(NATIVE_FILTER);
    exportChooser.addChoosableFileFilter(XML_FILTER);
    exportChooser.addChoosableFileFilter(HTML_FILTER);
    exportChooser.addChoosableFileFilter(CSV_FILTER);
    exportChooser.addChoosableFileFilter(EXCEL_FILTER);
    exportChooser.setFileFilter(NATIVE_FILTER);
    
    // For importing by file menu
    importChooser = new JFileChooser();
    // Accept-all is allowed here, so importDataTable takes the type from the file extension rather
    // than from the filter.
    importChooser.setAcceptAllFileFilterUsed(true);
    importChooser.addChoosableFileFilter(NATIVE_FILTER);
    importChooser.addChoosableFileFilter(XML_FILTER);
    importChooser.addChoosableFileFilter(CSV_FILTER);
    importChooser.setFileFilter(NATIVE_FILTER);
    
    // Without a main frame, both choosers keep JFileChooser's default starting directory.
    File dir = ComponentHelper.getMainFrame() != null ? ComponentHelper.getMainFrame().getDataTableDirectory() : null;
    if (dir != null) {
      exportChooser.setCurrentDirectory(dir);
      importChooser.setCurrentDirectory(dir);
    }
    
  }
  
  public void exportDataTable(final DataTable data, final String fileName, final ContextManager cm) {
    // The suggested name is only preselected; the user may type another name or pick another
    // folder.
    exportChooser.setSelectedFile(new File(fileName));
    int returnVal = exportChooser.showSaveDialog(parent);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      if (ComponentHelper.getMainFrame() != null) {
        ComponentHelper.getMainFrame().setDataTableDirectory(exportChooser.getCurrentDirectory());
      }
      // The format follows the filter selected in the dialog, not the extension the user typed.
      int type = getType(exportChooser.getFileFilter());
      File file = exportChooser.getSelectedFile();
      // A bare name gets the type's extension: "report" chosen with a given filter becomes
      // "report." followed by that filter's extension.
      if (FileUtils.getExtension(file) == null) {
        file = new File(file.getAbsolutePath() + "." + getExtension(type));
      }
      exportToFile(data, cm, parent, userSettings, type, file);
    }
  }
  
  private void exportToFile(final DataTable data, final ContextManager cm, final Window parent, final UserSettings userSettings, final int type, final File file) {
    try {
      // If the user declines the overwrite prompt, the method returns without opening the file.
      if (file.exists()) {
        if (!ClientUtils.confirm(parent, MessageFormat.format(Pres.get().getString("dteConfirmOverwrite"), file), Pres.get().getString("dteFileExists"))) {
          return;
        }
      }
      // Passing append=false truncates any existing content before writing.
      exportDataTable(data, cm, userSettings, type, new FileOutputStream(file, false));
    } catch (Throwable ex) {
      ClientUtils.showError(parent, Level.INFO, null, Pres.get().getString("dteErrExportingDT") + ": " + ex.getMessage(), ex);
    }
  }
  
  public DataTable importDataTable(final DataTable original, final ContextManager cm) {
    DataTable array = null;
    int returnVal = importChooser.showOpenDialog(parent);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      if (ComponentHelper.getMainFrame() != null) {
        ComponentHelper.getMainFrame().setDataTableDirectory(importChooser.getCurrentDirectory());
      }
      File file = importChooser.getSelectedFile();
      // The format comes from the extension, because the accept-all filter may be the one
      // selected.
      array = importFromFile(original, cm, getType(FileUtils.getExtension(file)), file);
    }
    // Null means either the dialog was cancelled or importFromFile failed and already showed an
    // error.
    return array;
  }
  
  public DataTable importFromFile(final DataTable original, final ContextManager cm, final int type, final File file) {
    DataTable array = null;
    try {
      // The whole file is read into memory before it is parsed; any read or parse failure yields
      // null.
      byte[] bytes = FileUtils.readFile(file);
      array = importDataTable(original, cm, type, bytes);
    } catch (Throwable ex) {
      ClientUtils.showError(parent, Level.INFO, null, Pres.get().getString("dteErrImportingDT"), ex);
    }
    return array;
  }
  
  public DataTable editData(final String title, final DataTable data) throws HeadlessException {
    DataTableEditor dte = new DataTableEditor(parent, data, userSettings, false);
    dte.getModel().setContextManager(contextManager);
    DataTableEditorDialog dial = new DataTableEditorDialog(parent, title, true, false, dte);
    // Any result other than OK, such as Cancel or closing the window, makes the caller get null.
    if (dial.run() != JOptionPane.OK_OPTION) {
      return null;
    }
    return dte.getDataTable();
  }
  
  private int getType(final FileFilter filter) {
    // Filters are matched by reference against the FILTERS values, so only the shared filter
    // instances resolve.
    for (int type : FILTERS.keySet()) {
      FileFilter f = FILTERS.get(type);
      if (f == filter) {
        return type;
      }
    }
    // Reached when the filter is not one of the FILTERS values.
    throw new IllegalArgumentException("Unknown type: " + filter.getDescription());
  }
}
