/*
 * Takes uploaded files from a dialog, writes each one under its bare name into the MIB folder,
 * then replaces their rows in the "mibDirectory" variable of the defining context. The steps run
 * in this order: save all files, drop the old rows of those names, build and load definitions for
 * the saved names, add one row per definition with its load result, and write the table back. A
 * cancelled dialog or an upload without a usable file leaves the variable untouched.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.DefaultActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.snmp.Lres;
import com.renretec.linkserver.plugin.device.snmp.SnmpLog;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Server action that asks for MIB files, stores them in the MIB folder, loads them into the shared
 * directory and lists them (with their load results) in the "mibDirectory" variable.
 */
public class AddMibsAction extends ServerAction
{
  private static final String FIELD_FILE = "file";

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    DataTable files = getProcessor().editData(Lres.get().getString("addMibFiles"), createFileRequestTable());
    // Null means the user cancelled the dialog.
    if (files == null)
    {
      return null;
    }

    MIBDirectory directory = MIBDirectory.getMibDirectory();
    List<String> addedFileNames = new LinkedList<String>();
    for (DataRecord each : files)
    {
      Data data = each.getData(FIELD_FILE);
      // Rows without uploaded bytes or a name are skipped rather than failing the action.
      if (data == null || data.getData() == null || data.getName() == null)
      {
        continue;
      }
      // Only the last path element is kept, so a file can only land in the MIB folder.
      String fileName = new File(data.getName()).getName();
      File target = new File(directory.getMibFullPath(fileName));
      try
      {
        // An existing file of the same name is overwritten. A name given twice is written twice,
        // with the later bytes winning, and it stays in the list twice.
        FileUtils.writeByteArrayToFile(target, data.getData());
      }
      catch (IOException ex)
      {
        // A failing write ends the action. Files saved before it stay on disk, but the table and
        // the loaded MIBs stay as they were, since both change only after the loop.
        throw new ContextException(MessageFormat.format(Lres.get().getString("unableToSaveMibFile"), fileName), ex);
      }
      SnmpLog.mibs().debug("MIB file " + fileName + " saved to " + target);
      addedFileNames.add(fileName);
    }

    // Nothing saved means no rows to replace, so the variable is neither read nor written.
    if (addedFileNames.isEmpty())
    {
      return new DefaultActionResult();
    }

    ServerContext configContext = getDefiningContext();
    DataTable mibDirTable = configContext.getVariable("mibDirectory", Server.getCallerController());
    // A file that replaces a listed one takes its row over.
    for (DataRecord each : new LinkedList<DataRecord>(mibDirTable.getRecords()))
    {
      if (addedFileNames.contains(each.getString(MIBDirectory.VF_MIB_DIRECTORY_MIB_FILE)))
      {
        mibDirTable.removeRecords(each);
      }
    }

    List<MibDefinition> mibDefinitions = directory.buildMibDefinitions(addedFileNames);
    // Loading comes before the rows are added, since each row records whether its MIB loaded and,
    // if not, the errors.
    directory.loadMibDefinitions(mibDefinitions);
    for (MibDefinition each : mibDefinitions)
    {
      each.addToMibDirectoryTable(mibDirTable);
      each.logErrorIfFailed();
    }

    configContext.setVariable("mibDirectory", Server.getCallerController(), mibDirTable);
    return new DefaultActionResult();
  }

  private static DataTable createFileRequestTable()
  {
    FieldFormat ff = FieldFormat.create(FIELD_FILE, FieldFormat.DATA_FIELD);
    ff.setDescription(Lres.get().getString("mibFile"));
    TableFormat rf = new TableFormat(ff);
    // At least one record, so the dialog offers at least one file field.
    rf.setMinRecords(1);
    return new DataTable(rf, true);
  }
}
