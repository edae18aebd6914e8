/*
 * Builds, once at class load, the shared table format for per-variable synchronization options. It
 * holds a name, a description, a sync mode choice, a history storage time, a history rate choice,
 * a custom sync period, and four fields marked advanced: deliver updates, condition, filter and
 * master value. Each field comes from a descriptor string that joins a name constant, bracketed
 * tags and text looked up by key in Cres or Lsres. Once every field has been added, bindings tie
 * the enabled state or editor options of some fields to values of other fields in the same row.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.linkserver.Lsres;

public class SettingSynchronizationOptionsFormat {
	
	/**
	 * These names appear both in the field descriptors and inside the binding references and
	 * expressions below, so renaming one changes both.
	 */
	public static final String FIELD_NAME = "name";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_MODE = "mode";
	public static final String FIELD_UPDATE_HISTORY_STORAGE_TIME = "updateHistoryStorageTime";
	public static final String FIELD_SYNC_PERIOD = "syncPeriod";
	public static final String FIELD_HISTORY_RATE = "historyRate";
	public static final String FIELD_FILTER = "filter";
	public static final String FIELD_MASTER = "master";
	public static final String FIELD_SYNC_CONDITION = "condition";
	public static final String FIELD_DELIVER_UPDATES = "deliverUpdates";
	
	/**
	 * Public and static, so every caller shares this one instance, filled by the static block.
	 */
	public static final TableFormat FORMAT = new TableFormat();

	static {
		FORMAT.addField(FieldFormat.create("<" + FIELD_NAME + "><S><F=RK><D=" + Cres.get().getString("name") + "><H=" + Lsres.get().getString("devHelpSyncOptionsVariableName") + ">"));
		FORMAT.addField(FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("description") + "><H=" + Lsres.get().getString("devHelpSyncOptionsVariableDescr") + ">"));
		// Each stored mode is one of the integers added below; the order in which choices are
		// added does not follow their numeric order.
		FieldFormat mode = FieldFormat.create("<" + FIELD_MODE + "><I><A=0><D=" + Lsres.get().getString("devSyncMode") + "><H=" + Lsres.get().getString("devHelpSyncOptionsSyncMode") + ">");
		mode.addSelectionValue(0, Lsres.get().getString("devNormalSync"));
		mode.addSelectionValue(1, Lsres.get().getString("devSyncDisabled"));
		mode.addSelectionValue(5, Lsres.get().getString("devSyncDeviceToServer"));
		mode.addSelectionValue(2, Lsres.get().getString("devDirectAccess"));
		mode.addSelectionValue(6, Lsres.get().getString("devDirectDeviceWrite"));
		mode.addSelectionValue(3, Lsres.get().getString("devUseMasterValue"));
		mode.addSelectionValue(4, Lsres.get().getString("devIgnoreModtime"));
		mode.addSelectionValue(100, Cres.get().getString("custom"));
		FORMAT.addField(mode);
		// The period editor options are encoded by LongFieldFormat from the two arguments shown,
		// not written by hand.
		FieldFormat storageTime = FieldFormat.create("<" + FIELD_UPDATE_HISTORY_STORAGE_TIME + "><L><F=N><D=" + Lsres.get().getString("devUpdateHistoryStorageTime") + "><H=" + Lsres.get().getString("devHelpSyncOptionsHistoryStorageTime") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(3, 8) + ">");
		// The validator bounds are 1 and Long.MAX_VALUE, so a zero storage time falls outside
		// them.
		storageTime.addValidator(new LimitsValidator(1L, Long.MAX_VALUE));
		FORMAT.addField(storageTime);
		// All history rate choices are zero or negative; the deliverUpdates binding below checks
		// for -1.
		FieldFormat ff = FieldFormat.create("<" + FIELD_HISTORY_RATE + "><I><F=E><A=0><D=" + Lsres.get().getString("devHistoryRate") + "><H=" + Lsres.get().getString("devHelpSyncOptionsHistoryRate") + ">");
		ff.addSelectionValue(-1, Lsres.get().getString("devHrNormal"));
		ff.addSelectionValue(0, Lsres.get().getString("devHrUnchanged"));
		ff.addSelectionValue(-3, Lsres.get().getString("devHrError"));
		ff.addSelectionValue(-4, Lsres.get().getString("devHrUnchangedOffline"));
		ff.addSelectionValue(-5, Lsres.get().getString("devHrUnchangedError"));
		ff.addSelectionValue(-6, Lsres.get().getString("devHrOfflineError"));
		ff.addSelectionValue(-7, Lsres.get().getString("devHrUnchangedOfflineError"));
		
		FORMAT.addField(ff);
		FieldFormat syncPeriod = FieldFormat.create("<" + FIELD_SYNC_PERIOD + "><L><F=N><D=" + Lsres.get().getString("devCustomSyncPeriod") + "><H=" + Lsres.get().getString("devHelpSyncOptionsCustomSyncPeriod") + "><E=" + "period" + ">");
		// Uses the same bounds as the storage time validator, so the custom sync period must be at
		// least 1.
		syncPeriod.addValidator(new LimitsValidator(1L, Long.MAX_VALUE));
		FORMAT.addField(syncPeriod);
		FieldFormat deliverUpdates = FieldFormat.create("<" + FIELD_DELIVER_UPDATES + "><B><A=0><D=" + Lsres.get().getString("deliverUpdates") + "><H=" + Lsres.get().getString("devDeliverUpdatesHelp") + ">");
		// The four fields after this point are each marked advanced before they are added.
		deliverUpdates.setAdvanced(true);
		FORMAT.addField(deliverUpdates);
		FieldFormat condition = FieldFormat.create("<" + FIELD_SYNC_CONDITION + "><S><F=N><D=" + Lsres.get().getString("condition") + "><H=" + Lsres.get().getString("devHelpSyncOptionsCondition") + "><E=" + "expression" + ">");
		condition.setAdvanced(true);
		FORMAT.addField(condition);
		FieldFormat filter = FieldFormat.create("<" + FIELD_FILTER + "><S><F=N><D=" + Cres.get().getString("filter") + "><H=" + Lsres.get().getString("devFilterHelp") + "><E=" + "expression" + ">");
		filter.setAdvanced(true);
		FORMAT.addField(filter);
		FieldFormat master = FieldFormat.create("<" + FIELD_MASTER + "><S><F=N><D=" + Lsres.get().getString("devMasterValue") + "><H=" + Lsres.get().getString("devHelpSyncOptionsMasterValue") + "><E=" + "expression" + ">");
		master.setAdvanced(true);
		FORMAT.addField(master);

		// Master value is only editable in "use master value" mode
		String ref = FIELD_MASTER + "#enabled";
		String exp = "{" + FIELD_MODE + "} == 3";
		FORMAT.addBinding(ref, exp);

		ref = FIELD_FILTER + "#options";
		// The filter, condition and master fields all bind the same expression, which reads the
		// name field of the same row.
		exp = "expressionEditorOptions({.:}, {" + FIELD_NAME + "}, 1)";
		FORMAT.addBinding(ref, exp);

		ref = FIELD_SYNC_CONDITION + "#options";
		exp = "expressionEditorOptions({.:}, {" + FIELD_NAME + "}, 1)";
		FORMAT.addBinding(ref, exp);

		ref = FIELD_MASTER + "#options";
		exp = "expressionEditorOptions({.:}, {" + FIELD_NAME + "}, 1)";
		FORMAT.addBinding(ref, exp);

		// Delivering updates is only available with normal history rate
		ref = FIELD_DELIVER_UPDATES + "#enabled";
		exp = "{" + FIELD_HISTORY_RATE + "} == -1";
		FORMAT.addBinding(ref, exp);
	}
	
}
