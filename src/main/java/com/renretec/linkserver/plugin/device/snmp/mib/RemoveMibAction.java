/*
 * Removes a MIB from the SNMP plugin. The MIB file name comes from the action input's
 * entity-related record, or else from a dialog that lists the entries of the defining context's
 * "mibDirectory" variable. The name then goes through three steps in order: unloading it from the
 * shared MIB directory, deleting its file on disk, and removing its record from "mibDirectory". A
 * failure at any step stops the later ones, so a MIB that cannot be unloaded keeps both its file
 * and its directory entry.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.DefaultActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.linkserver.plugin.device.snmp.Lres;
import com.renretec.linkserver.plugin.device.snmp.SnmpLog;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoveMibAction extends ServerAction {
	
	@Override
	protected ActionResult execute(ServerActionInput parameters) throws ContextException {
		SnmpLog.mibs().debug("Removing MIB corresponding to " + parameters.getData());
		try {
			String mibFileName = getMibFileName(getDefiningContext(), parameters, getProcessor());
			// A null name, such as from a cancelled dialog, ends the action with a null result and
			// nothing changed.
			if (mibFileName == null) {
				SnmpLog.mibs().debug("Unable to find MIB corresponding to " + parameters.getData());
				return null;
			}
			// unloadMibFile reports failure by returning an Exception rather than throwing, so the
			// result is checked and wrapped here.
			Exception exception = MIBDirectory.getMibDirectory().unloadMibFile(mibFileName);
			if (exception != null) {
				SnmpLog.mibs().debug("Exception while  MIB corresponding to " + parameters.getData());
				throw new ContextException(MessageFormat.format(Lres.get().getString("unableToRemoveFromMibDirectory"), mibFileName), exception);
			}
			// An empty name skips the disk step but still has its directory record removed.
			if (!mibFileName.isEmpty()) {
				String mibFilePath = MIBDirectory.getMibDirectory().getMibFullPath(mibFileName);
				File mibFile = new File(mibFilePath);
				// A file that is already absent is not an error; only a failed delete of an
				// existing file is.
				if (mibFile.exists() && !mibFile.delete())
					throw new ContextException(MessageFormat.format(Lres.get().getString("unableToDeleteMibFile"), mibFileName));
			}
			removeMibFromContext(mibFileName, getDefiningContext());
		} catch (Exception ex) {
			throw new ContextException(ex.getMessage(), ex);
		}
		return new DefaultActionResult();
	}
	
	/**
	 * Reads the "mibDirectory" table, drops the record for the given file and writes the edited
	 * table back to the variable; it throws if no record matches.
	 */
	private void removeMibFromContext(String mibFileName, ServerContext aServerContext) throws ContextException {
		DataTable mibDirTable;
		try {
			mibDirTable = aServerContext.getVariable("mibDirectory", Server.getCallerController());
		} catch (ContextException ex) {
			throw new ContextException(MessageFormat.format(Lres.get().getString("unableToRemoveFromMibDirectory"), mibFileName), ex);
		}
		DataRecord recordToRemove = null;
		// Only the first record whose mibFile equals the name is removed, so any duplicates stay.
		for (DataRecord eachRecord : mibDirTable) {
			if (eachRecord.getString("mibFile").equals(mibFileName)) {
				recordToRemove = eachRecord;
				break;
			}
		}
		if (recordToRemove == null) {
			throw new ContextException(MessageFormat.format(Lres.get().getString("unableToRemoveFromMibDirectoryNotFound"), mibFileName));
		}
		mibDirTable.removeRecords(recordToRemove);
		aServerContext.setVariable("mibDirectory", Server.getCallerController(), mibDirTable);
	}
	
	public static String getMibFileName(ServerContext configContext, ServerActionInput parameters, ServerActionCommandProcessor processor) throws ContextException {
		DataRecord rec = ServerActionHelper.getEntityRelatedModeRecord(parameters);
		if (rec != null) {
			return rec.getString("mibFile");
		}
		// No entity-related record: ask the user to pick a MIB file
		String mibField = "mib";
		DataTable table = RemoveMibAction.createMibFileRequestTable(configContext, mibField);
		table = processor.editData(Lres.get().getString("selectMibFile"), table);
		// A null table from editData means the user cancelled.
		if (table == null)
			return null;
		return table.rec().getString(mibField);
	}
	
	public static DataTable createMibFileRequestTable(ServerContext configContext, String mibField) throws ContextException {
		FieldFormat ff = FieldFormat.create(mibField, 'S');
		ff.setDescription(Lres.get().getString("mibFile"));

		// A LinkedHashMap keeps the choices in the same order as the directory records.
		Map<Object, String> selValues = new LinkedHashMap<>();
		for (DataRecord mibRec : configContext.getVariable("mibDirectory", Server.getCallerController())) {
			String desc = mibRec.getString("description");
			// A record with an empty description and mibFile "X.mib" is shown as "X.mib".
			if (desc.length() == 0)
				desc = mibRec.getString("mibFile");
			selValues.put(mibRec.getString("mibFile"), desc);
		}
		ff.setSelectionValues(selValues);
		// The user cannot enter a file outside the listed ones.
		ff.setExtendableSelectionValues(false);
		TableFormat rf = new TableFormat(ff);
		// Exactly one record, so the dialog yields one chosen file.
		rf.setMinRecords(1);
		rf.setMaxRecords(1);
		DataTable table = new DataTable(rf, true);
		return table;
	}
	
}
