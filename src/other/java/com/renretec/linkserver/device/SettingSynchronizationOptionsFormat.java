/*
 * Builds the shared table format for per-setting synchronization options: one record per setting,
 * keyed by name, holding a sync mode, history storage time and history mode, a custom sync period,
 * a filter expression and a master value reference. The static block fills FORMAT once, when the
 * class loads, adding fields in a fixed order and then two bindings that tie one field's editor to
 * another field. Field names are public constants so other code can read records by name.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.cdata.CommonTableContext;

public class SettingSynchronizationOptionsFormat
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_MODE = "mode";
  public static final String FIELD_UPDATE_HISTORY_STORAGE_TIME = "updateHistoryStorageTime";
  public static final String FIELD_SYNC_PERIOD = "syncPeriod";
  public static final String FIELD_SAVE_EQUAL_HISTORICAL_VALUES = "saveEqualHistoricalValues";
  public static final String FIELD_FILTER = "filter";
  public static final String FIELD_MASTER = "master";
  
  /**
   * A single mutable instance; it has no fields until the static block below has run.
   */
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField(FieldFormat.create("<" + FIELD_NAME + "><S><F=RK><D=" + Cres.get().getString("name") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("description") + ">"));
    // The stored values are these integers, not list positions: 5 is listed between 1 and 2, and
    // 100 stands apart as the custom choice.
    FieldFormat mode = FieldFormat.create("<" + FIELD_MODE + "><I><A=0><D=" + Lsres.get().getString("devSyncMode") + ">");
    mode.addSelectionValue(0, Lsres.get().getString("devNormalSync"));
    mode.addSelectionValue(1, Lsres.get().getString("devSyncDisabled"));
    mode.addSelectionValue(5, Lsres.get().getString("devSyncDeviceToServer"));
    mode.addSelectionValue(2, Lsres.get().getString("devDirectAccess"));
    mode.addSelectionValue(3, Lsres.get().getString("devUseMasterValue"));
    mode.addSelectionValue(4, Lsres.get().getString("devIgnoreModtime"));
    mode.addSelectionValue(100, Cres.get().getString("custom"));
    FORMAT.addField(mode);
    FieldFormat storageTime = FieldFormat.create("<" + FIELD_UPDATE_HISTORY_STORAGE_TIME + "><L><F=N><D=" + Lsres.get().getString("devUpdateHistoryStorageTime") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(4, 8) + ">");
    // A lower limit of 1 with Long.MAX_VALUE as the upper limit means only zero and negative
    // periods fail validation.
    storageTime.addValidator(new LimitsValidator(1l, Long.MAX_VALUE));
    FORMAT.addField(storageTime);
    FieldFormat saveEqualField = FieldFormat.create("<" + FIELD_SAVE_EQUAL_HISTORICAL_VALUES + "><B><D=" + Lsres.get().getString("devHistoryMode") + ">");
    // The boolean is shown as a two-way choice: false selects the devChangesOnly label, true the
    // devAllValues label.
    saveEqualField.addSelectionValue(false, Lsres.get().getString("devChangesOnly"));
    saveEqualField.addSelectionValue(true, Lsres.get().getString("devAllValues"));
    FORMAT.addField(saveEqualField);
    // Unlike the storage time field, this period field sets no period editor options.
    FieldFormat syncPeriod = FieldFormat.create("<" + FIELD_SYNC_PERIOD + "><L><F=N><D=" + Lsres.get().getString("devCustomSyncPeriod") + "><E=" + "period" + ">");
    syncPeriod.addValidator(new LimitsValidator(1l, Long.MAX_VALUE));
    FORMAT.addField(syncPeriod);
    FieldFormat filter = FieldFormat.create("<" + FIELD_FILTER + "><S><F=N><D=" + Cres.get().getString("filter") + "><H=" + Lsres.get().getString("devFilterHelp") + "><E=" + "expression" + ">");
    FORMAT.addField(filter);
    // The master field's mask editor options are encoded from CommonTableContext.class.
    FORMAT.addField(FieldFormat.create("<" + FIELD_MASTER + "><S><F=N><D=" + Lsres.get().getString("devMasterValue") + "><E=" + "context" + "><O=" + StringFieldFormat.encodeMaskEditorOptions(CommonTableContext.class) + ">"));
    
    // Master value field is editable only in "use master value" mode
    String ref = "master#enabled", exp = "{mode} == 3";
    FORMAT.addBinding(ref, exp);
    ref = "filter#options";
    // The filter editor's options are computed from the current context, the record's own name
    // field and the constant 1, so each record gets options for its own setting.
    exp = "expressionEditorOptions({.:}, {name}, 1)";
    FORMAT.addBinding(ref, exp);
  }
}
